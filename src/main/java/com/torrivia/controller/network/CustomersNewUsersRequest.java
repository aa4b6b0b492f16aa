/*
 * Requests the new-customer graph data from graphNewUsers under the home section, sending only the
 * session token. The caller sets the method and body before startRequest.
 */
package com.torrivia.controller.network;

import android.net.Uri;

import com.torrivia.Utils.Constants;

public class CustomersNewUsersRequest extends TorriViaServerRequest {

    private String token;

    public CustomersNewUsersRequest(String token) {
        this.token = token;
    }

    @Override
    public Uri constructCorrectUri() {
        String baseServer = String.format(Constants.BASE_PARAMETRIC_URL, Constants.BASE_SERVER_NAME, Constants.API_SPECIFIC_CALL_HOME);
        return Uri.parse(baseServer).buildUpon().appendPath(Constants.GRAPH_CUSTOMERS_NEW_USERS).build();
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
