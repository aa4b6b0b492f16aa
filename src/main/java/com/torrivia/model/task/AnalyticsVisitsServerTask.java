/*
 * Loads visit analytics for a chosen time window in the background, using the auth token passed as
 * the first execute argument. A KO reply with ERR003 triggers one recovery path: read the stored
 * credentials, log in again, save the returned token as "AuthToken" and repeat the visits request
 * for the same window. If no credentials are stored, a TorriViaException cancels the task and its
 * null result makes onCancelled show a generic toast. When the task finishes normally,
 * onPostExecute turns a KO error code into a toast, sends ERR003 to LoginActivity, and only logs
 * other results.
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
import com.torrivia.controller.network.AnalyticsVisitsServerRequest;
import com.torrivia.controller.network.LoginServerRequest;
import com.torrivia.model.network.AnalyticsVisitsItem;
import com.torrivia.model.network.LoginJSONResponse;
import com.torrivia.ui.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsVisitsServerTask extends AsyncTask<String, Void, AnalyticsVisitsItem> {

    private static final String TAG = AnalyticsVisitsServerTask.class.getSimpleName();

    //************ Fields *****************
    private Context context;
    /**
     * Never null after construction, and shared by the first request and the retry so both cover
     * the same window.
     */
    private Constants.AnalyticsTimeWindow timeWindow;

    public AnalyticsVisitsServerTask(Context context, @Nullable Constants.AnalyticsTimeWindow timeWindow){

        this.context = context;
        // Passing null selects TOTAL.
        if(timeWindow==null)
            this.timeWindow = Constants.AnalyticsTimeWindow.TOTAL;
        else
            this.timeWindow = timeWindow;
    }

    @Override
    protected AnalyticsVisitsItem doInBackground(String... params) {

        //Get token from params
        String token = params[0];

        // Remains null when the server reply is null, and that null is returned.
        AnalyticsVisitsItem analyticsVisitsItem = null;

        AnalyticsVisitsServerRequest analyticsVisitsServerRequest = new AnalyticsVisitsServerRequest(token,timeWindow);

        analyticsVisitsServerRequest.setMethod("POST");
        analyticsVisitsServerRequest.setRequestBody();

        try {
            JSONObject serverResponse = analyticsVisitsServerRequest.startRequest();

            if(serverResponse!=null){


                // This first item is the result unless a successful relogin replaces it below.
                analyticsVisitsItem = new AnalyticsVisitsItem(serverResponse);

                /**
                 * If token is invalid (ERR003), retrieve stored credential, login and retry Get Analytics Request. If everything is
                 * fine retrieve analytics data.
                 */
                if (analyticsVisitsItem.getResultField().equalsIgnoreCase("KO")
                        && analyticsVisitsItem.getErrorField().equalsIgnoreCase("ERR003")) {

                    //Retrieve credential from SharedPreference
                    SharedPreferences preferences = new ObscuredSharedPref(context,
                            (context.getSharedPreferences("SharedPreferences",
                                    Context.MODE_PRIVATE)));
                    // Missing keys read as empty strings.
                    String username = preferences.getString("Username", "");
                    String password = preferences.getString("Password", "");

                    //if credentials found, try to reLogin AND overwrite stored token
                    if ("".equalsIgnoreCase(username) & "".equalsIgnoreCase(password)) {

                        // The single & evaluates both sides and behaves like && here: only two
                        // empty values abort the task, while one non-empty value still leads to a
                        // login attempt.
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

                            // The raw login reply decides. If "result" is absent, getString
                            // throws, the JSONException is caught below and the original ERR003
                            // item is returned, the same as when the login result is not OK.
                            if (jsonObject.getString("result").equalsIgnoreCase("OK")) {

                                //Store new auth token in SharedPreference (overwriting the old value)
                                preferences.edit().putString("AuthToken", loginJSONResponse.getDataObject().getToken()).commit();


                                //Retry GetAnalyticsData with new token
                                AnalyticsVisitsServerRequest retryAnalyticsVisitsServerRequest = new AnalyticsVisitsServerRequest(loginJSONResponse
                                        .getDataObject().getToken(),timeWindow);
                                // The token was committed just above, so it stays stored even if
                                // this retry fails.
                                retryAnalyticsVisitsServerRequest.setMethod("POST");
                                retryAnalyticsVisitsServerRequest.setRequestBody();
                                serverResponse = retryAnalyticsVisitsServerRequest.startRequest();
                                // No further retry follows: a second KO with ERR003 is returned as
                                // is and leads onPostExecute to the login screen.
                                analyticsVisitsItem = new AnalyticsVisitsItem(serverResponse);

                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                }


            }
        }catch (TorriViaException e){

            Log.e(TAG,"Problem while getting analytics visits data "+e.toString());
            // The item is dropped, so onCancelled shows its message.
            analyticsVisitsItem = null;
            // cancel(true) flags the task, so AsyncTask routes the returned value to onCancelled
            // rather than onPostExecute.
            this.cancel(true);
            e.printStackTrace();
        }


        return analyticsVisitsItem;
    }

    @Override
    protected void onCancelled(AnalyticsVisitsItem analyticsVisitsItem) {
        // A non-null item comes only from a cancel by the screen after the item was built, and no
        // message is shown then.
        if(analyticsVisitsItem == null)
            Toast.makeText(context,context.getString(R.string.task_cancel_generic_error),Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPostExecute(AnalyticsVisitsItem analyticsVisitsItem) {
        super.onPostExecute(analyticsVisitsItem);

        // Called only when the task was not cancelled. The KO test ignores case, but the switch
        // needs an exact error code, so another spelling shows the default toast.
        if("KO".equalsIgnoreCase(analyticsVisitsItem.getResultField())){

            switch (analyticsVisitsItem.getErrorField()){
                case "ERR003":
                    Toast.makeText(context,context.getString(R.string.network_error_invalid_token),Toast.LENGTH_LONG).show();
                    //Ask User to do a new Login;
                    Intent intent = new Intent(context,LoginActivity.class);
                    // The login screen is opened from the constructor's context.
                    context.startActivity(intent);
                    break;

                case "ERR004":
                    Toast.makeText(context,context.getString(R.string.network_error_invalid_input),Toast.LENGTH_LONG).show();
                    break;

                default:
                    Toast.makeText(context,context.getString(R.string.login_generic_error),Toast.LENGTH_LONG).show();
            }



        }else{

            // Results other than KO are logged only, with no message to the user.
            Log.d(TAG,"ServerResponse = "+analyticsVisitsItem.toString());

        }
    }
}
