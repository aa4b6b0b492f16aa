/*
 * Sends a coupon's edited fields to changeCouponCampaign under the campaign section. The body is
 * one JSON object built from the constructor arguments. startRequest still labels it as
 * form-encoded. setMethod and setRequestBody must run before startRequest.
 */
package com.torrivia.controller.network;

import android.net.Uri;
import android.text.TextUtils;

import com.torrivia.Utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class EditCouponRequest extends TorriViaServerRequest {
    String token;
    String title;
    String description;
    /**
     * The constructor does not set price or discount, so both go out as empty strings unless other
     * code in this package assigns them first.
     */
    String price = "";
    String discount = "";
    String numberCoupon;
    String image;
    String startDate;
    String endDate;
    private String id;

    public EditCouponRequest(String token, String id, String title, String description, String numberCoupon, String image, String startDate, String endDate) {
        this.token = token;
        this.id = id;
        this.title = title;
        this.description = description;
        this.numberCoupon = numberCoupon;
        this.image = image;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public Uri constructCorrectUri() {
        String baseServer = String.format(Constants.BASE_PARAMETRIC_URL, Constants.BASE_SERVER_NAME, Constants.API_SPECIFIC_CALL_CAMPAIGN);
        return Uri.parse(baseServer).buildUpon().appendPath(Constants.CAMPAIGN_ADD_COUPON).build();
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * rangeTime joins the two dates with a spaced dash, so start S and end E give "S - E". The
     * image key is left out when the image is null or empty. With Android's JSONObject, putting a
     * null value removes the key, so any other null field is left out too. If put throws, the body
     * still holds every field added before the failure.
     */
    @Override
    public void setRequestBody() {
        JSONObject jsonToSend = new JSONObject();

        try {
            jsonToSend.put("token", token);
            jsonToSend.put("name", title);
            jsonToSend.put("description", description);
            jsonToSend.put("rangeTime", startDate + " - " + endDate);
            jsonToSend.put("price", price);
            jsonToSend.put("discount", discount);
            if (!TextUtils.isEmpty(image)) {
                jsonToSend.put("image", image);
            }
            jsonToSend.put("number", numberCoupon);
            jsonToSend.put("id", id);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestBodyParam = jsonToSend.toString();
    }
}
