/*
 * Runs the main screen. On creation it locks portrait orientation and installs the toolbar. It
 * then loads the user details, either from the launching intent or from the obscured preferences,
 * and hands them in a Bundle to the two side drawers before showing the content chosen by the
 * "fragmentPosition" extra, or the home content. Navigation drawer picks flow through
 * switchFragment, which swaps the container content, records currentFragmentPosition and then sets
 * the title through setActivityTitle. That position is shared state, read by the options menu and
 * by back handling. Quick actions start separate coupon activities, and logout clears the stored
 * credentials and returns to login.
 */
package com.torrivia.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import com.torrivia.R;
import com.torrivia.Utils.Constants;
import com.torrivia.Utils.Helper;
import com.torrivia.Utils.ObscuredSharedPref;
import com.torrivia.ui.fragment.CampaignFragment;
import com.torrivia.ui.fragment.NavigationDrawerFragment;
import com.torrivia.ui.fragment.QuickActionsFragment;
import com.torrivia.ui.fragment.SettingsFragment;
import com.torrivia.ui.fragment.ViewPagerContainerFragment;

public class BasicActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,QuickActionsFragment.QuickActionCallback, Helper.ActivityTitleSetter {
	/**
	 * Built from the runtime class, so a subclass gets its own simple name as tag.
	 */
	final protected String TAG = getClass().getSimpleName();

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	protected NavigationDrawerFragment mNavigationDrawerFragment;
	/**
	 * Right-hand drawer that the options menu item opens; it is also handed to the navigation
	 * drawer during setup.
	 */
	protected QuickActionsFragment quickActionsFragment;
	/**
	 * Used to store the last screen title. For use in
	 * {@link #restoreActionBar()}.
	 */
	protected CharSequence mTitle;
	protected Toolbar toolbar;

