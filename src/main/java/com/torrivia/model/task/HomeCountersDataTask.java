/*
 * Fetches the home-screen counters for a session token on a background thread and reports problems
 * on the main thread. doInBackground posts a HomeCounterRequest and parses the reply into
 * HomeCountersData. On a KO reply with ERR003 it logs in again with stored credentials, saves the
 * new AuthToken and repeats the request once. Missing credentials or any TorriViaException leave a
 * null result and cancel the task, so onCancelled shows a toast. onPostExecute shows a toast for
 * KO codes, opens LoginActivity for ERR003 and logs other results.
 */
package com.torrivia.model.task;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.torrivia.R;
import com.torrivia.Utils.ObscuredSharedPref;
import com.torrivia.controller.exception.TorriViaException;
import com.torrivia.controller.network.HomeCounterRequest;
import com.torrivia.controller.network.LoginServerRequest;
import com.torrivia.model.network.HomeCountersData;
import com.torrivia.model.network.LoginJSONResponse;
import com.torrivia.ui.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Triggers the call and manages the result of it to obtain HomeCounter data.
 */
public class HomeCountersDataTask extends AsyncTask<String, Void, HomeCountersData> {
    private static final String TAG = HomeCountersDataTask.class.getSimpleName();
    /**
     * Read from the worker thread for preferences and a string resource, and from the main thread
     * for toasts and for starting LoginActivity.
     */
    private Context context;

    public HomeCountersDataTask(Context context) {
        this.context = context;
    }

    @Override
    protected HomeCountersData doInBackground(String... params) {
        // Only params[0], the auth token, is read.
        String token = params[0];
        HomeCounterRequest homeCounterRequest;
        JSONObject jsonresponse;
        // Returned as null without cancelling when startRequest gives no JSON.
        HomeCountersData homeCountersData = null;

        homeCounterRequest = new HomeCounterRequest(token);
        homeCounterRequest.setRequestBody();
        homeCounterRequest.setMethod("POST");

        try {
            jsonresponse = homeCounterRequest.startRequest();

            if (null != jsonresponse) {
                // The result is parsed before the KO check, so the first response is kept if
                // re-login fails.
                homeCountersData = new HomeCountersData(jsonresponse);
                //New Login required
                if (homeCountersData.getResultField().equalsIgnoreCase("KO") && homeCountersData.getErrorField().equalsIgnoreCase("ERR003")) {
                    boolean hasCredentials = false;
                    // Credentials are read, and the new token written, through ObscuredSharedPref
                    // over the private "SharedPreferences" file.
                    SharedPreferences pref = new ObscuredSharedPref(context, context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE));
                    String username = pref.getString("Username", "");
                    String password = pref.getString("Password", "");
                    // The two non-short-circuit ORs make one non-empty value enough; for example,
                    // username "u" with an empty password still attempts a login.
                    hasCredentials = !"".equalsIgnoreCase(username) | hasCredentials;
                    hasCredentials = !"".equalsIgnoreCase(password) | hasCredentials;
                    if (hasCredentials) {
                        LoginServerRequest loginServerRequest = new LoginServerRequest(username, password);
                        loginServerRequest.setMethod("POST");
                        loginServerRequest.setRequestBody();
                        // A failing login call throws TorriViaException and goes straight to the
                        // outer catch, which cancels the task.
                        JSONObject jsonResponseLogin = loginServerRequest.startRequest();
                        LoginJSONResponse loginJSONResponse = new LoginJSONResponse(jsonResponseLogin);
                        try {
                            // Only an OK reply, in any letter case, triggers the retry; otherwise
                            // the ERR003 data is returned and onPostExecute opens LoginActivity.
                            if (jsonResponseLogin.getString("result").equalsIgnoreCase("OK")) {
                                // commit writes synchronously, so the token is stored before the
                                // retry request is built.
                                pref.edit().putString("AuthToken", loginJSONResponse.getDataObject().getToken()).commit();
                                HomeCounterRequest retryHomeCounterRequest = new HomeCounterRequest(loginJSONResponse.getDataObject().getToken());
                                retryHomeCounterRequest.setRequestBody();
                                retryHomeCounterRequest.setMethod("POST");
                                // The retry runs once, and its reply replaces the earlier data
                                // even if it is KO again.
                                jsonresponse = retryHomeCounterRequest.startRequest();
                                homeCountersData = new HomeCountersData(jsonresponse);
                            }
                        } catch (JSONException e) {
                            // A login reply without a "result" key ends here, leaving the ERR003
                            // data as the result.
                            e.printStackTrace();
                        }
                    }
                    else {
                        // Turned into cancellation by the catch below, which drops the ERR003
                        // data.
                        throw new TorriViaException();
                    }
                }
            }

        } catch (TorriViaException e) {
            // The message prefix comes from a string resource, read through the context on the
            // worker thread.
            Log.e(TAG, context.getString(R.string.task_home_counter_network_error) + e.toString());
            homeCountersData = null;
            // cancel inside doInBackground means onCancelled, not onPostExecute, receives this
            // null result.
            cancel(true);
            e.printStackTrace();
        }
        return homeCountersData;
    }

    @Override
    protected void onPostExecute(HomeCountersData homeCountersData) {
        super.onPostExecute(homeCountersData);

        // The KO test ignores case but the switch compares codes exactly; for example, "err003"
        // falls to the default toast and opens no login screen.
        if ("KO".equalsIgnoreCase(homeCountersData.getResultField())) {

            switch (homeCountersData.getErrorField()) {
                // Still rejected after any re-login attempt, so the user must log in through
                // LoginActivity.
                case "ERR003": {
                    Toast.makeText(context, context.getString(R.string.network_error_invalid_token), Toast.LENGTH_LONG).show();
                    Intent newLoginIntent = new Intent(context, LoginActivity.class);
                    context.startActivity(newLoginIntent);
                    break;
                }
                case "ERR004": {
                    Toast.makeText(context, context.getString(R.string.network_error_invalid_input), Toast.LENGTH_LONG).show();
                    break;
                }
                // Every code other than ERR003 and ERR004 shows the generic login error.
                default: {
                    Toast.makeText(context, context.getString(R.string.login_generic_error), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // A non-KO result is only logged by this method.
            Log.d(TAG, homeCountersData.toString());
        }
    }

    @Override
    protected void onCancelled(HomeCountersData homeCountersData) {
        // The task cancels itself with a null result, so the generic cancel toast is shown then.
        if (homeCountersData == null) {
            Toast.makeText(context, context.getString(R.string.task_cancel_generic_error), Toast.LENGTH_LONG).show();
        }
    }
}
