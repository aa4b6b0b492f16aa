/*
 * Loads one coupon item by numeric id on a background thread and reports server errors on the main
 * thread. doInBackground parses the id, posts a CouponItemServerRequest with the token and wraps
 * the reply in a CouponItem. If the reply is KO with ERR003, it logs in again with the stored
 * credentials, stores the new AuthToken and retries once. When no credentials are stored, or when
 * any request throws TorriViaException, the result becomes null and the task cancels itself, so
 * onCancelled shows a generic toast. Otherwise onPostExecute maps KO error codes to toasts and
 * opens LoginActivity for ERR003.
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
import com.torrivia.controller.network.CouponItemServerRequest;
import com.torrivia.controller.network.LoginServerRequest;
import com.torrivia.model.network.CouponItem;
import com.torrivia.model.network.LoginJSONResponse;
import com.torrivia.ui.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trigger the call and manages the result of it to obtain Coupon Item.
 */
public class CouponItemTask extends AsyncTask<String, Void, CouponItem> {
    private static final String TAG = CouponDetailTask.class.getSimpleName();
    /**
     * Needed on both threads: for preferences inside doInBackground, and for toasts and starting
     * an activity in the result callbacks.
     */
    private Context context;

    public CouponItemTask(Context context) {
        this.context = context;
    }

    @Override
    protected CouponItem doInBackground(String... params) {
        // params[0] is the auth token and params[1] the item id; both must be present or an
        // ArrayIndexOutOfBoundsException is thrown.
        String token = params[0];
        String id = params[1];
        // The id must be a decimal integer string; otherwise NumberFormatException escapes
        // doInBackground, because only TorriViaException is caught.
        int itemId = Integer.parseInt(id);
        JSONObject jsonresponse;
        // Remains null when the server returns no JSON; that null is returned without cancelling.
        CouponItem couponItem = null;
        CouponItemServerRequest couponItemServerRequest = new CouponItemServerRequest(token, itemId);
        couponItemServerRequest.setRequestBody();
        couponItemServerRequest.setMethod("POST");

        try {
            jsonresponse = couponItemServerRequest.startRequest();
            if (null != jsonresponse) {
                // This first item is the result unless a successful re-login replaces it.
                couponItem = new CouponItem(jsonresponse);
                //New Login required
                if (couponItem.getResultField().equalsIgnoreCase("KO") && couponItem.getErrorField().equalsIgnoreCase("ERR003")) {
                    boolean hasCredentials = false;
                    SharedPreferences pref = new ObscuredSharedPref(context, context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE));
                    String username = pref.getString("Username", "");
                    String password = pref.getString("Password", "");
                    // Either a non-empty username or a non-empty password is enough to try a
                    // login; both do not have to be set.
                    hasCredentials = !"".equalsIgnoreCase(username) | hasCredentials;
                    hasCredentials = !"".equalsIgnoreCase(password) | hasCredentials;
                    if (hasCredentials) {
                        LoginServerRequest loginServerRequest = new LoginServerRequest(username, password);
                        loginServerRequest.setMethod("POST");
                        loginServerRequest.setRequestBody();
                        JSONObject jsonResponseLogin = loginServerRequest.startRequest();
                        LoginJSONResponse loginJSONResponse = new LoginJSONResponse(jsonResponseLogin);
                        try {
                            // Only an OK reply, in any letter case, leads to the retry. Any other
                            // result leaves the ERR003 item as the result, and onPostExecute then
                            // opens LoginActivity.
                            if (jsonResponseLogin.getString("result").equalsIgnoreCase("OK")) {
                                // The new token is saved before the retry, so later readers of
                                // AuthToken get it; commit blocks until the write is done.
                                pref.edit().putString("AuthToken", loginJSONResponse.getDataObject().getToken()).commit();
                                // The same parsed itemId is reused, so the retry asks for the same
                                // item with the fresh token.
                                CouponItemServerRequest serviceRequest = new CouponItemServerRequest(loginJSONResponse.getDataObject().getToken(), itemId);
                                serviceRequest.setRequestBody();
                                serviceRequest.setMethod("POST");
                                jsonresponse = serviceRequest.startRequest();
                                couponItem = new CouponItem(jsonresponse);
                            }
                        } catch (JSONException e) {
                            // A login reply without a "result" key lands here, and the ERR003 item
                            // from the first request is kept.
                            e.printStackTrace();
                        }
                    } else {
                        // Caught just below: it is logged, the ERR003 item is dropped and the task
                        // is cancelled.
                        throw new TorriViaException();
                    }
                }
            }

        } catch (TorriViaException e) {
            Log.e(TAG, "Problem in Task while getting customers returning Users graph data " + e.toString());
            couponItem = null;
            // Calling cancel here makes AsyncTask deliver the null item to onCancelled rather than
            // to onPostExecute.
            cancel(true);
            e.printStackTrace();
        }
        return couponItem;
    }

    @Override
    protected void onPostExecute(CouponItem couponItem) {
        super.onPostExecute(couponItem);

        // The KO test ignores case, but the switch matches the error code exactly; for example,
        // "Err004" gets the generic toast.
        if ("KO".equalsIgnoreCase(couponItem.getResultField())) {
            switch (couponItem.getErrorField()) {
                // Reached when the token is still rejected, for example when the login reply was
                // not OK, so the user is sent to log in by hand.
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
                // Every other code ends here with the generic login error toast.
                default: {
                    Toast.makeText(context, context.getString(R.string.login_generic_error), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onCancelled(CouponItem couponItem) {
        // The task cancels itself with a null item, such as on the missing-credentials path, so
        // the toast is shown then.
        if (couponItem == null) {
            Toast.makeText(context, context.getString(R.string.task_cancel_generic_error), Toast.LENGTH_LONG).show();
        }
    }
}