	/**
	 * Filled only when the intent carries extras; otherwise they stay null and no bundle is built
	 * for the drawers.
	 */
	private String businessName, firstName, lastName, accountId, username;
	/**
	 * Assigned only on the fallback path that reads user data from storage.
	 */
	private SharedPreferences preferences;
    /**
     * Read by onCreateOptionsMenu to show the main menu only on home, and by onBackPressed to
     * choose between finishing and reloading settings.
     */
    private int currentFragmentPosition;
    private CampaignFragment campaignFragment;
	private ViewPagerContainerFragment viewPagerContainerFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_main);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		toolbar.setTitle(getString(R.string.activity_home_title));
		// Gives restoreActionBar a title to restore before any switch has run.
		mTitle = getString(R.string.activity_home_title);
        Bundle navigationBundleParameters = null;
        // With no extras at all, navigationBundleParameters stays null and is passed as null to
        // the navigation drawer setup.
        if (getIntent().getExtras() != null) {// Extract user info
			getArgumentsAndFillUserInfoFields();
            navigationBundleParameters = generateBundleForFragment();
		}

		// Receives the user bundle built above, or null.
		setUpSideMenus(navigationBundleParameters);

        // If we get a fragment position load the selected fragment otherwise home fragment
        int fragmentPosition = getIntent().getIntExtra("fragmentPosition",-1);
        // -1 is the sentinel for a missing extra; for example, CheckCouponActivity's up navigation
        // passes its parent position, so the user lands back on that content.
        if (fragmentPosition != -1) {
            switchFragment(fragmentPosition);
        } else {
            switchFragment(Constants.MENU_HOME_POSITION);
        }
	}

    /**
     * Setup side menus
     */
	private void setUpSideMenus(Bundle navigationBundleParameters) {
		// Both drawers are looked up by view ID through the framework fragment manager, while
		// content fragments go through the support fragment manager.
		mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
		quickActionsFragment = (QuickActionsFragment) getFragmentManager().findFragmentById(R.id.quick_actions_drawer);
		// Set up the quick action slide menu.
		quickActionsFragment.setUp(R.id.quick_actions_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), quickActionsFragment, navigationBundleParameters);
	}

    /**
     * Generate bundle to pass information to side menu and other fragments
     */
	private Bundle generateBundleForFragment() {
		// Keys match the extra names read in getArgumentsAndFillUserInfoFields, so the same five
		// user fields travel on unchanged, nulls included.
		Bundle bundle = new Bundle();
		bundle.putString("businessName", businessName);
		bundle.putString("firstName", firstName);
		bundle.putString("lastName", lastName);
		bundle.putString("accountId", accountId);
		bundle.putString("username", username);
		return bundle;
	}

	public void restoreActionBar() {
		// Re-applies the stored title after the main menu is inflated, so the toolbar shows mTitle
		// again.
		toolbar.setTitle(mTitle);
	}

	public Toolbar getToolbarInstance() {
		return toolbar;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = true;
        // The main menu is inflated only when the navigation drawer is closed and home is showing;
        // every other state falls back to the default menu handling.
        if (!mNavigationDrawerFragment.isDrawerOpen() && currentFragmentPosition == Constants.MENU_HOME_POSITION) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            restoreActionBar();
        } else {
            result = super.onCreateOptionsMenu(menu);
        }
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.quick_action_open) {
            // Opens the quick actions drawer from the end edge; any other item returns false and
            // is not passed to the superclass.
            quickActionsFragment.getDrawerLayout().openDrawer(Gravity.END);
            result = true;
        } else {
            result = false;
        }
		return result;
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		switchFragment(position);
	}

	@Override
	public void onQuickActionsItemSelected(int position) {
		switchQuickAction(position);
	}

	/**
	 * Switch in between quick actions Fragment
	 */
	private void switchQuickAction(int position) {
		switch (position) {
		default:
			mTitle = "";
			break;
		// parentType tells NewCouponActivity that it was opened from the quick actions drawer.
		case Constants.QUICKACTION_NEW_COUPON:
            Intent newIntent = new Intent(BasicActivity.this,
					NewCouponActivity.class);
            newIntent.putExtra("parentType", Constants.NewCouponParent.QUICK_ACTION);
            startActivity(newIntent);

			break;
		case Constants.QUICKACTION_CHECK_COUPON:
			Intent intent = new Intent(BasicActivity.this,
					CheckCouponActivity.class);
            // Passing the home position makes CheckCouponActivity's up button bring this activity
            // back to home.
            intent.putExtra("fragmentPosition",Constants.MENU_HOME_POSITION);
            startActivity(intent);
			break;

		}
	}

	/**
	 * Switch in between main menu fragments
	 */
	private void switchFragment(int position) {
		// Each content case creates a fresh fragment, replaces the container, pushes the
		// transaction on the back stack and records currentFragmentPosition. For example,
		// MENU_ANALYTICS_POSITION builds a ViewPagerContainerFragment of type ACTIVITY_ANALYTICS,
		// and setActivityTitle then sets the analytics title.
		switch (position) {
		// Unknown positions only clear the title, which setActivityTitle then resets to the home
		// title; 0 changes nothing.
		default:
			mTitle = "";
			break;
		case Constants.MENU_HEADER_POSITION:
			break;
		case Constants.MENU_HOME_POSITION:
			viewPagerContainerFragment = ViewPagerContainerFragment.newInstance(Constants.ActivityType.ACTIVITY_HOME);
            if (!viewPagerContainerFragment.isVisible()) {
                currentFragmentPosition = Constants.MENU_HOME_POSITION;
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container,
                                viewPagerContainerFragment).addToBackStack(null)
                        .commit();
            } else {
                return;
            }
			break;
		case Constants.MENU_ANALYTICS_POSITION:
			viewPagerContainerFragment = ViewPagerContainerFragment.newInstance(Constants.ActivityType.ACTIVITY_ANALYTICS);
            if (!viewPagerContainerFragment.isVisible()) {
                currentFragmentPosition = Constants.MENU_ANALYTICS_POSITION;
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container,
                                viewPagerContainerFragment).addToBackStack(null)
                        .commit();
            } else {
                return;
            }
			break;
		case Constants.MENU_CAMPAIGNS_POSITION:
            campaignFragment = CampaignFragment.newInstance();
            if (!campaignFragment.isVisible()) {
                currentFragmentPosition = Constants.MENU_CAMPAIGNS_POSITION;
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container,
                                campaignFragment).addToBackStack(null)
                        .commit();
            } else {
                return;
            }
			break;
		case Constants.MENU_CONFIGURE_POSITION:
            currentFragmentPosition = Constants.MENU_CONFIGURE_POSITION;
            viewPagerContainerFragment = ViewPagerContainerFragment.newInstance(Constants.ActivityType.ACTIVITY_CONFIGURE);
            if (!viewPagerContainerFragment.isVisible()) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container,
                                viewPagerContainerFragment).addToBackStack(null)
                        .commit();
            } else {
                return;
            }
			break;
		case Constants.MENU_SETTING_POSITION:
            currentFragmentPosition = Constants.MENU_SETTING_POSITION;
            // Settings are replaced without a visibility check, so each selection pushes another
            // back stack entry.
            SettingsFragment settingsFragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, settingsFragment).addToBackStack(null).commit();
			break;
		case Constants.MENU_LOGOUT_POSITION:
			// Only the dialog is shown here; the content and currentFragmentPosition stay as they
			// were, yet setActivityTitle below still switches the title to the logout title.
			createAndShowLogoutDialog();

			break;
		}
		// Reached by every case except the early returns, so the title follows the chosen
		// position.
		setActivityTitle(position);
	}

	/**
	 * Logout dialog creation and show
	 */
	private void createAndShowLogoutDialog() {
		// Cancel only dismisses the dialog. OK clears the stored credentials, opens LoginActivity
		// and finishes this activity, so back does not return here.
		new AlertDialog.Builder(BasicActivity.this)
				.setMessage(getString(R.string.logout_message))
				.setTitle(getString(R.string.logout_title))
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

							}
						})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Once removed, a later automatic re-login in CheckCouponActivity reads
						// empty strings for both values.
						removeObscuredSharedPrefValue();
						dialog.dismiss();
						startActivity(new Intent(BasicActivity.this,
								LoginActivity.class));
						finish();

					}
				}).show();
	}

	/**
	 * Removing encrypted username&password from shared preference
	 */
	private void removeObscuredSharedPrefValue() {
		// Wraps the same "SharedPreferences" file that CheckCouponActivity uses; only Username and
		// Password are removed, so AuthToken and the profile fields remain.
		SharedPreferences obscuredPrefs = new ObscuredSharedPref(BasicActivity.this, getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE));
		obscuredPrefs.edit().remove("Username").apply();
		obscuredPrefs.edit().remove("Password").apply();
	}

	/**
	 * Getting title name according to given fragment
	 */
	@Override
	public void setActivityTitle(int position) {
		// Also serves as the Helper.ActivityTitleSetter callback; the header position leaves
		// mTitle unchanged, and unknown positions fall back to the home title.
		switch (position) {
		default:
			mTitle = getString(R.string.activity_home_title);
			break;
		case Constants.MENU_HEADER_POSITION:
			break;
		case Constants.MENU_HOME_POSITION:
			mTitle = getString(R.string.activity_home_title);
			break;
		case Constants.MENU_ANALYTICS_POSITION:
			mTitle = getString(R.string.activity_analytics_titile);
			break;
		case Constants.MENU_CAMPAIGNS_POSITION:
			mTitle = getString(R.string.activity_campaign_title);
			break;
		case Constants.MENU_CONFIGURE_POSITION:
			mTitle = getString(R.string.activity_configure_title);
			break;
		case Constants.MENU_SETTING_POSITION:
			mTitle = getString(R.string.activity_settings_title);
			break;
		case Constants.MENU_LOGOUT_POSITION:
			mTitle = getString(R.string.activity_logout_title);
			break;
		}
		if (toolbar != null) {
			if (!mTitle.equals(null)) 	
		 		toolbar.setTitle(mTitle);
		 	else
		 		toolbar.setTitle("");
		 }

	}

	/**
	 * Getting user data from the intent extras or, if missing there, from the
	 * shared preferences
	 */
	private void getArgumentsAndFillUserInfoFields() {
		// businessName acts as the marker for whether the intent carries user fields; when it is
		// absent, all five fields come from storage instead.
		if (getIntent().getExtras().getString("businessName") != null) {
			businessName = getIntent().getExtras().getString("businessName");
			firstName = getIntent().getExtras().getString("firstName");
			lastName = getIntent().getExtras().getString("lastName");
			accountId = getIntent().getExtras().getString("accountId");
			username = getIntent().getExtras().getString("username");

		} else {// Get it from the shared pref
			preferences = new ObscuredSharedPref(BasicActivity.this, getSharedPreferences("SharedPreferences",Context.MODE_PRIVATE));

			businessName = preferences.getString("businessName", null);
			firstName = preferences.getString("firstName", null);
			lastName = preferences.getString("lastName", null);
			accountId = preferences.getString("accountId", null);
			// Uses the capitalized "Username" key, the one removed at logout, so after a logout
			// this field is null on the fallback path.
			username = preferences.getString("Username", null);
		}
	}

	/**
	 * Back press handling: on the home fragment the activity is finished, on the
	 * settings page the settings fragment is loaded again, otherwise nothing happens
	 */
	@Override
	public void onBackPressed() {
        // The superclass is never called, so the entries that switchFragment pushed onto the back
        // stack are not popped by this handler.
        switch (currentFragmentPosition) {
            case Constants.MENU_HOME_POSITION:finish();
            break;
            case Constants.MENU_SETTING_POSITION:
                currentFragmentPosition = Constants.MENU_SETTING_POSITION;
                SettingsFragment settingsFragment = new SettingsFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.container,settingsFragment).addToBackStack(null).commit();
                break;
            default:break;
        }
	}

}
