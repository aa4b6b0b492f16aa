/*
 * Exercises the three configure tabs that are reached from Home's drawer, against the stub server:
 * the internet plan dial, the splash page text and pictures, and the social sign-in switches. Each
 * test waits for the tab's loaded values and changes them by touch, by text or by a faked gallery
 * pick. It then checks that the save bar appears, that Discard restores the loaded values and
 * hides the bar, and that Save persists the values. Saved values are seen by reopening the screen
 * or by querying the server with the app's own request. The last test takes the server down before
 * loading to check discard and a failing save.
 */
package com.torrivia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrivia.controller.network.SplashConfigActualSettingRequest;
import com.torrivia.model.network.SplashSetupResponseItem;
import com.torrivia.stub.StubServer;
import com.torrivia.ui.BasicActivity;
import com.torrivia.ui.fragment.ConfigureInternetFragment;
import com.torrivia.ui.fragment.ConfigureLoginFragment;
import com.torrivia.ui.fragment.ConfigureSplashFragment;
import com.torrivia.ui.views.CircledPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The configure screen's internet plan, splash page and sign-in tabs. */
@RunWith(RobolectricTestRunner.class)
public class ConfigureTest extends AppTestSupport {
    /**
     * The splash text the server is seeded with; tests wait for it to know that the splash tab has
     * loaded.
     */
    private static final String SEED_TEXT = "Welcome to Caffè Aurora! Enjoy our free Wi-Fi";

    @Before
    public void server() throws Exception {
        signIn(RuntimeEnvironment.getApplication(), USER, PASSWORD);
    }

    @Test
    public void internetPlanDialShowsAndSavesThePlan() {
        Fragment tab = tab(configure(), ConfigureInternetFragment.class);
        CircledPicker dial = view(tab, R.id.configure_internet_picker);
        // The seeded plan shows as 2 on the dial once loaded, and the drag must come after that so
        // the load cannot overwrite it.
        waitUntil(() -> dial.getValue() == 2f);
        View bar = view(tab, R.id.configure_internet_save_button_container);
        // The save bar starts invisible and only shows after a change.
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // Touches the dial at its left edge and half its height, a point the dial maps to 6.
        drag(dial, 0, dial.getHeight() / 2f);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(6f, dial.getValue(), 0f);
        save(tab);
        // A fresh configure screen reads the plan back from the server, so seeing 6 there proves
        // the save reached it.
        CircledPicker next = view(tab(configure(), ConfigureInternetFragment.class), R.id.configure_internet_picker);
        waitUntil(() -> next.getValue() == 6f);
    }

    @Test
    public void splashPageTextAndImagesAreDiscardedOrSaved() throws Exception {
        Fragment tab = tab(configure(), ConfigureSplashFragment.class);
        TextView text = view(tab, R.id.configure_bottom_text_main_hook);
        waitUntil(() -> SEED_TEXT.equals(text.getText().toString()));
        // Both pictures are loaded before any edit, so the discard below acts on the fully loaded
        // page.
        waitForImages(view(tab, R.id.configure_upper_image), view(tab, R.id.configure_bottom_image));
        // The splash tab uses the same save bar id as the internet tab.
        View bar = view(tab, R.id.configure_internet_save_button_container);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // Setting the text in code is enough to show the bar, so the tab reacts to text changes
        // themselves.
        text.setText("Closed today");
        assertEquals(View.VISIBLE, bar.getVisibility());
        pick(tab, R.id.configure_upper_add_button);
        // Discard drops both the new text and the picked logo, then hides the bar.
        view(tab, R.id.configure_discard_button).performClick();
        assertEquals(SEED_TEXT, text.getText().toString());
        assertEquals(View.INVISIBLE, bar.getVisibility());

        // The server's state before saving, read directly so the later comparisons do not depend
        // on the UI.
        SplashSetupResponseItem.SplashInfoItem before = splash();
        text.setText("Aperitivo at six");
        save(tab); // without the discarded logo
        assertEquals(before.getCompleteLogoUri(), splash().getCompleteLogoUri());
        pick(tab, R.id.configure_upper_add_button);
        pick(tab, R.id.configure_bottom_add_button);
        save(tab);
        SplashSetupResponseItem.SplashInfoItem after = splash();
        assertEquals("Aperitivo at six", after.getText());
        // New picks for both pictures give new uris on the server, while the save above kept the
        // old logo.
        assertNotEquals(before.getCompleteLogoUri(), after.getCompleteLogoUri());
        assertNotEquals(before.getCompleteSplashImageUri(), after.getCompleteSplashImageUri());
    }

