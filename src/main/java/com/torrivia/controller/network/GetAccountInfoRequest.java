/*
 * Fetches account details from getAccountInfo under the sts section, sending only the session
 * token as a form field. The method and body must be set before startRequest.
 */
package com.torrivia.controller.network;

import android.net.Uri;

import com.torrivia.Utils.Constants;

public class GetAccountInfoRequest extends TorriViaServerRequest {

    private String token;

    public GetAccountInfoRequest(String token) {
        this.token = token;
    }

    @Override
    public Uri constructCorrectUri(){
        String baseServer = String.format(Constants.BASE_PARAMETRIC_URL,Constants.BASE_SERVER_NAME, Constants.API_SPECIFIC_CALL_SYSTEM);
        return Uri.parse(baseServer).buildUpon().appendPath(Constants.ACCOUNT_INFO_PARAMETER).build();
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * For token abc the body is token=abc, with the token left unencoded.
     */
    @Override
    public void setRequestBody() {
        requestBodyParam = String.format("token=%s",token);
    }
}
