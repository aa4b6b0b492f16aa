/*
 * Robolectric tests of the settings screen, each run after signing in. The first opens the screen
 * from Home's drawer, then checks the row texts and which rows show a page in the web view. The
 * other two start Home directly on position 5. In one, a failed re-login must lead to Login; in
 * the other, destroying the screen while the executor is blocked must not throw.
 */
package com.torrivia;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.torrivia.stub.StubServer;
import com.torrivia.ui.BasicActivity;
import com.torrivia.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The settings rows, the account start date from the server, the pages in the web view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // all eight rows on screen
public class SettingsTest extends AppTestSupport {

    @Test
    public void settingsShowTheAccountStartAndOpenThePagesInTheWebView() throws Exception {
        signIn(RuntimeEnvironment.getApplication(), USER, PASSWORD);
        // Home starts on position 1, so the settings are reached through drawer item 5 rather than
        // through the start position.
        BasicActivity home = Robolectric.buildActivity(BasicActivity.class, new Intent().putExtra("fragmentPosition", 1)).setup().get();
        openDrawerItem(home, 5);
        ListView rows = home.findViewById(android.R.id.list);
        // The test polls until all eight rows are laid out, because the texts are read only after
        // that.
        waitUntil(() -> rows.getChildCount() == 8);
        // There are twelve texts for eight rows, because the Version and Account created rows each
        // carry a second text holding their value.
        assertEquals(Arrays.asList("Settings", "Feedback", "Usage statistics", "Send anonymous usage data", "Info", "Privacy policy", "Terms of use",
                "Version", "1.0", "Web control panel", "Account created", "04 Mar 2015"), texts(home).subList(0, 12));
        WebView page = home.findViewById(android.R.id.empty);
        // The array is indexed by row position, and null marks a row that opens no page.
        String[] urls = {null, null, null, "https://portal.example/privacy", "https://portal.example/eula", null, "https://portal.example/"};
        // Row 5 comes between the page rows, so the check that a non-page row hides the web view
        // runs after a page has already been shown.
        for (int row : new int[]{3, 5, 4, 6}) {
            rows.performItemClick(rows.getChildAt(row), row, row);
            assertEquals(urls[row] == null ? View.GONE : View.VISIBLE, page.getVisibility());
            if (urls[row] != null) assertEquals(urls[row], shadowOf(page).getLastLoadedUrl());
        }
    }

    @Test
    public void failedReloginOnTheSettingsOpensLogin() throws Exception {
        signIn(RuntimeEnvironment.getApplication(), USER, PASSWORD);
        prefs(RuntimeEnvironment.getApplication()).edit().putString("Password", "wrong").commit();
        StubServer.expireTokens();
        // Position 5 opens the settings at once, and finishTasks lets the account request fail its
        // re-login before the next started activity is read.
        BasicActivity home = Robolectric.buildActivity(BasicActivity.class, new Intent().putExtra("fragmentPosition", 5)).setup().get();
        finishTasks();
        assertEquals(LoginActivity.class.getName(), nextActivity(home).getComponent().getClassName());
    }

    @Test
    public void leavingSettingsBeforeTheAccountAnswersDoesNotCrash() throws Exception {
        signIn(RuntimeEnvironment.getApplication(), USER, PASSWORD);
        CountDownLatch hold = new CountDownLatch(1);
        // This runnable occupies the serial executor until the latch opens, so work queued on that
        // executor after this point cannot run before the screen is destroyed.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        ActivityController<BasicActivity> home = Robolectric.buildActivity(BasicActivity.class, new Intent().putExtra("fragmentPosition", 5)).setup();
        home.pause().stop().destroy(); // the user leaves while the account request waits
        hold.countDown();
        // The test has no assertion: it passes if running the held work after destroy throws
        // nothing.
        finishTasks();
    }
}
