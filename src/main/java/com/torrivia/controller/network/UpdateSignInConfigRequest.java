/*
 * Builds a request to the setSignin path under the configure segment, sending a token, an id and
 * three int flags as a form-style body.
 */
package com.torrivia.controller.network;

import android.net.Uri;

import com.torrivia.Utils.Constants;

public class UpdateSignInConfigRequest extends TorriViaServerRequest {

    private String token;
    private String id;
    private int socialEnabled;
    private int facebookEnabled;
    private int googleEnabled;

    public UpdateSignInConfigRequest(String token, String id, int socialEnabled, int facebookEnabled, int googleEnabled) {
        this.token = token;
        this.id = id;
        this.socialEnabled = socialEnabled;
        this.facebookEnabled = facebookEnabled;
        this.googleEnabled = googleEnabled;
    }

    @Override
    public Uri constructCorrectUri() {
        String baseServer = String.format(Constants.BASE_PARAMETRIC_URL, Constants.BASE_SERVER_NAME, "configure");
        return Uri.parse(baseServer).buildUpon().appendPath("setSignin").build();
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public void setRequestBody() {
        // Each int is written in decimal through %s, while twitterEnabled, linkedinEnabled and
        // signinMethod are fixed at 0; flags 1, 0, 1 yield
        // socialLoginEnabled=1&facebookEnabled=0&twitterEnabled=0&googleEnabled=1&linkedinEnabled=0&signinMethod=0
        // after the token and id.
        requestBodyParam = String.format("token=%s&id=%s&socialLoginEnabled=%s&facebookEnabled=%s&twitterEnabled=0&googleEnabled=%s&linkedinEnabled=0&signinMethod=0", token, id, socialEnabled, facebookEnabled, googleEnabled);
    }
}
