/*
 * Fetches account data in the background, using a token passed as the first execute argument, and
 * reacts to the result on the main thread. When the first reply is KO with ERR003, it reads the
 * stored credentials, logs in again, saves the new token under "AuthToken" and sends the account
 * request once more with that token. With no stored credentials, a TorriViaException cancels the
 * task and the null result reaches onCancelled, which shows a toast. Otherwise onPostExecute maps
 * a KO reply's error code to a toast, opening LoginActivity for ERR003, and only logs any other
 * result.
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
import com.torrivia.controller.network.GetAccountInfoRequest;
import com.torrivia.controller.network.LoginServerRequest;
import com.torrivia.model.network.AccountInfoData;
import com.torrivia.model.network.LoginJSONResponse;
import com.torrivia.ui.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfoRequestTask extends AsyncTask<String, Void, AccountInfoData>  {

    private static final String TAG = AccountInfoRequestTask.class.getSimpleName();
    /**
     * Used off the main thread for preferences and string lookups, and on it for toasts and
     * starting an activity, so it must stay usable for the task's whole run.
     */
    private Context context;


    public AccountInfoRequestTask(Context context){
        this.context = context;


    }

    @Override
    protected AccountInfoData doInBackground(String... params) {

        // Only the first argument is read; calling execute with no arguments throws here.
        String token = params[0];
        AccountInfoData accountInfoData = null;

        GetAccountInfoRequest accountInfoRequest = new GetAccountInfoRequest(token);
        accountInfoRequest.setRequestBody();
        accountInfoRequest.setMethod("POST");

        try {

            //Get Response from server
            JSONObject jsonresponse = accountInfoRequest.startRequest();

            //Request for account info went well
            if (jsonresponse != null) {

                // This first result is what the task returns unless a successful relogin replaces
                // it below.
                accountInfoData = new AccountInfoData(jsonresponse);
                /**
                 * If token is invalid (ERR003), retrieve stored credential, login and retry Accounf Info request. If everything is
                 * fine retrieve account info data.
                 */
                if (accountInfoData.getResultField().equalsIgnoreCase("KO")
                        && accountInfoData.getErrorField().equalsIgnoreCase("ERR003")) {

                    //Retrieve credential from SharedPreference
                    SharedPreferences preferences = new ObscuredSharedPref(context,
                            (context.getSharedPreferences("SharedPreferences",
                                    Context.MODE_PRIVATE)));
                    // Both keys default to an empty string when nothing is stored.
                    String username = preferences.getString("Username", "");
                    String password = preferences.getString("Password", "");

                    //if credentials found, try to reLogin AND overwrite stored token
                    if ("".equalsIgnoreCase(username) & "".equalsIgnoreCase(password)) {

                        // The single & evaluates both sides but gives the same answer as && here:
                        // the task aborts only when both values are empty, and one non-empty value
                        // is enough to attempt a login.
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

                            // The login reply is checked on the raw object. If "result" is
                            // missing, getString throws, the JSONException is caught below and the
                            // ERR003 data from the first request is returned, just as when the
                            // login result is not OK.
                            if (jsonObject.getString("result").equalsIgnoreCase("OK")) {

                                //Store new auth token in SharedPreference (overwriting the old value)
                                preferences.edit().putString("AuthToken", loginJSONResponse.getDataObject().getToken()).commit();


                                //Retry AccountInfoRequest with new token
                                GetAccountInfoRequest retryAccountInfoRequest = new GetAccountInfoRequest(loginJSONResponse.getDataObject().getToken());
                                // The new token is already committed at this point, so later tasks
                                // read it even if this retry fails.
                                retryAccountInfoRequest.setRequestBody();
                                retryAccountInfoRequest.setMethod("POST");

                                jsonresponse = retryAccountInfoRequest.startRequest();

                                // There is only one retry: if this reply is again KO with ERR003,
                                // it is returned as is and onPostExecute sends the user to the
                                // login screen.
                                accountInfoData = new AccountInfoData(jsonresponse);

                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                }
            }
        }catch (TorriViaException e){
            Log.e(TAG,context.getString(R.string.task_home_counter_network_error)+e.toString());
            // The data is dropped, so onCancelled shows its message.
            accountInfoData = null;
            // cancel(true) marks this task cancelled, so AsyncTask hands the returned value to
            // onCancelled instead of onPostExecute.
            this.cancel(true);
            e.printStackTrace();
        }
        return accountInfoData;
    }

    @Override
    protected void onPostExecute(AccountInfoData accountInfoData) {
        super.onPostExecute(accountInfoData);

        // Runs only when the task was not cancelled. The KO check ignores letter case, but the
        // switch compares error codes exactly, so "err003" falls to the default message.
        if("KO".equalsIgnoreCase(accountInfoData.getResultField())){

            switch (accountInfoData.getErrorField()){
                case "ERR003":
                    Toast.makeText(context,context.getString(R.string.network_error_invalid_token),Toast.LENGTH_LONG).show();
                    //Ask User to do a new Login;
                    Intent intent = new Intent(context,LoginActivity.class);
                    // Starts the login screen from the context given to the constructor.
                    context.startActivity(intent);
                    break;

                case "ERR004":
                    Toast.makeText(context,context.getString(R.string.network_error_invalid_input),Toast.LENGTH_LONG).show();
                    break;

                default:
                    Toast.makeText(context,context.getString(R.string.login_generic_error),Toast.LENGTH_LONG).show();
            }



        }else{

            // Any result other than KO, OK included, is only logged and nothing is shown to the
            // user.
            Log.d(TAG,accountInfoData.toString());

        }
    }

    @Override
    protected void onCancelled(AccountInfoData accountInfoData) {
        // The task cancels itself with a null result, so the message is shown then.
        if(accountInfoData == null)
            Toast.makeText(context,context.getString(R.string.task_cancel_generic_error),Toast.LENGTH_LONG).show();
    }
}
