/*
 * Builds a server request for the internet path under the configure segment, carrying only the
 * session token. setMethod stores the caller's method string and setRequestBody writes the
 * token=<value> body from the token given at construction.
 */
package com.torrivia.controller.network;

import android.net.Uri;

import com.torrivia.Utils.Constants;

public class InternetActualProfileRequest extends TorriViaServerRequest {

    private String token;

    public InternetActualProfileRequest(String token) {
        this.token = token;
    }

    @Override
    public Uri constructCorrectUri() {
        String baseServer = String.format(Constants.BASE_PARAMETRIC_URL, Constants.BASE_SERVER_NAME, "configure");
        return Uri.parse(baseServer).buildUpon().appendPath("internet").build();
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
