/*
 * Drives the splash and login activities against StubServer, which is started before each test.
 * Credentials go in through logIn, which fills both fields and presses sign in. Results are read
 * from the next started intent or from a toast. The tests check the splash delay and its automatic
 * re-login, the stored username, the three error toasts including one while the server is down,
 * and the forgotten-password link, which opens only when some activity can handle an https view
 * intent.
 */
package com.torrivia;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import com.torrivia.stub.StubServer;
import com.torrivia.ui.BasicActivity;
import com.torrivia.ui.LoginActivity;
import com.torrivia.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The splash, the login screen and its error toasts, the forgotten-password link. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

    @Before
    public void server() {
        StubServer.start();
    }

    @Test
    public void splashOpensLoginAfterItsDelay() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing starts at 4 seconds but something has started by 6, so the splash delay must lie
        // between those two times.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashLogsInAgainWithStoredCredentials() throws Exception {
        // With credentials stored, the splash logs in by itself and goes straight to home,
        // skipping the login screen.
        signIn(RuntimeEnvironment.getApplication(), USER, PASSWORD);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent home = nextActivity(splash);
        assertEquals(BasicActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Caffè Aurora", home.getStringExtra("businessName"));
    }

    @Test
    public void goodCredentialsOpenHomeAndAreStored() {
        LoginActivity login = logIn(USER, PASSWORD);
        Intent home = nextActivity(login);
        assertEquals(BasicActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Marco", home.getStringExtra("firstName"));
        // Only the username is checked among the stored credentials.
        assertEquals(USER, prefs(login).getString("Username", null));
    }

    /** The seed's "kiosk" has a password with form delimiters in it. */
    @Test
    public void aPasswordWithFormDelimitersOpensHome() {
        // Contains &, =, + and %, which must be encoded in the login request for the server to
        // read the password correctly.
        LoginActivity login = logIn("kiosk", "p&ss=w+rd%");
        assertEquals("Edicola Centrale", nextActivity(login).getStringExtra("businessName"));
    }

    @Test
    public void errorsShowTheirToasts() {
        LoginActivity login = logIn("nobody", PASSWORD);
        waitForToast(login.getString(R.string.login_invalid_username));
        logIn(USER, "wrong");
        waitForToast(login.getString(R.string.login_invalid_password));
        // With the server down, correct credentials still end in the generic error rather than the
        // username or password toast.
        StubServer.setDown(true);
        logIn(USER, PASSWORD);
        waitForToast(login.getString(R.string.login_generic_error));
    }

    @Test
    public void forgotPasswordOpensThePanelOnlyWithABrowser() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_forget_password_lbl).performClick();
        // With no activity able to handle the link, the click starts nothing.
        assertNull(shadowOf(login).getNextStartedActivity());
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // Registers an activity with a filter for https VIEW intents in the shadow package
        // manager, so the link's intent now resolves and the second click starts it.
        shadowOf(login.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(login.getPackageManager()).addIntentFilterForActivity(browser, filter);
        login.findViewById(R.id.login_forget_password_lbl).performClick();
        assertEquals(Uri.parse("https://panel.example/"), shadowOf(login).getNextStartedActivity().getData());
    }

    /**
     * Makes a new LoginActivity for each call and returns straight after the click, so callers
     * wait for the result themselves.
     */
    private static LoginActivity logIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_username_txt)).setText(user);
        ((TextView) login.findViewById(R.id.login_password_txt)).setText(password);
        login.findViewById(R.id.login_signin_button).performClick();
        return login;
    }
}