    @Test
    public void emptySplashTextStillShowsTheSaveBarOnTyping() throws Exception {
        Fragment tab = tab(configure(), ConfigureSplashFragment.class);
        TextView text = view(tab, R.id.configure_bottom_text_main_hook);
        waitUntil(() -> SEED_TEXT.equals(text.getText().toString()));
        // The text is saved empty, and the reopened tab must still treat typing as a change and
        // restore the empty string on discard.
        text.setText("");
        save(tab);
        Fragment next = tab(configure(), ConfigureSplashFragment.class);
        waitForImages(view(next, R.id.configure_upper_image), view(next, R.id.configure_bottom_image));
        TextView typed = view(next, R.id.configure_bottom_text_main_hook);
        typed.setText("Hello");
        assertEquals(View.VISIBLE, view(next, R.id.configure_internet_save_button_container).getVisibility());
        view(next, R.id.configure_discard_button).performClick();
        assertEquals("", typed.getText().toString());
        typed.setText("Hello");
        save(next);
        assertEquals("Hello", splash().getText());
    }

    @Test
    public void signInSwitchesAreDiscardedOrSaved() {
        BasicActivity configure = configure();
        // The sign-in tab is page 2; it is made current so the pager creates and shows it.
        configure.<ViewPager>findViewById(R.id.viewpager).setCurrentItem(2);
        Fragment tab = tab(configure, ConfigureLoginFragment.class);
        SwitchCompat social = view(tab, R.id.configure_login_social_switch);
        View facebook = view(tab, R.id.configure_login_fb_icon), google = view(tab, R.id.configure_login_gplus_icon);
        View bar = view(tab, R.id.configure_internet_save_button_container);
        // Seeded sign-in state: social on, with Facebook active and Google not.
        waitUntil(() -> social.isChecked() && facebook.isActivated());
        assertFalse(google.isActivated());
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // Turning social off deactivates its active icon and counts as a change.
        social.performClick();
        assertFalse(facebook.isActivated());
        assertEquals(View.VISIBLE, bar.getVisibility());
        view(tab, R.id.configure_discard_button).performClick();
        assertTrue(social.isChecked() && facebook.isActivated());
        assertEquals(View.INVISIBLE, bar.getVisibility());
        facebook.performClick(); // the last active icon off turns social login off
        assertFalse(social.isChecked());
        // Restores the seeded state before the Google part.
        view(tab, R.id.configure_discard_button).performClick();

        tap(tab.getView(), google); // on its name, which lies over it
        assertTrue(google.isActivated());
        save(tab);
        // A fresh screen shows Google active only if the save reached the server.
        BasicActivity again = configure();
        again.<ViewPager>findViewById(R.id.viewpager).setCurrentItem(2);
        View googleAgain = view(tab(again, ConfigureLoginFragment.class), R.id.configure_login_gplus_icon);
        waitUntil(googleAgain::isActivated);
    }

    @Test
    public void afterAFailedLoadEachTabDiscardsAndAPlanSaveFails() throws Exception {
        // Down before opening, so the initial load of every tab fails.
        StubServer.setDown(true);
        BasicActivity configure = configure();
        Fragment internet = tab(configure, ConfigureInternetFragment.class);
        finishTasks(); // the failed loads have shown their toasts
        CircledPicker dial = view(internet, R.id.configure_internet_picker);
        // A plan change without any loaded data still sends a save, which fails with the saving
        // error toast.
        drag(dial, 0, dial.getHeight() / 2f);
        view(internet, R.id.configure_save_button).performClick();
        waitForToast(configure.getString(R.string.config_singin_error_saving_data));
        Fragment splash = tab(configure, ConfigureSplashFragment.class);
        pick(splash, R.id.configure_upper_add_button);
        view(splash, R.id.configure_discard_button).performClick();
        assertEquals(View.INVISIBLE, view(splash, R.id.configure_internet_save_button_container).getVisibility());
        configure.<ViewPager>findViewById(R.id.viewpager).setCurrentItem(2);
        Fragment login = tab(configure, ConfigureLoginFragment.class);
        // A radio click is another change; Discard must still hide the bar although nothing was
        // loaded.
        view(login, R.id.config_login_click_radio).performClick();
        view(login, R.id.configure_discard_button).performClick();
        assertEquals(View.INVISIBLE, view(login, R.id.configure_internet_save_button_container).getVisibility());
    }

