package com.torrivia;

import android.app.Activity;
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
 * credentials of -Dlogin.user and -Dlogin.password (an account of the seed by default), and Home.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends AppTestSupport {

    @Test
    public void start() {
        StubServer.start();
        Activity splash = show(Robolectric.buildActivity(SplashActivity.class).setup().get());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        LoginActivity login = show(Robolectric.buildActivity(LoginActivity.class, nextActivity(splash)).setup().get());
        ((TextView) login.findViewById(R.id.login_username_txt)).setText(System.getProperty("login.user", USER));
        ((TextView) login.findViewById(R.id.login_password_txt)).setText(System.getProperty("login.password", PASSWORD));
        login.findViewById(R.id.login_signin_button).performClick();
        show(Robolectric.buildActivity(BasicActivity.class, nextActivity(login)).setup().get());
    }

    private static <T extends Activity> T show(T activity) {
        waitUntil(() -> true);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + texts(activity));
        return activity;
    }
}
