package com.torrivia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torrivia.Utils.ObscuredSharedPref;
import com.torrivia.controller.network.LoginServerRequest;
import com.torrivia.model.network.LoginJSONResponse;
import com.torrivia.stub.StubServer;
import com.torrivia.ui.BasicActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests and the start: the stand-in server, waiting for the app's tasks, a
 * stored login as LoginActivity leaves it, and the texts a screen shows.
 */
public abstract class AppTestSupport {
    public static final String USER = "demo", PASSWORD = "demo123";

    /** A test that took the stand-in down leaves it up for the next. */
    @After
    public void serverUp() {
        StubServer.setDown(false);
    }

    /** Idles the main looper until the condition holds, while the tasks' threads reach the stand-in. */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(getMainLooper()).idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Idles until every AsyncTask queued so far has run and delivered its result. */
    public static void finishTasks() {
        waitUntil(() -> true);
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitUntil(() -> done.getCount() == 0);
        waitUntil(() -> true);
    }

    /** Waits until the latest toast shows the text. */
    public static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The text of the TextView with the id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for the activity to start another one and returns its intent. */
    public static Intent nextActivity(Activity activity) {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Logs in at the stand-in, in its seed state, and stores token and credentials as LoginActivity does. */
    public static void signIn(Context context, String user, String password) throws Exception {
        StubServer.reset();
        LoginJSONResponse response = login(user, password);
        prefs(context).edit().putString("AuthToken", response.getDataObject().getToken())
                .putString("Username", user).putString("Password", password)
                .putString("businessName", response.getDataObject().getBusinessName())
                .putString("firstName", response.getDataObject().getFirstName())
                .putString("lastName", response.getDataObject().getLastName())
                .putString("accountId", response.getDataObject().getAccountId()).apply();
    }

    /** The stand-in's answer to a login, as LoginActivity sends it. */
    public static LoginJSONResponse login(String user, String password) throws Exception {
        LoginServerRequest request = new LoginServerRequest(user, password);
        request.setMethod("POST");
        request.setRequestBody();
        return new LoginJSONResponse(request.startRequest());
    }

    /** BasicActivity with the extras that LoginActivity sends for the seed's demo account. */
    public static BasicActivity openHome() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BasicActivity.class)
                .putExtra("businessName", "Caffè Aurora").putExtra("firstName", "Marco").putExtra("lastName", "Rossi")
                .putExtra("accountId", "1001").putExtra("username", USER);
        BasicActivity home = Robolectric.buildActivity(BasicActivity.class, intent).setup().get();
        waitUntil(() -> true);
        return home;
    }

    /** Taps the navigation drawer's item at the position. */
    public static void openDrawerItem(BasicActivity home, int position) {
        ((ListView) home.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView()).performItemClick(null, position, position);
        waitUntil(() -> true);
    }

    /** The pages of the pager screen shown in the activity's container. */
    public static List<Fragment> pages(BasicActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments();
    }

    public static SharedPreferences prefs(Context context) {
        return new ObscuredSharedPref(context, context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE));
    }

    /** The texts of the shown TextViews under the activity's window, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