    /** Opens the configure screen as a user does: Home after login, then the drawer's item 4. */
    private static BasicActivity configure() {
        // Drawer item 4 switches Home to the configure pager, so Home itself is returned as the
        // configure screen.
        BasicActivity home = openHome();
        openDrawerItem(home, 4);
        return home;
    }

    /** The newest page of the given kind, after the pager has shown it. */
    private static Fragment tab(BasicActivity activity, Class<? extends Fragment> kind) {
        // A one-element array lets the lambda store what it finds. The loop keeps the last match,
        // and only a page whose view exists, so an older page of the same class is skipped.
        Fragment[] found = new Fragment[1];
        waitUntil(() -> {
            for (Fragment f : pages(activity)) if (kind.isInstance(f) && f.getView() != null) found[0] = f;
            return found[0] != null;
        });
        return found[0];
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T view(Fragment fragment, int id) {
        // The unchecked cast lets callers assign the result to any View type; a wrong type fails
        // with ClassCastException where it is assigned.
        return (T) fragment.getView().findViewById(id);
    }

    /** Taps an add button, answers the gallery with a picture file and lets the fragment encode it. */
    private static void pick(Fragment tab, int button) throws Exception {
        view(tab, button).performClick();
        Activity activity = tab.getActivity();
        // The add button starts a gallery pick, which the shadow records instead of launching.
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // A temporary .png file with a few bytes gives the fragment a file Uri to read and encode.
        File picture = File.createTempFile("picture", ".png");
        Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The picture is handled by a background task, which must finish before the save bar is
        // checked.
        finishTasks();
        // A picked picture counts as an unsaved change.
        assertEquals(View.VISIBLE, view(tab, R.id.configure_internet_save_button_container).getVisibility());
    }

    /** The splash settings as the stand-in now answers them to the app's request. */
    private static SplashSetupResponseItem.SplashInfoItem splash() throws Exception {
        // Builds the request the app sends with the stored token, then parses the answer with the
        // app's own model.
        SplashConfigActualSettingRequest request = new SplashConfigActualSettingRequest(prefs(RuntimeEnvironment.getApplication()).getString("AuthToken", null));
        request.setMethod("POST");
        request.setRequestBody();
        return new SplashSetupResponseItem(request.startRequest()).getSplashInfoItem();
    }

    /** Presses Save and waits for the saved toast. */
    private static void save(Fragment tab) {
        // Clears earlier toasts so that an older "Data saved" cannot satisfy the wait.
        ShadowToast.reset();
        view(tab, R.id.configure_save_button).performClick();
        waitUntil(() -> "Data saved".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for Picasso to fill the images, letting the main looper's clock run for its delayed deliveries. */
    private static void waitForImages(ImageView... images) throws InterruptedException {
        // At most 500 rounds: each one runs 50 ms of main looper time for delayed deliveries and
        // sleeps 20 ms of real time for the loading threads. If time runs out, the assertions
        // below report which picture is still empty.
        for (int i = 0; i < 500 && Arrays.stream(images).anyMatch(image -> image.getDrawable() == null); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        for (ImageView image : images) assertNotNull(image.getDrawable());
    }

    /** A finger's tap at the middle of the view, given to the page, so that what lies over the view sees it first. */
    private static void tap(View page, View view) {
        // Coordinates relative to the page: a view at window x 300 with width 40 on a page at x
        // 100 gives x 100 + 20 = 120.
        int[] at = new int[2], origin = new int[2];
        view.getLocationInWindow(at);
        page.getLocationInWindow(origin);
        drag(page, at[0] - origin[0] + view.getWidth() / 2f, at[1] - origin[1] + view.getHeight() / 2f);
        // Runs the click callbacks that the touch posted to the main looper.
        shadowOf(getMainLooper()).idle();
    }

    private static void drag(View view, float x, float y) {
        // Down, move and up at one point, 10 ms apart, form a tap that ends in a one-point drag.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }
}
