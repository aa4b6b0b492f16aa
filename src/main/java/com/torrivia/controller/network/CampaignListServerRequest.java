/*
 * Requests the full campaign list from getData under the campaign section, with only the session
 * token as a form field. The caller sets the method and body before startRequest.
 */
package com.torrivia.controller.network;

import android.net.Uri;

import com.torrivia.Utils.Constants;

public class CampaignListServerRequest extends TorriViaServerRequest {

    private static final String TAG = CampaignListServerRequest.class.getSimpleName();

    private String actualToken;

    public CampaignListServerRequest(String actualToken) {
        this.actualToken = actualToken;
    }

    @Override
    public Uri constructCorrectUri() {
        String baseServer = String.format(Constants.BASE_PARAMETRIC_URL, Constants.BASE_SERVER_NAME, Constants.API_SPECIFIC_CALL_CAMPAIGN);
        return Uri.parse(baseServer).buildUpon().appendPath(Constants.CAMPAIGN_GET_ALL_DATA).build();
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * The token goes in without URL encoding, so it must not contain & or = if the server is to
     * read it as one field.
     */
    @Override
    public void setRequestBody() {
        requestBodyParam = String.format("token=%s", actualToken);
    }
}
