/*
 * Builds a request for the graphVisitsNewUsers path under the home segment, sending only the token
 * as token=<value>. The method is whatever the caller gives setMethod, and the URI is rebuilt on
 * each constructCorrectUri call.
 */
package com.torrivia.controller.network;

import android.net.Uri;

import com.torrivia.Utils.Constants;

public class VisitsNewUsersRequest extends TorriViaServerRequest{

    private String token;

    public VisitsNewUsersRequest(String token) {
        this.token = token;
    }

    @Override
    public Uri constructCorrectUri() {
        String baseServer = String.format(Constants.BASE_PARAMETRIC_URL, Constants.BASE_SERVER_NAME, "home");
        return Uri.parse(baseServer).buildUpon().appendPath("graphVisitsNewUsers").build();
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
