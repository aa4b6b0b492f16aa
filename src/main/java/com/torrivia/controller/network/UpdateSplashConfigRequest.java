/*
 * Builds a request to the setSplashportal path under the configure segment whose body is a JSON
 * object holding the token, the text and the logo and image strings.
 */
package com.torrivia.controller.network;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.torrivia.Utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSplashConfigRequest extends TorriViaServerRequest {

    private String token;
    private String text;
    private String logoBase64;
    private String imageBase64;

    public UpdateSplashConfigRequest(String token, @Nullable String text, @Nullable String logoBase64, @Nullable String imageBase64) {
        this.token = token;
        this.text = text;
        this.logoBase64 = logoBase64;
        this.imageBase64 = imageBase64;
    }

    @Override
    public Uri constructCorrectUri() {
        String baseServer = String.format(Constants.BASE_PARAMETRIC_URL, Constants.BASE_SERVER_NAME, "configure");
        return Uri.parse(baseServer).buildUpon().appendPath("setSplashportal").build();
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public void setRequestBody() {
        JSONObject jsonToSend = new JSONObject();

        try {
            jsonToSend.put("token", token);
            // With the org.json JSONObject, putting a null value removes the key, so a null text,
            // logo or image is left out of the body rather than sent as null; passing only a token
            // gives {"token":"..."}.
            jsonToSend.put("txt", text);
            jsonToSend.put("logo", logoBase64);
            jsonToSend.put("img", imageBase64);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestBodyParam = jsonToSend.toString();
    }
}
