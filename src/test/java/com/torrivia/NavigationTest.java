/*
 * Tests BasicActivity's navigation drawer, its quick-actions drawer on the end edge, and logout,
 * starting signed in as USER. The drawers are list fragments in the framework fragment manager.
 * The shown screen is read from the support manager's container, or from the first page when that
 * screen is a pager. Clicks on the drawer lists go through click(), which uses the adapter's own
 * item view. The tests also check the title for each drawer position, the intents the quick
 * actions start, the logout dialog's two buttons, and how the drawer fills in when the activity
 * gets only a position extra.
 */
package com.torrivia;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.torrivia.Utils.Constants;
import com.torrivia.ui.BasicActivity;
import com.torrivia.ui.CheckCouponActivity;
import com.torrivia.ui.LoginActivity;
import com.torrivia.ui.NewCouponActivity;
import com.torrivia.ui.fragment.AnalyticsVisitorsFragment;
import com.torrivia.ui.fragment.CampaignFragment;
import com.torrivia.ui.fragment.ConfigureInternetFragment;
import com.torrivia.ui.fragment.NavigationDrawerFragment;
import com.torrivia.ui.fragment.SettingsFragment;
import com.torrivia.ui.fragment.VisitorsHomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The navigation and quick-actions drawers of BasicActivity, and the logout. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTestSupport {

    @Before
    public void login() throws Exception {
        signIn(RuntimeEnvironment.getApplication(), USER, PASSWORD);
    }

    @Test
    public void drawerShowsTheUserAndOpensEachScreen() {
        BasicActivity home = openHome();
        assertTrue(texts(home).containsAll(Arrays.asList("Caffè Aurora", "Marco Rossi", "Home", "Analytics", "Campaigns", "Configure", "Settings", "Logout")));
        // Each row is a drawer position, the expected toolbar title and the expected fragment
        // class. Home comes last, so the loop also checks the way back to the first screen.
        Object[][] screens = {{2, "Analytics", AnalyticsVisitorsFragment.class}, {3, "Campaigns", CampaignFragment.class},
                {4, "Configure", ConfigureInternetFragment.class}, {5, "Settings", SettingsFragment.class}, {1, "Home", VisitorsHomeFragment.class}};
        for (Object[] screen : screens) {
            click(drawer(home), (Integer) screen[0]);
            assertEquals(screen[1], home.getToolbarInstance().getTitle().toString());
            assertEquals(screen[2], shownScreen(home).getClass());
        }
    }

    @Test
    public void quickActionsOpenNewCouponAndCheckCoupon() {
        BasicActivity home = openHome();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.quick_action_open));
        DrawerLayout drawers = home.findViewById(R.id.drawer_layout);
        // The drawer slides open over many frames. Each 20 ms step with computeScroll moves it
        // along, for at most 50 frames, about one second.
        for (int frame = 0; frame < 50 && !drawers.isDrawerOpen(GravityCompat.END); frame++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            drawers.computeScroll(); // the slide's frames
        }
        assertTrue(drawers.isDrawerOpen(GravityCompat.END));
        ListView actions = (ListView) home.getFragmentManager().findFragmentById(R.id.quick_actions_drawer).getView();
        // Quick action 1 opens a new coupon and quick action 2 checks a coupon.
        click(actions, 1);
        Intent newCoupon = nextActivity(home);
        assertEquals(NewCouponActivity.class.getName(), newCoupon.getComponent().getClassName());
        assertEquals(Constants.NewCouponParent.QUICK_ACTION, newCoupon.getSerializableExtra("parentType"));
        click(actions, 2);
        Intent check = nextActivity(home);
        assertEquals(CheckCouponActivity.class.getName(), check.getComponent().getClassName());
        // The check-coupon screen opens on its page at position 1.
        assertEquals(1, check.getIntExtra("fragmentPosition", -1));
    }

    @Test
    public void logoutAsksThenRemovesTheCredentialsAndShowsLogin() {
        BasicActivity home = openHome();
        // Drawer position 6 is Logout, which shows a confirmation dialog first.
        click(drawer(home), 6);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.logout_message), shadowOf(dialog).getMessage().toString());
        // The negative button starts nothing and keeps the stored credentials.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> true);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(USER, prefs(home).getString("Username", null));
        click(drawer(home), 6);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), nextActivity(home).getComponent().getClassName());
        assertNull(prefs(home).getString("Username", null));
        assertNull(prefs(home).getString("Password", null));
        assertTrue(home.isFinishing());
    }

    @Test
    public void withOnlyAPositionTheDrawerTakesTheStoredLogin() throws Exception {
        // CheckCouponActivity's Up sends BasicActivity no user extras, only the position.
        Intent up = new Intent(RuntimeEnvironment.getApplication(), BasicActivity.class).putExtra("fragmentPosition", 1);
        BasicActivity home = Robolectric.buildActivity(BasicActivity.class, up).setup().get();
        waitUntil(() -> true);
        assertTrue(texts(home).containsAll(Arrays.asList("Caffè Aurora", "Marco Rossi")));
        // No screen shows the login name; it ends in the drawer fragment's field.
        Field username = NavigationDrawerFragment.class.getDeclaredField("username");
        // The field is private and read by reflection by its name, so renaming it breaks this
        // test.
        username.setAccessible(true);
        assertEquals(USER, username.get(home.getFragmentManager().findFragmentById(R.id.navigation_drawer)));
    }

    private static ListView drawer(BasicActivity home) {
        // The drawers live in the framework fragment manager, unlike the content, which is in the
        // support manager.
        return (ListView) home.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    private static void click(ListView list, int position) {
        // Passes the adapter's own item view, and uses the position as the item id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        waitUntil(() -> true);
    }

    /** The content fragment, or the first page when the content is a pager. */
    private static Fragment shownScreen(BasicActivity home) {
        Fragment content = home.getSupportFragmentManager().findFragmentById(R.id.container);
        ViewPager pager = content.getView().findViewById(R.id.viewpager);
        // Without a pager the content fragment is the screen itself.
        return pager == null ? content : ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(0);
    }
}
