/*
 * Requests every coupon from getData under the coupon section, sending only the session token. The
 * caller sets the method and body before startRequest.
 */
package com.torrivia.controller.network;

import android.net.Uri;

import com.torrivia.Utils.Constants;

public class CouponListServerRequest extends TorriViaServerRequest {

    private String token;

    public CouponListServerRequest(String token) {
        this.token = token;
    }

    @Override
    public Uri constructCorrectUri() {
        String baseServer = String.format(Constants.BASE_PARAMETRIC_URL, Constants.BASE_SERVER_NAME, Constants.API_SPECIFIC_CALL_COUPON);
        return Uri.parse(baseServer).buildUpon().appendPath(Constants.COUPON_GET_ALL_DATA).build();
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public void setRequestBody() {
        requestBodyParam = String.format("token=%s", token);
    }
}
