/*
 * Retrieves the coupon list for a session token on a background thread and reports the outcome on
 * the main thread. doInBackground posts a CouponListServerRequest and builds a CouponList from the
 * reply together with the context. A KO reply with ERR003 starts a re-login with stored
 * credentials, saves the new AuthToken and retries once. Missing credentials or any
 * TorriViaException make the task cancel itself with a null list, which onCancelled reports with a
 * toast. onPostExecute shows a toast for KO results and only logs a successful list.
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
import com.torrivia.controller.network.CouponListServerRequest;
import com.torrivia.controller.network.LoginServerRequest;
import com.torrivia.model.network.CouponList;
import com.torrivia.model.network.LoginJSONResponse;
import com.torrivia.ui.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Triggers the call and manages the result of it to obtain Coupon List.
 */
public class CouponListTask extends AsyncTask<String, Void, CouponList> {
    private static final String TAG = CouponListTask.class.getSimpleName();
    /**
     * Read in doInBackground for preferences and for building CouponList, and in the callbacks for
     * toasts and for starting LoginActivity.
     */
    private Context context;

    public CouponListTask(Context context) {
        this.context = context;
    }

    @Override
    protected CouponList doInBackground(String... params) {
        // Only params[0], the auth token, is read; any further values are ignored.
        String token = params[0];
        JSONObject jsonResponse;
        CouponList couponList = null;
        CouponListServerRequest couponListServerRequest = new CouponListServerRequest(token);
        couponListServerRequest.setMethod("POST");
        couponListServerRequest.setRequestBody();
        try {
            jsonResponse = couponListServerRequest.startRequest();
            if (null != jsonResponse) {
                // CouponList also takes the context; the retry below builds it the same way.
                couponList = new CouponList(context, jsonResponse);
                //New Login required
                if (couponList.getResultField().equalsIgnoreCase("KO") && couponList.getErrorField().equalsIgnoreCase("ERR003")) {
                    boolean hasCredentials = false;
                    // The credentials and the AuthToken share the private "SharedPreferences"
                    // file, read and written through ObscuredSharedPref.
                    SharedPreferences pref = new ObscuredSharedPref(context, context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE));
                    String username = pref.getString("Username", "");
                    String password = pref.getString("Password", "");
                    // The single | evaluates both sides and yields true if either the username or
                    // the password is non-empty.
                    hasCredentials = !"".equalsIgnoreCase(username) | hasCredentials;
                    hasCredentials = !"".equalsIgnoreCase(password) | hasCredentials;
                    if (hasCredentials) {
                        LoginServerRequest loginServerRequest = new LoginServerRequest(username, password);
                        loginServerRequest.setMethod("POST");
                        loginServerRequest.setRequestBody();

                        // Throws TorriViaException on a failed login call, which skips the retry
                        // and cancels the task through the outer catch.
                        JSONObject jsonResponseLogin = loginServerRequest.startRequest();
                        LoginJSONResponse loginJSONResponse = new LoginJSONResponse(jsonResponseLogin);
                        try {
                            // Any reply other than OK, in any letter case, keeps the ERR003 list
                            // as the result, and onPostExecute then routes the user to
                            // LoginActivity.
                            if (jsonResponseLogin.getString("result").equalsIgnoreCase("OK")) {
                                // Stored before the retry so the token is persisted even if the
                                // retry fails; commit writes synchronously on this worker thread.
                                pref.edit().putString("AuthToken", loginJSONResponse.getDataObject().getToken()).commit();
                                CouponListServerRequest couponServerRequest = new CouponListServerRequest(loginJSONResponse.getDataObject().getToken());
                                couponServerRequest.setMethod("POST");
                                couponServerRequest.setRequestBody();
                                jsonResponse = couponServerRequest.startRequest();
                                // Replaces the ERR003 list with whatever the single retry returns,
                                // including another KO.
                                couponList = new CouponList(context, jsonResponse);
                            }
                        } catch (JSONException e) {
                            // Reached when the login reply lacks a "result" key; the original
                            // ERR003 list is then returned.
                            e.printStackTrace();
                        }
                    }
                    else {
                        // Caught by the outer handler, so missing credentials end as a cancelled
                        // task rather than as an ERR003 result.
                        throw new TorriViaException();
                    }
                }
            }

        } catch (TorriViaException e) {
            Log.e(TAG, "Problem while getting coupon details data " + e.toString());
            // cancel(true) here routes completion to onCancelled with a null couponList.
            couponList = null;
            cancel(true);
            e.printStackTrace();
        }
        return couponList;
    }

    @Override
    protected void onPostExecute(CouponList couponList) {
        super.onPostExecute(couponList);

        // The KO test ignores case, while the switch compares error codes exactly.
        if ("KO".equalsIgnoreCase(couponList.getResultField())) {
            switch (couponList.getErrorField()) {
                // The token stayed invalid after any re-login attempt, so the user is sent to
                // LoginActivity.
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
                // Covers every code other than ERR003 and ERR004.
                default: {
                    Toast.makeText(context, context.getString(R.string.login_generic_error), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // A successful list is not passed on by this method; only the debug log sees it.
            Log.d(TAG, "ServerResponse = " + couponList.toString());
        }
    }

    @Override
    protected void onCancelled(CouponList couponList) {
        // The task cancels itself with a null list, so the toast appears then.
        if (couponList == null) {
            Toast.makeText(context, context.getString(R.string.task_cancel_generic_error), Toast.LENGTH_LONG).show();
        }
    }
}
