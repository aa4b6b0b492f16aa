/*
 * Loads the current sign-in setting from the server on a worker thread and turns the outcome into
 * user feedback on the main thread. The token passed to execute authorises a POST whose JSON reply
 * becomes a SignUpConfigureItem. A KO reply with ERR003 triggers one re-login from the credentials
 * stored in ObscuredSharedPref, saves the fresh token as "AuthToken" and resends the request with
 * it. Without stored credentials the task cancels itself and onCancelled shows a toast; otherwise
 * onPostExecute toasts per error code, opens LoginActivity for ERR003, or logs a successful item.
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
import com.torrivia.controller.network.SignInActualSettingRequest;
import com.torrivia.model.network.LoginJSONResponse;
import com.torrivia.model.network.SignUpConfigureItem;
import com.torrivia.ui.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task to call service for the actual 'signin' setting
 */
public class SigninActualConfigTask extends AsyncTask<String, Void, SignUpConfigureItem> {

    private static final String TAG = SigninActualConfigTask.class.getSimpleName();
    /**
     * Used on the worker thread for preferences and string resources, and on the main thread for
     * toasts and starting LoginActivity, so it must stay valid for the whole run.
     */
    private Context context;

    public SigninActualConfigTask(Context context){
        this.context = context;
    }
    @Override
    protected SignUpConfigureItem doInBackground(String... params) {

        String authToken = params[0];
        SignUpConfigureItem signUpConfigureItem = null;
        SignInActualSettingRequest signInActualSettingRequest = new SignInActualSettingRequest(authToken);
        signInActualSettingRequest.setMethod("POST");
        signInActualSettingRequest.setRequestBody();

        /*call request*/
        try {
            // startRequest may return null; then nothing is parsed and the task returns null,
            // which onPostExecute ignores silently.
            JSONObject jsonObject = signInActualSettingRequest.startRequest();
            if(jsonObject != null){
                /*convert JSONObject -> SignUpConfigureItem*/
                signUpConfigureItem = new SignUpConfigureItem(jsonObject);

                /*check result*/
                if(signUpConfigureItem.getResultField().equalsIgnoreCase("KO")
                        && signUpConfigureItem.getErrorField().equalsIgnoreCase("ERR003")){

                    /*retry*/

                    SharedPreferences originalSharedPref = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
                    // Both the stored login and the refreshed token go through this wrapper over
                    // the private preference file named "SharedPreferences".
                    ObscuredSharedPref obscuredPref = new ObscuredSharedPref(context, originalSharedPref);

                    String username = obscuredPref.getString("Username","");
                    String password = obscuredPref.getString("Password","");
                    // Example: username "u" with password "" passes, since only both being empty
                    // counts as no login; both sides of | are always evaluated.
                    if(!"".equalsIgnoreCase(username) | !"".equalsIgnoreCase(password)){
                        LoginServerRequest loginServerRequest = new LoginServerRequest(username, password);
                        loginServerRequest.setMethod("POST");
                        loginServerRequest.setRequestBody();
                        JSONObject jsonResponseLogin = loginServerRequest.startRequest();

                        LoginJSONResponse loginJSONResponse = new LoginJSONResponse(jsonResponseLogin);
                        try {
                            if (jsonResponseLogin.getString("result").equalsIgnoreCase("OK")) {
                                // commit writes synchronously, so "AuthToken" already holds the
                                // new token when the retry is sent and when later tasks read it.
                                obscuredPref.edit().putString("AuthToken", loginJSONResponse.getDataObject().getToken()).commit();
                                SignInActualSettingRequest retrySignInActualSettingRequest = new SignInActualSettingRequest(loginJSONResponse.getDataObject().getToken());
                                retrySignInActualSettingRequest.setMethod("POST");
                                retrySignInActualSettingRequest.setRequestBody();

                                jsonObject = retrySignInActualSettingRequest.startRequest();
                                // The retried reply replaces the first item without being checked,
                                // so a second ERR003 reaches onPostExecute and sends the user to
                                // login.
                                signUpConfigureItem = new SignUpConfigureItem(jsonObject);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        // Caught below, which nulls the result and cancels the task.
                        throw new TorriViaException();
                    }
                }
            }
        } catch (TorriViaException e) {
            Log.e(TAG, context.getString(R.string.task_configure_signin_actual_config_error_task) + e.toString());
            signUpConfigureItem = null;
            cancel(true);
            e.printStackTrace();
        }
        return signUpConfigureItem;
    }

    @Override
    protected void onPostExecute(SignUpConfigureItem signUpConfigureItem) {
        super.onPostExecute(signUpConfigureItem);
        /*no response received*/
        if (signUpConfigureItem == null) {
            return;
        }
        if( "KO".equalsIgnoreCase(signUpConfigureItem.getResultField())){
            // A String switch matches with equals, so codes here are case-sensitive, unlike the
            // equalsIgnoreCase tests in doInBackground.
            switch (signUpConfigureItem.getErrorField()){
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
            // Any result other than KO is treated as success and only logged; the item goes
            // nowhere else.
            Log.d(TAG, signUpConfigureItem.toString());
        }
    }

    @Override
    protected void onCancelled(SignUpConfigureItem signUpConfigureItem) {
        if(signUpConfigureItem == null){
            Toast.makeText(context, context.getString(R.string.task_cancel_generic_error), Toast.LENGTH_LONG).show();
        }
    }
}
