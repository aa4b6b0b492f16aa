/*
 * Fetches the current internet-plan setting from the server off the main thread and reports
 * failures back on it. doInBackground posts a request carrying the auth token and parses the reply
 * into an InternetProfileItem. When the server answers KO with ERR003, it logs in again with the
 * username and password kept in ObscuredSharedPref, stores the new token under "AuthToken" and
 * repeats the request once. If no stored login exists the task cancels itself, so onCancelled runs
 * instead of onPostExecute; otherwise onPostExecute shows a toast for each error code or logs the
 * item.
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
import com.torrivia.controller.network.InternetActualProfileRequest;
import com.torrivia.controller.network.LoginServerRequest;
import com.torrivia.model.network.InternetProfileItem;
import com.torrivia.model.network.LoginJSONResponse;
import com.torrivia.ui.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task to call service for the actual 'internet' setting
 */
public class InternetPlanActualConfigTask extends AsyncTask<String, Void, InternetProfileItem> {

    private static final String TAG = InternetPlanActualConfigTask.class.getSimpleName();
    private Context context;

    public InternetPlanActualConfigTask(Context context){
        this.context = context;
    }
    @Override
    protected InternetProfileItem doInBackground(String... params) {

        // Callers must pass the auth token as the first argument to execute; calling with no
        // arguments makes this index throw.
        String authToken = params[0];
        InternetProfileItem internetProfileItem = null;
        InternetActualProfileRequest internetActualProfileRequest = new InternetActualProfileRequest(authToken);
        internetActualProfileRequest.setMethod("POST");
        internetActualProfileRequest.setRequestBody();

        /*call request*/
        try {
            JSONObject jsonObject = internetActualProfileRequest.startRequest();
            // A null reply skips both parsing and the retry, so the task ends normally with null
            // and onPostExecute shows nothing.
            if(jsonObject != null){
                /*convert JSONObject -> InternetProfileItem*/
                internetProfileItem = new InternetProfileItem(jsonObject);

                /*check result*/
                if(internetProfileItem.getResultField().equalsIgnoreCase("KO")
                        && internetProfileItem.getErrorField().equalsIgnoreCase("ERR003")){

                    /*retry*/

                    SharedPreferences originalSharedPref = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
                    ObscuredSharedPref obscuredPref = new ObscuredSharedPref(context, originalSharedPref);

                    String username = obscuredPref.getString("Username","");
                    String password = obscuredPref.getString("Password","");
                    // Re-login goes ahead when either value is non-empty, e.g. username "u" with
                    // an empty password; the single | evaluates both sides but yields what ||
                    // would. Only when both are empty does it throw instead.
                    if(!"".equalsIgnoreCase(username) | !"".equalsIgnoreCase(password)){
                        LoginServerRequest loginServerRequest = new LoginServerRequest(username, password);
                        loginServerRequest.setMethod("POST");
                        loginServerRequest.setRequestBody();
                        JSONObject jsonResponseLogin = loginServerRequest.startRequest();

                        LoginJSONResponse loginJSONResponse = new LoginJSONResponse(jsonResponseLogin);
                        try {
                            // Only a case-insensitive "OK" leads to the retry. Any other result,
                            // or a missing "result" key whose JSONException is caught below, keeps
                            // the first KO/ERR003 item, which onPostExecute then answers by
                            // opening LoginActivity.
                            if (jsonResponseLogin.getString("result").equalsIgnoreCase("OK")) {
                                obscuredPref.edit().putString("AuthToken", loginJSONResponse.getDataObject().getToken()).commit();
                                InternetActualProfileRequest retryInternetActualProfileRequest  = new InternetActualProfileRequest(loginJSONResponse.getDataObject().getToken());
                                retryInternetActualProfileRequest.setMethod("POST");
                                retryInternetActualProfileRequest.setRequestBody();

                                // There is a single retry: this reply replaces the first item and
                                // is not checked for ERR003 again.
                                jsonObject = retryInternetActualProfileRequest.startRequest();
                                internetProfileItem = new InternetProfileItem(jsonObject);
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
            Log.e(TAG, context.getString(R.string.task_configure_internet_plan_error_task) + e.toString());
            internetProfileItem = null;
            // Once cancelled, AsyncTask delivers the null result to onCancelled instead of
            // onPostExecute, which shows the generic cancel toast.
            cancel(true);
            e.printStackTrace();
        }
        return internetProfileItem;
    }

    @Override
    protected void onPostExecute(InternetProfileItem internetProfileItem) {
        super.onPostExecute(internetProfileItem);
        /*no response received*/
        if (internetProfileItem == null) {
            return;
        }
        if( "KO".equalsIgnoreCase(internetProfileItem.getResultField())){
            switch (internetProfileItem.getErrorField()){
                // Reached when re-login was skipped or failed, or when the retried request was
                // rejected with ERR003 as well.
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
            Log.d(TAG, internetProfileItem.toString());
        }
    }

    @Override
    protected void onCancelled(InternetProfileItem internetProfileItem) {
        // The task's own cancel path always returns null, so it always ends in this toast; a
        // cancel from outside that leaves a non-null result shows nothing.
        if(internetProfileItem == null){
            Toast.makeText(context, context.getString(R.string.task_cancel_generic_error), Toast.LENGTH_LONG).show();
        }
    }
}
