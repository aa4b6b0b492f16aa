/*
 * Decides at launch whether to skip the login screen: it reads a stored username and password and,
 * if both exist, logs in again on a background task; otherwise it opens LoginActivity after a
 * fixed delay. LoginTask posts a JSON login request. Its result goes to onPostExecute, or to
 * onCancelled when the request threw, and each failing path falls back to LoginActivity. On
 * success the token and profile fields are written back to the same preferences file and passed as
 * extras to BasicActivity. alreadyLoggedIn fills the username and password fields that the task
 * and the save step later read.
 */
package com.torrivia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.torrivia.R;
import com.torrivia.Utils.ObscuredSharedPref;
import com.torrivia.controller.exception.TorriViaException;
import com.torrivia.controller.network.LoginServerRequest;
import com.torrivia.model.network.LoginJSONResponse;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SplashActivity extends Activity {

    private static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Delay in milliseconds before the login screen opens when no credentials are stored; 5000 ms
     * is five seconds.
     */
    private static final int TIME_TO_SHOW = 5000;

    /**
     * Only created on the no-credentials path, so it stays null while a login task runs and
     * onDestroy then has nothing to clear.
     */
    private Handler handler;
    private LoginJSONResponse firstResponse;
    /**
     * Filled by alreadyLoggedIn from preferences and reused by saveCredentialsAndStartActivity to
     * write the same values back.
     */
    private String username;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_splash);

        // alreadyLoggedIn must run first because it is what sets username and password. The task
        // gets them as a two-item list, username at index 0 and password at index 1, matching how
        // doInBackground reads them.
        if (alreadyLoggedIn()) {
            List<String> parameters = new ArrayList<>();
            parameters.add(username);
            parameters.add(password);
            new LoginTask().execute(parameters);
        } else {
            handler = new Handler();
            // The runnable holds a reference to this activity until it runs; onDestroy removes it
            // if the splash is closed in the meantime.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                }
            }, TIME_TO_SHOW);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Passing null removes every pending callback and message on this handler, including
            // the delayed jump to LoginActivity.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Returns true only when both keys are present; a stored empty string still counts, since only
     * null is checked. As a side effect it overwrites the username and password fields.
     */
    private boolean alreadyLoggedIn() {
        SharedPreferences sharedPref = new ObscuredSharedPref(this, getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE));
        username = sharedPref.getString("Username", null);
        password = sharedPref.getString("Password", null);

        return (username != null && password != null);
    }


    private void saveCredentialsAndStartActivity(LoginJSONResponse response) {
        SharedPreferences sharedPref = new ObscuredSharedPref(this, getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE));

        // Each value uses its own editor and apply call, so the writes are queued one by one
        // rather than as one batch.
        sharedPref.edit().putString("AuthToken", response.getDataObject().getToken()).apply();
        sharedPref.edit().putString("Username", username).apply();
        sharedPref.edit().putString("Password", password).apply();
        sharedPref.edit().putString("businessName", response.getDataObject().getBusinessName()).apply();
        sharedPref.edit().putString("firstName", response.getDataObject().getFirstName()).apply();
        sharedPref.edit().putString("lastName", response.getDataObject().getLastName()).apply();
        sharedPref.edit().putString("accountId", response.getDataObject().getAccountId()).apply();

        // The username extra comes from the server response, not from the stored field used for
        // the request.
        Intent basicActivityIntent = new Intent(this, BasicActivity.class);
        basicActivityIntent.putExtra("businessName", response.getDataObject().getBusinessName());
        basicActivityIntent.putExtra("firstName", response.getDataObject().getFirstName());
        basicActivityIntent.putExtra("lastName", response.getDataObject().getLastName());
        basicActivityIntent.putExtra("accountId", response.getDataObject().getAccountId());
        basicActivityIntent.putExtra("username", response.getDataObject().getUsername());
        startActivity(basicActivityIntent);
    }

    private class LoginTask extends AsyncTask<List<String>, Void, LoginJSONResponse> {

        @Override
        protected LoginJSONResponse doInBackground(List<String>... params) {
            List<String> bodyParam = params[0];
            LoginJSONResponse response = null;
            // Index 0 is the username and index 1 the password, as built in onCreate; a shorter
            // list would throw IndexOutOfBoundsException here.
            LoginServerRequest request = new LoginServerRequest(bodyParam.get(0), bodyParam.get(1));
            request.setRequestBody();
            request.setMethod("POST");
            try {
                JSONObject jsonObj = request.startRequest();
                // A null JSON object leaves response null without cancelling, so onPostExecute
                // runs and sends the user to the login screen with no toast.
                if (jsonObj != null) {
                    response = new LoginJSONResponse(jsonObj);
                }
            } catch (TorriViaException e) {
                Log.e(TAG, "Problem in Task while making the request: " + e.toString());
                // Cancelling inside doInBackground makes AsyncTask call onCancelled with the
                // returned value instead of onPostExecute; that value is null here, which is what
                // onCancelled checks for.
                cancel(true);
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onCancelled(LoginJSONResponse loginJSONResponse) {
            // Shows the generic error and opens the login screen; a non-null result arriving here
            // is ignored.
            if (loginJSONResponse == null) {
                Toast.makeText(SplashActivity.this, getString(R.string.login_generic_error), Toast.LENGTH_LONG).show();
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            }
        }

        @Override
        protected void onPostExecute(LoginJSONResponse response) {
            super.onPostExecute(response);
            // KO is matched ignoring case, so ko also fails. Any other result value, including
            // null, is treated as success.
            if (response == null || "KO".equalsIgnoreCase(response.getResultField())) {
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            } else {
                firstResponse = response;
                saveCredentialsAndStartActivity(firstResponse);
            }
        }
    }
}
