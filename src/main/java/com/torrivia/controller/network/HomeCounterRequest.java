/*
 * Builds a server request for the counters path under the home segment. The caller supplies the
 * request method through setMethod, and setRequestBody turns the stored token into a token=<value>
 * body string.
 */
package com.torrivia.controller.network;

import android.net.Uri;

import com.torrivia.Utils.Constants;

public class HomeCounterRequest extends TorriViaServerRequest{

    private String token;

    public HomeCounterRequest(String token) {
        this.token = token;
    }

    @Override
    public Uri constructCorrectUri() {
        String baseServer = String.format(Constants.BASE_PARAMETRIC_URL, Constants.BASE_SERVER_NAME, "home");
        return Uri.parse(baseServer).buildUpon().appendPath("counters").build();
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
