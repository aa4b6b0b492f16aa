/*
 * Fetches one coupon by its numeric id from getCouponId under the coupon section. The id is sent
 * with the token as a form field, and the method and body are set before startRequest.
 */
package com.torrivia.controller.network;

import android.net.Uri;

import com.torrivia.Utils.Constants;

public class CouponItemServerRequest extends TorriViaServerRequest {

    private String token;
    private int id;

    public CouponItemServerRequest(String token, int id) {
        this.token = token;
        this.id = id;
    }

    @Override
    public Uri constructCorrectUri() {
        String baseServer = String.format(Constants.BASE_PARAMETRIC_URL, Constants.BASE_SERVER_NAME, Constants.API_SPECIFIC_CALL_COUPON);
        return Uri.parse(baseServer).buildUpon().appendPath(Constants.COUPON_GET_ITEM).build();
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * The int id is formatted as decimal text, so 42 gives token=abc&id=42.
     */
    @Override
    public void setRequestBody() {
        requestBodyParam = String.format("token=%s&id=%s", token, id);
    }
}
