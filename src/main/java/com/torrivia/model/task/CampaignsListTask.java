/*
 * Downloads the campaign summary in the background, using the auth token passed as the first
 * execute argument. When the reply is KO with ERR003, it reads the stored credentials, logs in
 * again, writes the new token to "AuthToken" and repeats the campaign request once with it. With
 * no credentials stored, a TorriViaException cancels the task and onCancelled shows a generic
 * toast for the null result. After a normal run, onPostExecute shows a toast chosen by the error
 * code of a KO reply and opens LoginActivity for ERR003; any other reply is only logged.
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
import com.torrivia.controller.network.CampaignListServerRequest;
import com.torrivia.controller.network.LoginServerRequest;
import com.torrivia.model.network.CampaignSummaryItem;
import com.torrivia.model.network.LoginJSONResponse;
import com.torrivia.ui.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignsListTask extends AsyncTask<String, Void, CampaignSummaryItem> {

    private static final String TAG = CampaignsListTask.class.getSimpleName();

    //********* Fields **********
    private Context context;

    public CampaignsListTask (Context context){

        // Kept for the task's whole run: it is used in the background for preferences and strings
        // and on the main thread for toasts and starting an activity.
        this.context = context;
    }



    @Override
    protected CampaignSummaryItem doInBackground(String... params) {

        // Stays null if the server reply is null, and that null is returned.
        CampaignSummaryItem campaignSummaryItem = null;

        //get token from params
        String token = params[0];

        CampaignListServerRequest campaignListServerRequest = new CampaignListServerRequest(token);

        campaignListServerRequest.setMethod("POST");
        campaignListServerRequest.setRequestBody();

        try {
            JSONObject serverResponse = campaignListServerRequest.startRequest();

            if(serverResponse!=null){

                // Returned as the result unless a successful relogin replaces it below.
                campaignSummaryItem = new CampaignSummaryItem(serverResponse);

                /**
                 * If token is invalid (ERR003), retrieve stored credential, login and retry Campaign List Request. If everything is
                 * fine retrieve campaigns list data.
                 */
                if (campaignSummaryItem.getResultField().equalsIgnoreCase("KO")
                        && campaignSummaryItem.getErrorField().equalsIgnoreCase("ERR003")) {

                    //Retrieve credential from SharedPreference
                    SharedPreferences preferences = new ObscuredSharedPref(context,
                            (context.getSharedPreferences("SharedPreferences",
                                    Context.MODE_PRIVATE)));
                    // Both keys read as empty strings when nothing is stored.
                    String username = preferences.getString("Username", "");
                    String password = preferences.getString("Password", "");

                    //if credentials found, try to reLogin AND overwrite stored token
                    if ("".equalsIgnoreCase(username) & "".equalsIgnoreCase(password)) {

                        // The single & evaluates both sides and works like && here: the task
                        // aborts only when both values are empty, and one non-empty value still
                        // triggers a login attempt.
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

                            // Decided on the raw login reply. A missing "result" makes getString
                            // throw, the JSONException is caught below and the first ERR003 item
                            // is returned, as it is for a login result other than OK.
                            if (jsonObject.getString("result").equalsIgnoreCase("OK")) {

                                //Store new auth token in SharedPreference (overwriting the old value)
                                preferences.edit().putString("AuthToken", loginJSONResponse.getDataObject().getToken()).commit();


                                //Retry CampaignListRequest with new token
                                CampaignListServerRequest retryCampaignListServerRequest = new CampaignListServerRequest(loginJSONResponse
                                        .getDataObject().getToken());
                                // The new token was committed just above, so it stays stored even
                                // if this retry fails.
                                retryCampaignListServerRequest.setMethod("POST");
                                retryCampaignListServerRequest.setRequestBody();
                                serverResponse = retryCampaignListServerRequest.startRequest();
                                // This is the only retry; a second KO with ERR003 is returned
                                // unchanged and onPostExecute then opens the login screen.
                                campaignSummaryItem = new CampaignSummaryItem(serverResponse);

                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                }


            }
        }catch (TorriViaException e){

            Log.e(TAG,"Problem while getting campaigns list data "+e.toString());
            // The item is dropped, so onCancelled shows its message.
            campaignSummaryItem = null;
            // cancel(true) marks the task cancelled, so AsyncTask delivers the returned value to
            // onCancelled instead of onPostExecute.
            this.cancel(true);
            e.printStackTrace();
        }


        return campaignSummaryItem;
    }

    @Override
    protected void onPostExecute(CampaignSummaryItem campaignSummaryItem) {
        super.onPostExecute(campaignSummaryItem);

        // Runs only if the task was not cancelled. The KO check ignores case, while the switch
        // matches error codes exactly, so a differently cased code gets the default toast.
        if("KO".equalsIgnoreCase(campaignSummaryItem.getResultField())){

            switch (campaignSummaryItem.getErrorField()){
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

            // Any reply other than KO is only logged and nothing is shown to the user.
            Log.d(TAG,"ServerResponse = "+campaignSummaryItem.toString());

        }
    }

    @Override
    protected void onCancelled(CampaignSummaryItem campaignSummaryItem) {
        // The task cancels itself with a null item, so the message is shown then.
        if(campaignSummaryItem == null)
            Toast.makeText(context,context.getString(R.string.task_cancel_generic_error),Toast.LENGTH_LONG).show();
    }
}
