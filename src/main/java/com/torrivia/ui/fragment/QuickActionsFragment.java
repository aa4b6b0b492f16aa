/*
 * Builds the right-side (END) quick-actions drawer, a list with a header row and two coupon
 * actions, and reports each click by position to the host through QuickActionCallback. As with the
 * navigation drawer, the list is inflated in onCreateView, and the host then calls setUp with the
 * DrawerLayout to wire the toolbar button and the drawer listener; until then, drawer calls do
 * nothing. There is no saved state or first-run preference, so on recreation the checked row falls
 * back to 0.
 */
package com.torrivia.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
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
import com.torrivia.model.QuickActionItem;
import com.torrivia.ui.BasicActivity;
import com.torrivia.ui.adapters.QuickActionMenuAdapter;

import java.util.ArrayList;
import java.util.List;

public class QuickActionsFragment extends Fragment {

    private QuickActionCallback mCallbacks;

    /**
     * Starts at 0, the header row, and is not kept across recreation.
     */
    private int mCurrentSelectedPosition = 0;
    private View mFragmentContainerView;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private Toolbar toolbarInstance;

    public QuickActionsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(
                R.layout.fragment_quick_actions, container, false);
        mDrawerListView.setFitsSystemWindows(true);


        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // A fresh item list and adapter are built each time the view is created.
        mDrawerListView.setAdapter(new QuickActionMenuAdapter(getActivity(), R.layout.quick_action_item, getQuickActionItem()));
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return mDrawerListView;
    }

    public boolean isQuickDrawerOpen() {
        // Checks by gravity, so it reports on whichever drawer sits on the END edge of the layout.
        return getDrawerLayout() != null && mDrawerLayout.isDrawerOpen(GravityCompat.END);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        getDrawerLayout().setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.END);


        // Needs a BasicActivity host; setting the icon and click listener replaces whatever
        // NavigationDrawerFragment.setUp installed on the same toolbar, so the setUp called last
        // decides which drawer the button toggles.
        toolbarInstance = (((BasicActivity) getActivity()).getToolbarInstance());
        if (toolbarInstance != null) {
            toolbarInstance.setNavigationIcon(R.drawable.ic_drawer);
            toolbarInstance.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isQuickDrawerOpen())
                        mDrawerLayout.closeDrawer(GravityCompat.END);
                    else
                        mDrawerLayout.openDrawer(GravityCompat.END);
                }
            });
        }

        // This listener also replaces any DrawerListener already on the layout; its onDrawerOpened
        // does not touch the navigation drawer's learned-drawer preference.
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Guards against events after detach, when getActivity returns null.
                if (!isAdded())
                    return;
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (!isAdded())
                    return;
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    /**
     * Same steps as the navigation drawer's selectItem, except that it closes the drawer by END
     * gravity rather than by view.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (getDrawerLayout() != null) {
            getDrawerLayout().closeDrawer(GravityCompat.END);
        }
        if (mCallbacks != null) {
            mCallbacks.onQuickActionsItemSelected(position);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time if the host does not implement QuickActionCallback.
            mCallbacks = (QuickActionCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement QuickActionCallback.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
    /**
     * Puts the header at index 0 and the two actions at their Constants indexes; each add succeeds
     * only if its index is at most the current size, and the final indexes are the positions sent
     * to onQuickActionsItemSelected.
     */
    private List<QuickActionItem> getQuickActionItem() {
        List<QuickActionItem> listToReturn = new ArrayList<>();

        QuickActionItem header = new QuickActionItem.QuickActionMenuBuilder()
                .setIsHeader(true)
                .createMenuItem();

        QuickActionItem newCoupon = new QuickActionItem.QuickActionMenuBuilder()
                .setIsHeader(false)
                .setIsMenuItem(true)
                .setMenuItemIcon(R.drawable.quick_action_create_coupon_icon_selector)
                .setMenuItemText(getActivity().getString(R.string.quick_action_new_coupon))
                .createMenuItem();

        QuickActionItem checkCoupon = new QuickActionItem.QuickActionMenuBuilder()
                .setIsHeader(false)
                .setIsMenuItem(true)
                .setMenuItemIcon(R.drawable.quick_action_check_coupon_icon_selector)
                .setMenuItemText(getActivity().getString(R.string.quick_action_check_coupon))
                .createMenuItem();

        listToReturn.add(0, header);
        listToReturn.add(Constants.QUICKACTION_NEW_COUPON, newCoupon);
        listToReturn.add(Constants.QUICKACTION_CHECK_COUPON, checkCoupon);
        return listToReturn;
    }

    /**
     * Returns null before setUp.
     */
    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    public interface QuickActionCallback {
        /**
         * Called when an item in the quick actions drawer is selected.
         */
        void onQuickActionsItemSelected(int position);
    }

}
