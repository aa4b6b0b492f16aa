/*
 * Retrieves the current splash setting from the server in the background and reports errors on the
 * main thread. doInBackground sends a POST authorised by the given token and parses the reply into
 * a SplashSetupResponseItem. A KO result with ERR003 makes it log in again using the username and
 * password from ObscuredSharedPref, save the new token as "AuthToken" and send the same request
 * once more. A missing stored login cancels the task so onCancelled toasts; otherwise
 * onPostExecute maps ERR003, ERR004 and any other error code to toasts, with ERR003 also opening
 * LoginActivity.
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
import com.torrivia.controller.network.LoginServerRequest;
import com.torrivia.controller.network.SplashConfigActualSettingRequest;
import com.torrivia.model.network.LoginJSONResponse;
import com.torrivia.model.network.SplashSetupResponseItem;
import com.torrivia.ui.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task to call service for the actual 'splash' setting
 */
public class SplashActualConfigTask extends AsyncTask<String, Void, SplashSetupResponseItem>{

    private static final String TAG = SplashActualConfigTask.class.getSimpleName();
    private Context context;

    public SplashActualConfigTask(Context context){
        this.context = context;
    }
    @Override
    protected SplashSetupResponseItem doInBackground(String... params) {

        // The auth token must be the first execute argument; it is read without any length check.
        String authToken = params[0];
        // Null here ends up meaning either that no reply arrived or that the run cancelled itself.
        SplashSetupResponseItem splashSetupResponseItem = null;
        SplashConfigActualSettingRequest splashConfigActualSettingRequest = new SplashConfigActualSettingRequest(authToken);
        splashConfigActualSettingRequest.setRequestBody();
        splashConfigActualSettingRequest.setMethod("POST");

        /*call request*/
        try {
            JSONObject jsonObject = splashConfigActualSettingRequest.startRequest();
            if(jsonObject != null){
                /*convert JSONObject -> SplashSetupResponseItem*/
                splashSetupResponseItem = new SplashSetupResponseItem(jsonObject);

                /*check result*/
                if(splashSetupResponseItem.getResultField().equalsIgnoreCase("KO")
                        && splashSetupResponseItem.getErrorField().equalsIgnoreCase("ERR003")){

                    /*retry*/
                    SharedPreferences originalSharedPref = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
                    // Reads credentials from, and writes the new token to, the private preference
                    // file "SharedPreferences" through this wrapper, so both share one store.
                    ObscuredSharedPref obscuredPref = new ObscuredSharedPref(context, originalSharedPref);

                    String username = obscuredPref.getString("Username","");
                    String password = obscuredPref.getString("Password","");
                    // A retry needs at least one of username or password to be non-empty: "" and
                    // "" throws, while "u" and "" logs in.
                    if(!"".equalsIgnoreCase(username) | !"".equalsIgnoreCase(password)){
                        LoginServerRequest loginServerRequest = new LoginServerRequest(username, password);
                        loginServerRequest.setMethod("POST");
                        loginServerRequest.setRequestBody();
                        JSONObject jsonResponseLogin = loginServerRequest.startRequest();

                        LoginJSONResponse loginJSONResponse = new LoginJSONResponse(jsonResponseLogin);
                        try {
                            // If the login result is not "OK", or "result" is absent and getString
                            // throws, the item stays the first KO/ERR003 reply.
                            if (jsonResponseLogin.getString("result").equalsIgnoreCase("OK")) {
                                obscuredPref.edit().putString("AuthToken", loginJSONResponse.getDataObject().getToken()).commit();
                                SplashConfigActualSettingRequest retrySplashConfigActualSettingRequest = new SplashConfigActualSettingRequest(loginJSONResponse.getDataObject().getToken());
                                retrySplashConfigActualSettingRequest.setRequestBody();
                                retrySplashConfigActualSettingRequest.setMethod("POST");

                                jsonObject = retrySplashConfigActualSettingRequest.startRequest();
                                // No further check follows, so each run makes at most one re-login
                                // and one repeated request.
                                splashSetupResponseItem = new SplashSetupResponseItem(jsonObject);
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
            // Any TorriViaException raised in the try ends here and becomes a null, cancelled
            // result.
            Log.e(TAG, context.getString(R.string.task_configure_splah_actual_config_error_task) + e.toString());
            splashSetupResponseItem = null;
            // After cancel(true), AsyncTask routes the return value to onCancelled, not
            // onPostExecute.
            cancel(true);
            e.printStackTrace();
        }
        return splashSetupResponseItem;
    }

    @Override
    protected void onPostExecute(SplashSetupResponseItem splashSetupResponseItem) {
        super.onPostExecute(splashSetupResponseItem);
        /*no response received*/
        if (splashSetupResponseItem == null) {
            // Null without cancellation means the server gave no JSON, so no message is shown.
            return;
        }
        if( "KO".equalsIgnoreCase(splashSetupResponseItem.getResultField())){
            switch (splashSetupResponseItem.getErrorField()){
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
            // Non-KO replies count as success and are only logged.
            Log.d(TAG, splashSetupResponseItem.toString());
        }
    }

    @Override
    protected void onCancelled(SplashSetupResponseItem splashSetupResponseItem) {
        // The self-cancel path always returns null, so it always reaches this toast.
        if(splashSetupResponseItem == null){
            Toast.makeText(context, context.getString(R.string.task_cancel_generic_error), Toast.LENGTH_LONG).show();
        }
    }
}
