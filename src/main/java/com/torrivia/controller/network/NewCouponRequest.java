/*
 * Builds a request to the changeCouponCampaign path under the campaign segment. Its body is a JSON
 * object describing a coupon, made from the constructor values at the moment setRequestBody runs.
 */
package com.torrivia.controller.network;

import android.net.Uri;

import com.torrivia.Utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class NewCouponRequest extends TorriViaServerRequest {

    String token;
    String title;
    String description;
    String numberCoupon;
    String image;
    String startDate;
    /**
     * price and discount are not set by the constructor and are package-private, so unless code in
     * this package assigns them first they are sent as empty strings.
     */
    String price = "";
    String discount = "";
    String endDate;

    public NewCouponRequest(String token, String title, String description, String numberCoupon, String image, String startDate, String endDate) {
        this.token = token;
        this.title = title;
        this.description = description;
        this.numberCoupon = numberCoupon;
        this.image= image;
        this.startDate= startDate;
        this.endDate= endDate;
    }

    @Override
    public Uri constructCorrectUri() {
        String baseServer = String.format(Constants.BASE_PARAMETRIC_URL, Constants.BASE_SERVER_NAME, "campaign");
        return Uri.parse(baseServer).buildUpon().appendPath("changeCouponCampaign").build();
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
            jsonToSend.put("name", title);
            jsonToSend.put("description", description);
            // The two dates are joined with " - ", so start "A" and end "B" give "A - B"; a null
            // date becomes the text null here.
            jsonToSend.put("rangeTime", startDate+" - "+endDate);
            jsonToSend.put("price", price);
            jsonToSend.put("discount", discount);
            jsonToSend.put("image", image);
            jsonToSend.put("number", numberCoupon);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestBodyParam = jsonToSend.toString();

    }
}
