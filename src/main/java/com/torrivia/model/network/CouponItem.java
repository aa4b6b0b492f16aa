/*
 * Parses a single coupon's details from a server response. The constructor reads result and error,
 * and on an "OK" result, in any case, builds the nested data object from "data". That object
 * copies the name, texts, dates and counts as strings, plus the expired flag. JSON errors are
 * logged in the constructors, not thrown, so callers check the result field and test for a null
 * data object.
 */
package com.torrivia.model.network;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coupon Item Object
 */

public class CouponItem extends NetworkDataItem {

    /**
     * The log tag is taken from CouponList, so messages from this class appear under that name.
     */
    private final static String TAG = CouponList.class.getSimpleName();
    private CouponItemDataObject couponItemDataObject;

    public CouponItem(JSONObject jsonObject){
        try {
            generateFieldFromJson(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error decoding JSON server response: " + this.toString());
        }
    }

    @Override
    protected void generateFieldFromJson(JSONObject serverResponse) throws JSONException {
        resultField = serverResponse.getString("result");
        errorField = serverResponse.optString("error");

        if ("OK".equalsIgnoreCase(resultField)) {
            couponItemDataObject = new CouponItemDataObject(serverResponse.getJSONObject("data"));
        }
    }

    public CouponItemDataObject getCouponItemDataObject() {
        return couponItemDataObject;
    }

    public class CouponItemDataObject {
        private String name;
        private String description;
        private String photoUri;
        private String startDate;
        private String stopDate;
        private boolean expired;
        private String numberCoupons;
        private String numberCouponsDownloaded;
        private String numberCouponsRemaining;
        private String numberCouponsChecked;

        public CouponItemDataObject(JSONObject jsonObject) {
            try {
                generateField(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error decoding data object inside Server response. Data Object: " + this.toString());
            }
        }

        private void generateField(JSONObject jsonObject) throws JSONException {

            // Only "name" and "expired" are required, since getString and getBoolean throw when
            // they are missing. With "name" absent no field is set. With "expired" absent, the
            // name, description, photo and dates are set but the four counts stay null.
            name = jsonObject.getString("name");
            description = jsonObject.optString("description");
            // The photo URI comes from the key "photo". The start and stop dates stay as the
            // server's strings and are not parsed.
            photoUri = jsonObject.optString("photo");
            startDate = jsonObject.optString("start");
            stopDate = jsonObject.optString("stop");
            expired = jsonObject.getBoolean("expired");
            // Counts are kept as strings, and optString yields "" when one is missing.
            numberCoupons = jsonObject.optString("numberCoupons");
            numberCouponsDownloaded = jsonObject.optString("numberCouponsDownloaded");
            numberCouponsRemaining = jsonObject.optString("numberCouponsRemaining");
            numberCouponsChecked = jsonObject.optString("numberCouponsChecked");
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getPhotoUri() {
            return photoUri;
        }

        public String getStartDate() {
            return startDate;
        }

        public String getStopDate() {
            return stopDate;
        }

        public boolean isExpired() {
            return expired;
        }

        public String getNumberCoupons() {
            return numberCoupons;
        }

        public String getNumberCouponsDownloaded() {
            return numberCouponsDownloaded;
        }

        public String getNumberCouponsRemaining() {
            return numberCouponsRemaining;
        }

        public String getNumberCouponsChecked() {
            return numberCouponsChecked;
        }


    }

}
