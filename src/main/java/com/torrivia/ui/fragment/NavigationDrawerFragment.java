/*
 * Builds the left-side navigation drawer, a list with an account header, four primary entries and
 * two secondary entries, and reports each click by position to the host activity through
 * NavigationDrawerCallbacks. The list is inflated in onCreateView. The host must then call setUp
 * with its DrawerLayout, which wires the toolbar button, the drawer listener and the account
 * header; until then, drawer-related calls do nothing. The host must also be a BasicActivity. The
 * selected position survives recreation through the saved instance state. A default shared
 * preference records that the user has opened the drawer once, and until that happens setUp opens
 * the drawer itself, but only on a fresh start.
 */
package com.torrivia.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torrivia.R;
import com.torrivia.Utils.Constants;
import com.torrivia.model.NavigationMenuItem;
import com.torrivia.ui.BasicActivity;
import com.torrivia.ui.adapters.NavigationDrawerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles Navigation drawer, initialize this fragment on base toolbar activity
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Remember the  navigation drawer learned
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Account details copied from the Bundle given to setUp; they stay null until then, and only
     * businessName and username have null-to-empty getters.
     */
    private String businessName;
    private String firstName;
    private String lastName;
    private String accountId;
    private String username;
    /**
     * The drawer is shown on launch until the user manually expands it.
     * This shared preference tracks this.
     */
    private boolean mUserLearnedDrawer;
    /**
     * Helper component callback to the activity.
     */
    private NavigationDrawerCallbacks mCallbacks;
    /**
     * Index into the adapter's list, where 0 is the account header; it is saved in
     * onSaveInstanceState and read back in onCreate.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * True only when onCreate found saved state; setUp then skips the first-run auto-open, so a
     * recreated activity does not pop the drawer open again.
     */
    private boolean mFromSavedInstanceState;
    /**
     * This fragment's view in the activity layout, looked up in setUp; DrawerLayout calls pass it
     * to name this drawer, and it is null before setUp.
     */
    private View mFragmentContainerView;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private List<NavigationMenuItem> menuItemsList = new ArrayList<>();
    private NavigationDrawerAdapter navigationDrawerAdapter;
    private Toolbar toolbarInstance;
    private QuickActionsFragment quickActionsFragment;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has seen the
        // navigation drawer before.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // The Bundle is non-null only on recreation; getInt yields 0 if the key is absent.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

        // Select the last selected item, unless it is the default one (0).
        if (mCurrentSelectedPosition != 0)
            selectItem(mCurrentSelectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because onCreateView must return a view that the
        // fragment manager attaches itself.
        mDrawerListView = (ListView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);

        // The adapter takes its initial items from setUpMenuItemList here; setUp later hands it a
        // separate header item built from the Bundle values.
        navigationDrawerAdapter = new NavigationDrawerAdapter(getActivity(), R.layout.navigation_drawer_item, setUpMenuItemList());

        mDrawerListView.setAdapter(navigationDrawerAdapter);

        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // selectItem stores the position, checks the row, closes the drawer and notifies
                // the activity; the adapter learns the new position afterwards so it can render
                // the selection.
                selectItem(position);
                navigationDrawerAdapter.setSelectedItemPosition(mCurrentSelectedPosition);
            }
        });

        mDrawerListView.setFitsSystemWindows(true);
        // Re-checks the row restored in onCreate after recreation.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);

        mDrawerListView.setFooterDividersEnabled(false);

        return mDrawerListView;
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp, since mDrawerLayout is null then.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, QuickActionsFragment actionsFragment, Bundle unifiedParameters) {
        // Needs the fragment attached and the activity's views built, since it searches the
        // activity's hierarchy by ID.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        quickActionsFragment = actionsFragment;
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Casting the host to BasicActivity makes setUp throw ClassCastException from any other
        // activity; a null toolbar just skips the button wiring.
        toolbarInstance = ((BasicActivity) getActivity()).getToolbarInstance();

        if (toolbarInstance != null) {
            toolbarInstance.setNavigationIcon(R.drawable.ic_drawer_custom_icon);
            toolbarInstance.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the START-edge drawer from the toolbar's navigation button.
                    if (isDrawerOpen())
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    else
                        mDrawerLayout.openDrawer(GravityCompat.START);
                }
            });
        }

        // setDrawerListener keeps a single listener per DrawerLayout, so a later call on the same
        // layout, as QuickActionsFragment.setUp makes, replaces this one.
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Drawer events can arrive after the fragment is detached, when getActivity would
                // return null.
                if (!isAdded())
                    return;

                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    // apply persists asynchronously; the field is set first, so later checks in
                    // this run already see the flag.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (!isAdded())
                    return;

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState)
            mDrawerLayout.openDrawer(mFragmentContainerView);

        //Setting up the username and business name
        if (unifiedParameters != null) {
            // A missing key leaves its field null; for a missing first or last name, the
            // concatenation below then shows the text "null".
            businessName = unifiedParameters.getString("businessName");
            firstName = unifiedParameters.getString("firstName");
            lastName = unifiedParameters.getString("lastName");
            accountId = unifiedParameters.getString("accountId");
            username = unifiedParameters.getString("username");
        }

        // Built like the header in setUpMenuItemList but from the Bundle values; setUp must run
        // after onCreateView, because navigationDrawerAdapter is created there.
        NavigationMenuItem headerItem = new NavigationMenuItem.ItemBuilder()
                .setIsAccountElement(true)
                .setUsername(firstName + " " + lastName)
                .setBusinessName(getBusinessName())
                .setIsPrimaryItem(false)
                .setIsSecondaryItem(false)
                .createNavigationMenuItem();

        navigationDrawerAdapter.setAccountParameters(headerItem);

    }

    /**
     * The null checks let this run from onCreate, before the list view and drawer exist; in that
     * case only the stored position and the callback take effect.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast makes a host that lacks NavigationDrawerCallbacks fail at attach time
            // instead of on its first click.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement Callback.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no selection is forwarded to an activity the fragment has left.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the checked row and the selection.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Builds seven items and inserts each one at its Constants index; ArrayList.add(index, item)
     * succeeds only while the index is no greater than the current size, so the constants fix the
     * final order.
     */
    private List<NavigationMenuItem> setUpMenuItemList() {
        List<NavigationMenuItem> menuList = new ArrayList<>();

        NavigationMenuItem itemHeader = new NavigationMenuItem.ItemBuilder()
                .setIsAccountElement(true)
                .setUsername(firstName + " " + lastName)
                .setBusinessName(getBusinessName())
                .setIsPrimaryItem(false)
                .setIsSecondaryItem(false)
                .createNavigationMenuItem();

        NavigationMenuItem homeItem = new NavigationMenuItem.ItemBuilder()
                .setIsAccountElement(false)
                .setIsPrimaryItem(true)
                .setPrimaryIconResId(R.drawable.navigation_menu_home_icon_selector)
                .setPrimaryIconNameText(getActivity().getString(R.string.activity_home_title))
                .setIsSecondaryItem(false)
                .createNavigationMenuItem();

        NavigationMenuItem analyticsItem = new NavigationMenuItem.ItemBuilder().setIsAccountElement(false)
                .setIsPrimaryItem(true)
                .setPrimaryIconResId(R.drawable.navigation_menu_analytics_icon_selector)
                .setPrimaryIconNameText(getActivity().getString(R.string.activity_analytics_titile))
                .setIsSecondaryItem(false)
                .createNavigationMenuItem();

        NavigationMenuItem campaignItem = new NavigationMenuItem.ItemBuilder().setIsAccountElement(false)
                .setIsPrimaryItem(true)
                .setPrimaryIconResId(R.drawable.navigation_menu_campaigns_icon_selector)
                .setPrimaryIconNameText(getActivity().getString(R.string.activity_campaign_title))
                .setIsSecondaryItem(false)
                .createNavigationMenuItem();

        NavigationMenuItem configureItem = new NavigationMenuItem.ItemBuilder().setIsAccountElement(false)
                .setIsPrimaryItem(true)
                .setPrimaryIconResId(R.drawable.navigation_menu_configure_icon_selector)
                .setPrimaryIconNameText(getActivity().getString(R.string.activity_configure_title))
                .setIsSecondaryItem(false)
                .createNavigationMenuItem();

        NavigationMenuItem settingsItem = new NavigationMenuItem.ItemBuilder().setIsAccountElement(false)
                .setIsPrimaryItem(false)
                .setIsSecondaryItem(true)
                .setSecondaryIconResId(R.drawable.navigation_menu_settings_icon_selector)
                .setSecondaryIconNameText(getActivity().getString(R.string.activity_settings_title))
                .createNavigationMenuItem();

        NavigationMenuItem logoutItem = new NavigationMenuItem.ItemBuilder().setIsAccountElement(false)
                .setIsPrimaryItem(false)
                .setIsSecondaryItem(true)
                .setSecondaryIconResId(R.drawable.navigation_menu_logout_icon_selector)
                .setSecondaryIconNameText(getActivity().getString(R.string.activity_logout_title))
                .createNavigationMenuItem();

        // The index each item lands at is the position later reported through
        // onNavigationDrawerItemSelected.
        menuList.add(Constants.MENU_HEADER_POSITION, itemHeader);
        menuList.add(Constants.MENU_HOME_POSITION, homeItem);
        menuList.add(Constants.MENU_ANALYTICS_POSITION, analyticsItem);
        menuList.add(Constants.MENU_CAMPAIGNS_POSITION, campaignItem);
        menuList.add(Constants.MENU_CONFIGURE_POSITION, configureItem);
        menuList.add(Constants.MENU_SETTING_POSITION, settingsItem);
        menuList.add(Constants.MENU_LOGOUT_POSITION, logoutItem);
        return menuList;
    }

    private String getBusinessName() {
        // Returns an empty string instead of null, so the header builder never receives null for
        // the business name.
        return (businessName == null) ? "" : businessName;
    }

    private String getUsername() {
        return (username == null) ? "" : username;
    }
    
}
