/*
 * Fetches the data for the visits graph of returning users off the main thread and reports
 * problems on it. doInBackground sends a POST with the given auth token and parses the reply into
 * LinearGraphData built with the VISITS_RETURNING_USERS type. A KO reply with ERR003 leads to one
 * re-login using the username and password in ObscuredSharedPref, after which the fresh token is
 * saved as "AuthToken" and the request is sent again. Missing stored credentials cancel the task,
 * so onCancelled toasts; otherwise onPostExecute toasts per error code, opening LoginActivity for
 * ERR003, or logs a successful result.
 */
package com.torrivia.model.task;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.torrivia.R;
import com.torrivia.Utils.Constants;
import com.torrivia.Utils.ObscuredSharedPref;
import com.torrivia.controller.exception.TorriViaException;
import com.torrivia.controller.network.LoginServerRequest;
import com.torrivia.controller.network.VisitsReturningUsersRequest;
import com.torrivia.model.network.LinearGraphData;
import com.torrivia.model.network.LoginJSONResponse;
import com.torrivia.ui.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitsReturningUsersDataTask extends AsyncTask<String, Void, LinearGraphData> {

    private static final String TAG = VisitsReturningUsersDataTask.class.getSimpleName();
    /**
     * Must stay valid for the whole run, since it is used for preferences and strings in the
     * background and for toasts and starting LoginActivity on the main thread.
     */
    private Context context;

    public VisitsReturningUsersDataTask(Context context){
        this.context = context;
    }

    @Override
    protected LinearGraphData doInBackground(String... params) {

        // The first execute argument is taken as the auth token; with none, this index throws.
        String authToken = params[0];
        // Left null when the server returns no JSON, which onPostExecute then ignores.
        LinearGraphData linearGraphData = null;
        VisitsReturningUsersRequest visitsReturningUsersRequest = new VisitsReturningUsersRequest(authToken);
        visitsReturningUsersRequest.setRequestBody();
        visitsReturningUsersRequest.setMethod("POST");

        /*call request*/
        try {
            JSONObject jsonObject = visitsReturningUsersRequest.startRequest();
            if(jsonObject != null){
                /*convert JSONObject -> LinearGraphData */
                linearGraphData = new LinearGraphData(jsonObject, Constants.LinearGraphRequestType.VISITS_RETURNING_USERS);

                /*check result*/
                if(linearGraphData.getResultField().equalsIgnoreCase("KO")
                        && linearGraphData.getErrorField().equalsIgnoreCase("ERR003")){

                    /*retry*/
                    SharedPreferences originalSharedPref = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
                    // Credentials and the refreshed token share the private preference file
                    // "SharedPreferences", accessed through this wrapper.
                    ObscuredSharedPref obscuredPref = new ObscuredSharedPref(context, originalSharedPref);

                    String username = obscuredPref.getString("Username","");
                    String password = obscuredPref.getString("Password","");
                    // Example: password "p" with an empty username passes; only both empty counts
                    // as no stored login.
                    if(!"".equalsIgnoreCase(username) | !"".equalsIgnoreCase(password)){
                        LoginServerRequest loginServerRequest = new LoginServerRequest(username, password);
                        loginServerRequest.setMethod("POST");
                        loginServerRequest.setRequestBody();
                        JSONObject jsonResponseLogin = loginServerRequest.startRequest();

                        LoginJSONResponse loginJSONResponse = new LoginJSONResponse(jsonResponseLogin);
                        try {
                            if (jsonResponseLogin.getString("result").equalsIgnoreCase("OK")) {
                                // commit stores the token synchronously, before the retry request
                                // and for any later task reading "AuthToken".
                                obscuredPref.edit().putString("AuthToken", loginJSONResponse.getDataObject().getToken()).commit();
                                VisitsReturningUsersRequest retryVisitsReturningUsersRequest = new VisitsReturningUsersRequest(loginJSONResponse.getDataObject().getToken());
                                retryVisitsReturningUsersRequest.setRequestBody();
                                retryVisitsReturningUsersRequest.setMethod("POST");

                                jsonObject = retryVisitsReturningUsersRequest.startRequest();
                                // The second reply replaces the first without another ERR003
                                // check, so a repeated rejection reaches onPostExecute and
                                // redirects to login.
                                linearGraphData = new LinearGraphData(jsonObject, Constants.LinearGraphRequestType.VISITS_RETURNING_USERS);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        throw new TorriViaException();
                    }
                }
            }
        } catch (TorriViaException e) {
            // Reached by the throw above or any other TorriViaException from the try; the result
            // is dropped and the task cancelled.
            Log.e(TAG, context.getString(R.string.task_returning_users_network_error) + e.toString());
            linearGraphData = null;
            // After this, AsyncTask calls onCancelled rather than onPostExecute.
            cancel(true);
            e.printStackTrace();
        }
        return linearGraphData;
    }

    @Override
    protected void onPostExecute(LinearGraphData linearGraphData) {
        super.onPostExecute(linearGraphData);
        /*no response received*/
        if (linearGraphData == null) {
            return;
        }
        if( "KO".equalsIgnoreCase(linearGraphData.getResultField())){
            // The switch compares with equals, so the codes must match exactly in case here.
            switch (linearGraphData.getErrorField()){
                case "ERR003":
                    Toast.makeText(context, context.getString(R.string.network_error_invalid_token), Toast.LENGTH_LONG).show();
                    /*redirect to Login*/
                    Intent intent = new Intent(context, LoginActivity.class);
                    context.startActivity(intent);
                    break;

                case "ERR004":
                    /*Invalid input*/
                    Toast.makeText(context, context.getString(R.string.network_error_invalid_input), Toast.LENGTH_LONG).show();
                    break;

                default:
                    /*Unknown error*/
                    Toast.makeText(context, context.getString(R.string.login_generic_error), Toast.LENGTH_LONG).show();
                    break;
            }
        }else {
            // Non-KO data counts as success and is only logged.
            Log.d(TAG, linearGraphData.toString());
        }
    }

    @Override
    protected void onCancelled(LinearGraphData linearGraphData) {
        // The self-cancel path always returns null, so it always shows this toast.
        if(linearGraphData == null){
            Toast.makeText(context, context.getString(R.string.task_cancel_generic_error), Toast.LENGTH_LONG).show();
        }
    }

}
