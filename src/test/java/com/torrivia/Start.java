package com.torrivia;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.torrivia.stub.StubServer;
import com.torrivia.ui.BasicActivity;
import com.torrivia.ui.LoginActivity;
import com.torrivia.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: the stand-in server, then SplashActivity, the login screen with the
 * credentials of -Duser and -Dpassword (an account of the seed by default), and Home.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends AppTestSupport {

    @Test
    public void start() {
        StubServer.start();
        Activity splash = show(Robolectric.buildActivity(SplashActivity.class).setup().get());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        LoginActivity login = show(Robolectric.buildActivity(LoginActivity.class, next(splash)).setup().get());
        ((TextView) login.findViewById(R.id.login_username_txt)).setText(System.getProperty("user", USER));
        ((TextView) login.findViewById(R.id.login_password_txt)).setText(System.getProperty("password", PASSWORD));
        login.findViewById(R.id.login_signin_button).performClick();
        Intent home = next(login);
        show(Robolectric.buildActivity(BasicActivity.class, home).setup().get());
    }

    private static Intent next(final Activity activity) {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static <T extends Activity> T show(T activity) {
        waitUntil(() -> true);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + texts(activity));
        return activity;
    }
}
