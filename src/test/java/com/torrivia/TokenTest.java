/*
 * Robolectric tests of how server tasks react when the session token is refused or a request
 * fails, each test starting signed in. The expired helper expires the stub server's tokens, runs
 * one step and waits for all tasks. It then checks that a new token was stored and that the
 * session-expired toast never appeared. The other tests make re-login fail, empty the stored
 * credentials, take the server down, or read the preferences file directly.
 */
package com.torrivia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.torrivia.model.task.CouponItemTask;
import com.torrivia.stub.StubServer;
import com.torrivia.ui.BasicActivity;
import com.torrivia.ui.CheckCouponActivity;
import com.torrivia.ui.CouponActivity;
import com.torrivia.ui.CouponDetailActivity;
import com.torrivia.ui.LoginActivity;
import com.torrivia.ui.fragment.ConfigureLoginFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under every task: ERR003 re-login and retry, error codes, failed requests, obscured storage. */
@RunWith(RobolectricTestRunner.class)
public class TokenTest extends AppTestSupport {
    /**
     * This is the toast text expected when re-login fails, and expired asserts that it never
     * appeared.
     */
    private static final String INVALID_TOKEN = "Session expired, please log in again";

    @Before
    public void server() throws Exception {
        signIn(RuntimeEnvironment.getApplication(), USER, PASSWORD);
    }

    @Test
    public void expiredTokenIsRenewedSilentlyInEveryTask() {
        // Each step below gets freshly expired tokens, so every screen's task must renew the token
        // by itself.
        BasicActivity home = expired(AppTestSupport::openHome);
        for (int item : new int[]{2, 5, 4}) expired(() -> drawer(home, item));
        // The lambda returns null because Callable needs a value, and page 2 of the pager then
        // loads with expired tokens.
        expired(() -> { home.<ViewPager>findViewById(R.id.viewpager).setCurrentItem(2); return null; });
        expired(() -> drawer(home, 3));
        // Clicking the first campaign starts CouponActivity through an intent, which nextActivity
        // reads so that the test can build that screen itself.
        home.<RecyclerView>findViewById(R.id.campaign_list_cardview).getChildAt(0).performClick();
        Intent list = nextActivity(home);
        CouponActivity coupons = expired(() -> Robolectric.buildActivity(CouponActivity.class, list).setup().get());
        assertTrue(texts(coupons).contains("2x1 Cappuccino"));
        coupons.<RecyclerView>findViewById(R.id.coupon_details_cardview).getChildAt(1).performClick();
        Intent detail = nextActivity(coupons);
        expired(() -> Robolectric.buildActivity(CouponDetailActivity.class, detail).setup().get());
    }

    @Test
    public void failedReloginShowsInvalidTokenAndOpensLogin() {
        prefs(RuntimeEnvironment.getApplication()).edit().putString("Password", "wrong").commit();
        StubServer.expireTokens();
        BasicActivity home = openHome();
        finishTasks();
        assertEquals(INVALID_TOKEN, ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), nextActivity(home).getComponent().getClassName());

        while (shadowOf(home).getNextStartedActivity() != null) ; // the Login screens of Home's other tasks
        // Clears earlier toasts, so the next assertion can only pass on a toast from the coupon
        // check.
        ShadowToast.reset();
        Intent intent = new Intent(home, CheckCouponActivity.class).putExtra("fragmentPosition", 1);
        CheckCouponActivity check = Robolectric.buildActivity(CheckCouponActivity.class, intent).setup().get();
        check.<TextView>findViewById(R.id.check_coupon_edit_text).setText("CAP004");
        check.findViewById(R.id.check_coupon_edit_text_button).performClick();
        finishTasks();
        assertEquals(INVALID_TOKEN, ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), nextActivity(check).getComponent().getClassName());
    }

    @Test
    public void expiredTokenWithoutStoredCredentialsShowsTheCancelToast() {
        // With empty stored credentials, the expected toast is the connection error rather than
        // the session-expired one.
        prefs(RuntimeEnvironment.getApplication()).edit().putString("Username", "").putString("Password", "").commit();
        StubServer.expireTokens();
        openHome();
        finishTasks();
        assertEquals("Connection error, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedOrRefusedRequestsShowTheirToasts() {
        BasicActivity home = openHome();
        // Lets Home's first load finish while the server is up, so the toast read below comes from
        // the requests made while it is down.
        finishTasks();
        StubServer.setDown(true);
        drawer(home, 4);
        finishTasks();
        home.<ViewPager>findViewById(R.id.viewpager).setCurrentItem(2);
        finishTasks();
        assertEquals("Connection error, please try again", ShadowToast.getTextOfLatestToast());

        StubServer.setDown(false);
        // The save button is clicked on each ConfigureLoginFragment page among Home's pages. The
        // server is up again, so the expected toast is the saving error rather than the connection
        // one.
        for (Fragment f : pages(home))
            if (f instanceof ConfigureLoginFragment) f.getView().findViewById(R.id.configure_save_button).performClick();
        waitUntil(() -> "Error while saving data".equals(ShadowToast.getTextOfLatestToast()));

        // Runs the task directly with the stored token and the item id 999, and expects the
        // invalid-input toast for it.
        new CouponItemTask(home).execute(prefs(home).getString("AuthToken", null), "999");
        waitUntil(() -> "Invalid input".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void credentialsAreStoredObscured() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences raw = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        // Empties the raw file, so only values written by this login are checked.
        raw.edit().clear().commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.<TextView>findViewById(R.id.login_username_txt).setText(USER);
        login.<TextView>findViewById(R.id.login_password_txt).setText(PASSWORD);
        login.findViewById(R.id.login_signin_button).performClick();
        nextActivity(login);

        String token = prefs(context).getString("AuthToken", null);
        assertEquals(32, token.length());
        // prefs returns the plain password, while no raw value contains the token or the password,
        // so the file holds them only in transformed form.
        assertEquals(PASSWORD, prefs(context).getString("Password", null));
        assertTrue(raw.contains("AuthToken") && raw.contains("Password"));
        for (Object value : raw.getAll().values()) {
            assertFalse(value.toString().contains(token) || value.toString().contains(PASSWORD));
        }
        // A plain token written under the raw key is not accepted as a stored value, and prefs
        // gives the default instead.
        raw.edit().putString("AuthToken", token).commit();
        assertEquals("none", prefs(context).getString("AuthToken", "none"));
    }

    /** Expires the tokens, takes the step and waits for its tasks: no task gave up, and a new token is stored. */
    private static <T> T expired(Callable<T> step) {
        String old = prefs(RuntimeEnvironment.getApplication()).getString("AuthToken", null);
        StubServer.expireTokens();
        T result;
        try {
            result = step.call();
        } catch (Exception e) {
            // Checked exceptions from the step become a test failure that carries the cause.
            throw new AssertionError(e);
        }
        finishTasks();
        assertNotEquals(old, prefs(RuntimeEnvironment.getApplication()).getString("AuthToken", null));
        assertFalse(ShadowToast.showedToast(INVALID_TOKEN));
        return result;
    }

    /** Home as LoginActivity opens it. */
    private static Void drawer(BasicActivity home, int item) {
        openDrawerItem(home, item);
        // Returns a Void null, so opening a drawer item fits the Callable that expired takes.
        return null;
    }
}
