/*
 * Requests customer analytics for one time window in the background, using the auth token passed
 * as the first execute argument. If the server answers KO with ERR003, the stored username and
 * password are read, a fresh login is made, its token replaces "AuthToken" and the request is sent
 * once more for the same window. When no credentials are stored, a TorriViaException cancels the
 * task and onCancelled shows a generic toast. On a normal finish, onPostExecute picks a toast by
 * the error code of a KO reply and starts LoginActivity for ERR003; other replies are only logged.
 */
package com.torrivia.model.task;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.torrivia.R;
import com.torrivia.Utils.Constants;
import com.torrivia.Utils.ObscuredSharedPref;
import com.torrivia.controller.exception.TorriViaException;
import com.torrivia.controller.network.AnalyticsCustomersServerRequest;
import com.torrivia.controller.network.LoginServerRequest;
import com.torrivia.model.network.AnalyticsCustomersItem;
import com.torrivia.model.network.LoginJSONResponse;
import com.torrivia.ui.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsCustomersServerTask extends AsyncTask<String, Void, AnalyticsCustomersItem> {

    private static final String TAG = AnalyticsCustomersServerTask.class.getSimpleName();

    //************ Fields *****************
    private Context context;
    /**
     * Set in the constructor and never null afterwards; the first request and the retry both use
     * it, so the retried data covers the same window.
     */
    private Constants.AnalyticsTimeWindow timeWindow;

    public AnalyticsCustomersServerTask(Context context, @Nullable Constants.AnalyticsTimeWindow timeWindow){

        this.context = context;
        // A null window falls back to TOTAL, so callers may pass null to ask for the whole period.
        if(timeWindow==null)
            this.timeWindow = Constants.AnalyticsTimeWindow.TOTAL;
        else
            this.timeWindow = timeWindow;
    }


    @Override
    protected AnalyticsCustomersItem doInBackground(String... params) {

        //Get token from params
        String token = params[0];

        // Stays null when the server reply is null, and that null is what the task returns.
        AnalyticsCustomersItem analyticsCustomersItem = null;

        AnalyticsCustomersServerRequest analyticsCustomersServerRequest = new AnalyticsCustomersServerRequest(token,timeWindow);

        analyticsCustomersServerRequest.setMethod("POST");
        analyticsCustomersServerRequest.setRequestBody();

        try {
            JSONObject serverResponse = analyticsCustomersServerRequest.startRequest();

            if(serverResponse !=null){

                // This first item is returned unless a successful relogin replaces it below.
                analyticsCustomersItem = new AnalyticsCustomersItem(serverResponse);

                /**
                 * If token is invalid (ERR003), retrieve stored credential, login and retry Get Analytics Request. If everything is
                 * fine retrieve analytics customers data.
                 */
                if (analyticsCustomersItem.getResultField().equalsIgnoreCase("KO")
                        && analyticsCustomersItem.getErrorField().equalsIgnoreCase("ERR003")) {

                    //Retrieve credential from SharedPreference
                    SharedPreferences preferences = new ObscuredSharedPref(context,
                            (context.getSharedPreferences("SharedPreferences",
                                    Context.MODE_PRIVATE)));
                    // Each key defaults to an empty string when nothing is stored.
                    String username = preferences.getString("Username", "");
                    String password = preferences.getString("Password", "");

                    //if credentials found, try to reLogin AND overwrite stored token
                    if ("".equalsIgnoreCase(username) & "".equalsIgnoreCase(password)) {

                        // The single & evaluates both sides but acts like && here: the abort
                        // happens only when both values are empty; a single non-empty value still
                        // leads to a login attempt.
                        throw new TorriViaException(); //Cause of this exception, the task will be annulated
                    }else {

                        //retryLogin
                        LoginServerRequest loginServerRequest = new LoginServerRequest(username, password);
                        loginServerRequest.setMethod("POST");
                        loginServerRequest.setRequestBody();

                        //Get Response from server
                        JSONObject jsonObject = loginServerRequest.startRequest();

                        LoginJSONResponse loginJSONResponse = new LoginJSONResponse(jsonObject);
                        try {

                            // Checked on the raw login reply. A missing "result" makes getString
                            // throw, the JSONException is caught below and the first ERR003 item
                            // is returned, the same outcome as a login result other than OK.
                            if (jsonObject.getString("result").equalsIgnoreCase("OK")) {

                                //Store new auth token in SharedPreference (overwriting the old value)
                                preferences.edit().putString("AuthToken", loginJSONResponse.getDataObject().getToken()).commit();


                                //Retry GetAnalyticsData with new token
                                AnalyticsCustomersServerRequest retryAnalyticsCustomersServerRequest = new AnalyticsCustomersServerRequest(loginJSONResponse
                                        .getDataObject().getToken(),timeWindow);
                                // The new token was committed just above, so it is stored even if
                                // this retry then fails.
                                retryAnalyticsCustomersServerRequest.setMethod("POST");
                                retryAnalyticsCustomersServerRequest.setRequestBody();
                                serverResponse = retryAnalyticsCustomersServerRequest.startRequest();
                                // Only one retry is made; if it again returns KO with ERR003, that
                                // item goes to onPostExecute, which opens the login screen.
                                analyticsCustomersItem = new AnalyticsCustomersItem(serverResponse);

                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                }


            }
        }catch (TorriViaException e){

            Log.e(TAG,"Problem while getting analytics customers data "+e.toString());
            // The item is dropped, so onCancelled shows its message.
            analyticsCustomersItem = null;
            // cancel(true) flags the task as cancelled, so AsyncTask passes the returned value to
            // onCancelled and skips onPostExecute.
            this.cancel(true);
            e.printStackTrace();
        }


        return analyticsCustomersItem;
    }

    @Override
    protected void onPostExecute(AnalyticsCustomersItem analyticsCustomersItem) {
        super.onPostExecute(analyticsCustomersItem);

        // Runs only for a task that was not cancelled. The KO test ignores case, while the switch
        // matches error codes exactly, so any other spelling reaches the default toast.
        if("KO".equalsIgnoreCase(analyticsCustomersItem.getResultField())){

            switch (analyticsCustomersItem.getErrorField()){
                case "ERR003":
                    Toast.makeText(context,context.getString(R.string.network_error_invalid_token),Toast.LENGTH_LONG).show();
                    //Ask User to do a new Login;
                    Intent intent = new Intent(context,LoginActivity.class);
                    // The login screen is started from the context passed to the constructor.
                    context.startActivity(intent);
                    break;

                case "ERR004":
                    Toast.makeText(context,context.getString(R.string.network_error_invalid_input),Toast.LENGTH_LONG).show();
                    break;

                default:
                    Toast.makeText(context,context.getString(R.string.login_generic_error),Toast.LENGTH_LONG).show();
            }



        }else{

            // Any result other than KO is just logged, with nothing shown to the user.
            Log.d(TAG,"ServerResponse = "+analyticsCustomersItem.toString());

        }
    }

    @Override
    protected void onCancelled(AnalyticsCustomersItem analyticsCustomersItem) {
        // A non-null item comes only from a cancel by the screen after the item was built, and no
        // message is shown then.
        if(analyticsCustomersItem == null)
            Toast.makeText(context,context.getString(R.string.task_cancel_generic_error),Toast.LENGTH_LONG).show();
    }
}
