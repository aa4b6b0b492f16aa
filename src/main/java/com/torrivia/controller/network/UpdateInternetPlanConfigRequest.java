/*
 * Builds a request to the setInternet path under the configure segment that sends a session token
 * and an id as a form-style body.
 */
package com.torrivia.controller.network;

import android.net.Uri;

import com.torrivia.Utils.Constants;

public class UpdateInternetPlanConfigRequest extends TorriViaServerRequest {

    private String token;
    private String id;

    public UpdateInternetPlanConfigRequest(String token, String id) {
        this.token = token;
        this.id = id;
    }

    @Override
    public Uri constructCorrectUri() {
        String baseServer = String.format(Constants.BASE_PARAMETRIC_URL, Constants.BASE_SERVER_NAME, "configure");
        return Uri.parse(baseServer).buildUpon().appendPath("setInternet").build();
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public void setRequestBody() {
        // Both values go in unchanged, so token "abc" and id "7" give token=abc&internetId=7; a
        // null id is formatted as the text null.
        requestBodyParam = String.format("token=%s&internetId=%s", token, id);
    }
}
