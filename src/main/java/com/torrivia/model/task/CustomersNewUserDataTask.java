/*
 * Fetches the new-customers graph series for a session token on a background thread and reports
 * errors on the main thread. doInBackground posts a CustomersNewUsersRequest and parses the reply
 * into a LinearGraphData tagged CUSTOMERS_NEW_USERS. A KO reply with ERR003 leads to a re-login
 * with stored credentials, a saved AuthToken and one retry with the new token. Missing credentials
 * or a TorriViaException make the task cancel itself with a null result, handled by onCancelled.
 * onPostExecute toasts KO error codes, opens LoginActivity for ERR003 and logs successful data.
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
import com.torrivia.controller.network.CustomersNewUsersRequest;
import com.torrivia.controller.network.LoginServerRequest;
import com.torrivia.model.network.LinearGraphData;
import com.torrivia.model.network.LoginJSONResponse;
import com.torrivia.ui.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Triggers the server call and manages the result of it returning customers newUsers data.
 */
public class CustomersNewUserDataTask extends AsyncTask<String, Void, LinearGraphData> {
    private final static String TAG = CustomersNewUserDataTask.class.getSimpleName();
    /**
     * Used off the main thread for shared preferences and on the main thread for toasts and for
     * launching LoginActivity.
     */
    private Context context;

    public CustomersNewUserDataTask(Context context) {
        this.context = context;
    }

    @Override
    protected LinearGraphData doInBackground(String... params) {
        // Only the token at params[0] is used; an empty params array throws
        // ArrayIndexOutOfBoundsException.
        String token = params[0];
        CustomersNewUsersRequest customersNewUsersRequest;
        JSONObject newUsersGraphDataResponse;
        // Returned as null without cancelling when the server gives no JSON.
        LinearGraphData linearGraphData = null;

        customersNewUsersRequest = new CustomersNewUsersRequest(token);
        customersNewUsersRequest.setRequestBody();
        customersNewUsersRequest.setMethod("POST");

        try {
            newUsersGraphDataResponse = customersNewUsersRequest.startRequest();
            if (null != newUsersGraphDataResponse) {
                // The request type tells LinearGraphData which series it is parsing; the retry
                // passes the same type.
                linearGraphData = new LinearGraphData(newUsersGraphDataResponse, Constants.LinearGraphRequestType.CUSTOMERS_NEW_USERS);
                //New Login required
                if (linearGraphData.getResultField().equalsIgnoreCase("KO") && linearGraphData.getErrorField().equalsIgnoreCase("ERR003")) {
                    boolean hasCredentials = false;
                    // The stored credentials and the new AuthToken both live in the private
                    // "SharedPreferences" file, accessed through ObscuredSharedPref.
                    SharedPreferences pref = new ObscuredSharedPref(context, context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE));
                    String username = pref.getString("Username", "");
                    String password = pref.getString("Password", "");
                    // Non-short-circuit OR: hasCredentials is true if at least one of the two stored values
                    // is non-empty.
                    hasCredentials = !"".equalsIgnoreCase(username) | hasCredentials;
                    hasCredentials = !"".equalsIgnoreCase(password) | hasCredentials;
                    // For example, a stored password with no username still leads to a login call,
                    // because one non-empty value is enough.
                    if (hasCredentials) {
                        LoginServerRequest loginServerRequest = new LoginServerRequest(username, password);
                        loginServerRequest.setMethod("POST");
                        loginServerRequest.setRequestBody();
                        // A TorriViaException from the login call skips the retry and reaches the
                        // outer catch, which cancels the task.
                        JSONObject jsonResponseLogin = loginServerRequest.startRequest();
                        LoginJSONResponse loginJSONResponse = new LoginJSONResponse(jsonResponseLogin);
                        try {
                            // getString throws JSONException if "result" is absent; a reply other
                            // than OK, in any case, leaves the ERR003 data as the result.
                            if (jsonResponseLogin.getString("result").equalsIgnoreCase("OK")) {
                                // Persisted before the retry, so the new token survives even if
                                // the retry throws; commit blocks on this worker thread.
                                pref.edit().putString("AuthToken", loginJSONResponse.getDataObject().getToken()).commit();
                                // One retry only: its parsed reply becomes the result even if it
                                // is KO again.
                                CustomersNewUsersRequest retryCustomersNewUsersRequest = new CustomersNewUsersRequest(loginJSONResponse.getDataObject().getToken());
                                retryCustomersNewUsersRequest.setRequestBody();
                                retryCustomersNewUsersRequest.setMethod("POST");
                                newUsersGraphDataResponse = retryCustomersNewUsersRequest.startRequest();
                                linearGraphData = new LinearGraphData(newUsersGraphDataResponse, Constants.LinearGraphRequestType.CUSTOMERS_NEW_USERS);
                            }
                        } catch (JSONException e) {
                            // Swallowed after printing, so the ERR003 data from the first request
                            // is returned and onPostExecute sends the user to LoginActivity.
                            e.printStackTrace();
                        }
                    } else {
                        // With no stored credentials the task is cancelled; linearGraphData is
                        // dropped, so onCancelled shows its message.
                        throw new TorriViaException();
                    }
                }
            }

        } catch (TorriViaException e) {
            Log.e(TAG, "Problem in Task while getting customers returning Users graph data " + e.toString());
            linearGraphData = null;
            // cancel inside doInBackground makes AsyncTask call onCancelled with this null result
            // in place of onPostExecute.
            cancel(true);
            e.printStackTrace();
        }
        return linearGraphData;
    }

    @Override
    protected void onPostExecute(LinearGraphData linearGraphData) {
        super.onPostExecute(linearGraphData);
        // KO is matched in any letter case, but the error codes in the switch are matched exactly;
        // for example, "err004" shows the generic toast.
        if ("KO".equalsIgnoreCase(linearGraphData.getResultField())) {
            switch (linearGraphData.getErrorField()) {
                // The token is still rejected at this point, so the user is shown a toast and
                // LoginActivity is started.
                case "ERR003": {
                    Toast.makeText(context, context.getString(R.string.network_error_invalid_token), Toast.LENGTH_LONG).show();
                    Intent newLoginIntent = new Intent(context, LoginActivity.class);
                    context.startActivity(newLoginIntent);
                    break;
                }
                // The server rejected the request input.
                case "ERR004": {
                    Toast.makeText(context, context.getString(R.string.network_error_invalid_input), Toast.LENGTH_LONG).show();
                    break;
                }
                default: {
                    Toast.makeText(context, context.getString(R.string.login_generic_error), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Any non-KO result, OK or otherwise, is only logged here.
            Log.d(TAG, linearGraphData.toString());
        }
    }

    @Override
    protected void onCancelled(LinearGraphData linearGraphData) {
        // Shows the cancel toast only when no result came back, which is the case for every
        // self-cancel in doInBackground.
        if (linearGraphData == null) {
            Toast.makeText(context, context.getString(R.string.task_cancel_generic_error), Toast.LENGTH_LONG).show();
        }
    }
}
