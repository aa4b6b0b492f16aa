package com.torrivia.controller.network;

import android.net.Uri;

import com.torrivia.Utils.Constants;

public class LoginServerRequest extends TorriViaServerRequest {

    private String usernameParam;
    private String passwordParam;

    public LoginServerRequest(String usernameParam, String passwordParam) {
        this.usernameParam = usernameParam;
        this.passwordParam = passwordParam;
    }

    @Override
    public Uri constructCorrectUri() {
        // The login endpoint is built from the "sts" segment and the "login" path.
        String baseServer = String.format(Constants.BASE_PARAMETRIC_URL, Constants.BASE_SERVER_NAME, "sts");
        return Uri.parse(baseServer).buildUpon().appendPath("login").build();
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public void setRequestBody() {
        // The username and password are URL-encoded, so '&', '=', '+' or '%' in them stay part of
        // their field. The tag value is fixed.
        requestBodyParam = String.format("username=%s&password=%s&tag=%s", Uri.encode(usernameParam), Uri.encode(passwordParam), "Fastwebopenwifi");
    }
}
