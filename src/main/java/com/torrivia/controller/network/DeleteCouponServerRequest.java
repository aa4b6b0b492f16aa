/*
 * Removes a coupon from a campaign by calling deleteCouponCampaign under the campaign section with
 * the token and the coupon id. setMethod and setRequestBody must be called before startRequest.
 */
package com.torrivia.controller.network;

import android.net.Uri;

import com.torrivia.Utils.Constants;

public class DeleteCouponServerRequest extends TorriViaServerRequest {
    private String token;
    private String id;

    public DeleteCouponServerRequest(String token, String id) {
        this.token = token;
        this.id = id;
    }

    @Override
    public Uri constructCorrectUri() {
        String baseServer = String.format(Constants.BASE_PARAMETRIC_URL, Constants.BASE_SERVER_NAME, Constants.API_SPECIFIC_CALL_CAMPAIGN);
        return Uri.parse(baseServer).buildUpon().appendPath(Constants.CAMPAIGN_DELETE_COUPON).build();
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Both values are inserted unencoded, for example token=abc&id=7.
     */
    @Override
    public void setRequestBody() {
        requestBodyParam = String.format("token=%s&id=%s", token,id);
    }
}
