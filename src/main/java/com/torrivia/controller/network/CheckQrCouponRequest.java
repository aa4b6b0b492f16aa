/*
 * Checks a scanned coupon against the couponCheck endpoint of the coupon section, sending the
 * token and the coupon id as form fields. setMethod and setRequestBody must run before
 * startRequest.
 */
package com.torrivia.controller.network;

import android.net.Uri;

import com.torrivia.Utils.Constants;

public class CheckQrCouponRequest extends TorriViaServerRequest {

    private String token;
    private String couponId;

    public CheckQrCouponRequest(String token, String couponId) {
        this.token = token;
        this.couponId = couponId;
    }

    @Override
    public Uri constructCorrectUri() {
        String baseServer = String.format(Constants.BASE_PARAMETRIC_URL, Constants.BASE_SERVER_NAME, Constants.API_SPECIFIC_CALL_COUPON);
        return Uri.parse(baseServer).buildUpon().appendPath(Constants.COUPON_CHECK_QR).build();
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public void setRequestBody() {
        // The token is inserted as it is; the scanned coupon id is URL-encoded.
        requestBodyParam = String.format("token=%s&coupon=%s", token,Uri.encode(couponId));
    }
}
