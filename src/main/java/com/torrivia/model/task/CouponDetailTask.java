/*
 * Fetches the detail of one coupon on a background thread and reports server errors on the main
 * thread. doInBackground posts a CouponDetailServerRequest with a token and a coupon id, then
 * wraps the JSON reply. If the reply is KO with ERR003 and a username or password is stored, it
 * logs in again, saves the new AuthToken and repeats the request once. A TorriViaException from
 * any request cancels the task with a null result, so completion goes to onCancelled instead of
 * onPostExecute. onPostExecute turns a KO result into a toast, and for ERR003 it also opens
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
import com.torrivia.controller.network.CouponDetailServerRequest;
import com.torrivia.controller.network.LoginServerRequest;
import com.torrivia.model.network.CouponDetailGraphData;
import com.torrivia.model.network.LoginJSONResponse;
import com.torrivia.ui.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trigger the call and manages the result of it to obtain coupon Detail.
 */
public class CouponDetailTask extends AsyncTask<String, Void, CouponDetailGraphData> {
    private static final String TAG = CouponDetailTask.class.getSimpleName();
    /**
     * Used off the main thread to read preferences and on the main thread for toasts and for
     * starting LoginActivity; the task holds it for its whole run.
     */
    private Context context;

    public CouponDetailTask(Context context) {
        this.context = context;
    }

    @Override
    protected CouponDetailGraphData doInBackground(String... params) {
        // params must hold at least two values: index 0 is the auth token and index 1 the coupon
        // id, which is passed to the request as a string; fewer values throw
        // ArrayIndexOutOfBoundsException.
        String token = params[0];
        String id = params[1];
        JSONObject jsonresponse;
        // Stays null when startRequest returns no JSON, and is then returned as null.
        CouponDetailGraphData couponDetailGraphData = null;
        CouponDetailServerRequest couponDetailGraphDataRequest = new CouponDetailServerRequest(token, id);
        couponDetailGraphDataRequest.setRequestBody();
        couponDetailGraphDataRequest.setMethod("POST");

        try {
            jsonresponse = couponDetailGraphDataRequest.startRequest();
            if (null != jsonresponse) {
                couponDetailGraphData = new CouponDetailGraphData(jsonresponse);
                //New Login required
                if (couponDetailGraphData.getResultField().equalsIgnoreCase("KO") && couponDetailGraphData.getErrorField().equalsIgnoreCase("ERR003")) {
                    boolean hasCredentials = false;
                    // Credentials are read through ObscuredSharedPref from the private file named
                    // "SharedPreferences", the same store the new AuthToken is written to below.
                    SharedPreferences pref = new ObscuredSharedPref(context, context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE));
                    String username = pref.getString("Username", "");
                    String password = pref.getString("Password", "");
                    // The non-short-circuit OR makes this true when either value is non-empty; for
                    // example, username "a" with an empty password still leads to a login attempt.
                    hasCredentials = !"".equalsIgnoreCase(username) | hasCredentials;
                    hasCredentials = !"".equalsIgnoreCase(password) | hasCredentials;
                    // With neither value stored, the ERR003 result is returned unchanged, and
                    // onPostExecute then shows the token toast and opens LoginActivity.
                    if (hasCredentials) {
                        LoginServerRequest loginServerRequest = new LoginServerRequest(username, password);
                        loginServerRequest.setMethod("POST");
                        loginServerRequest.setRequestBody();
                        // A TorriViaException here or in the retry jumps to the outer catch, which
                        // cancels the task.
                        JSONObject jsonResponseLogin = loginServerRequest.startRequest();
                        LoginJSONResponse loginJSONResponse = new LoginJSONResponse(jsonResponseLogin);
                        try {
                            // getString throws JSONException when the login reply has no "result"
                            // key. Any result other than OK, in any letter case, keeps the
                            // original ERR003 result.
                            if (jsonResponseLogin.getString("result").equalsIgnoreCase("OK")) {
                                // commit writes synchronously, which this background thread can
                                // afford, so the stored token is updated before the retry starts.
                                pref.edit().putString("AuthToken", loginJSONResponse.getDataObject().getToken()).commit();
                                // The retry runs only once, and its reply replaces the ERR003
                                // result whatever it holds, so a second ERR003 reaches
                                // onPostExecute.
                                CouponDetailServerRequest couponDetailServerRequest = new CouponDetailServerRequest(loginJSONResponse.getDataObject().getToken(), id);
                                couponDetailServerRequest.setRequestBody();
                                couponDetailServerRequest.setMethod("POST");
                                jsonresponse = couponDetailServerRequest.startRequest();
                                couponDetailGraphData = new CouponDetailGraphData(jsonresponse);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        } catch (TorriViaException e) {
            Log.e(TAG, "Problem in Task while getting customers returning Users graph data " + e.toString());
            couponDetailGraphData = null;
            // Because cancel is called inside doInBackground, AsyncTask calls onCancelled with
            // this null result instead of onPostExecute once the method returns.
            cancel(true);
            e.printStackTrace();
        }
        return couponDetailGraphData;
    }

    @Override
    protected void onPostExecute(CouponDetailGraphData couponDetailGraphData) {
        super.onPostExecute(couponDetailGraphData);

        // The KO check ignores case but the switch below does not. For example, a reply of "ko"
        // with "err003" passes this check and still falls to the default toast.
        if ("KO".equalsIgnoreCase(couponDetailGraphData.getResultField())) {
            switch (couponDetailGraphData.getErrorField()) {
                // The token was still rejected after any re-login attempt, so the user is told and
                // sent to LoginActivity for a fresh login.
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
                // Any other error code, including one that is neither ERR003 nor ERR004, shows the
                // generic login error.
                default: {
                    Toast.makeText(context, context.getString(R.string.login_generic_error), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onCancelled(CouponDetailGraphData couponDetailGraphData) {
        // Only a null result shows the cancel toast; a task cancelled from outside that still
        // returns a non-null result shows nothing.
        if (couponDetailGraphData == null) {
            Toast.makeText(context, context.getString(R.string.task_cancel_generic_error), Toast.LENGTH_LONG).show();
        }
    }
}
