/*
 * Requests one coupon's chart data from getCouponViewChart under the coupon section, identified by
 * a string id sent with the token. The caller sets the method and body before startRequest.
 */
package com.torrivia.controller.network;

import android.net.Uri;

import com.torrivia.Utils.Constants;

public class CouponDetailServerRequest extends TorriViaServerRequest {

    private String token;
    private String id;

    public CouponDetailServerRequest(String token, String id) {
        this.token = token;
        this.id = id;
    }

    @Override
    public Uri constructCorrectUri() {
        String baseServer = String.format(Constants.BASE_PARAMETRIC_URL, Constants.BASE_SERVER_NAME, Constants.API_SPECIFIC_CALL_COUPON);
        return Uri.parse(baseServer).buildUpon().appendPath(Constants.COUPON_GET_DETAIL).build();
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Neither the token nor the id is URL-encoded before it goes into the form body.
     */
    @Override
    public void setRequestBody() {
        requestBodyParam = String.format("token=%s&id=%s", token, id);
    }
}
