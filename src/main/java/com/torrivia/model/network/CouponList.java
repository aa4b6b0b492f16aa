package com.torrivia.model.network;

import android.content.Context;
import android.util.Log;

import com.torrivia.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object Helper class that parse the JSONResponse from the API and create the CouponList object.
 */
public class CouponList extends NetworkDataItem {

    /**
     * Log tag for this class; it shadows the protected TAG inherited from NetworkDataItem.
     */
    private static final String TAG = CouponList.class.getSimpleName();

    private JSONArray arrayDataObject;
    private List<CouponListDataObject> couponListDataObjectList = new ArrayList<>();

    private final Context context;


    /**
     * Parsing runs inside the constructor. A JSONException is logged and swallowed, so a malformed
     * response still yields an object whose coupon list may be empty or only partly filled.
     */
    public CouponList(final Context context,
                      final JSONObject serverResponse) {

        // The context must be assigned before parsing, because each CouponListDataObject uses it
        // to resolve the days-left string resources.
        this.context = context;
        try {
            generateFieldFromJson(serverResponse);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error decoding JSON server response: " + toString());
        }
    }

    @Override
    protected void generateFieldFromJson(final JSONObject serverResponse) throws JSONException {

        // A missing "result" key throws, which aborts parsing and leaves the coupon list empty.
        // The "error" key is optional and falls back to an empty string.
        resultField = serverResponse.getString("result");
        errorField = serverResponse.optString("error");

        // The constant-first comparison never throws on null, and "ok" or "Ok" are accepted the
        // same as "OK".
        if ("OK".equalsIgnoreCase(resultField)) {
            arrayDataObject = serverResponse.getJSONArray("data");

            // Entries are appended in server order. If an element is not an object, the loop stops
            // there, and the coupons already added stay in the list.
            for (int i = 0; i < arrayDataObject.length(); i++) {
                couponListDataObjectList.add(new CouponListDataObject(context, arrayDataObject.getJSONObject(i)));
            }
        }
    }


    /**
     * Retrieve the CouponListDataObject associated with the CouponList.
     *
     * @return the CouponListDataObject associated with the CouponList
     */
    public List<CouponListDataObject> getCouponListDataObjectList() {
        // Returns the live internal list rather than a copy, so changes made by the caller change
        // this object.
        return couponListDataObjectList;
    }

    @Override
    public String toString() {
        return "CouponList{" +
                "arrayDataObject=" + arrayDataObject +
                ", couponListDataObjectList=" + couponListDataObjectList +
                '}';
    }


    /**
     * This is the actual class containing all the relevant data for the user. The server response is stored into the
     * appropriate field.
     */
    public class CouponListDataObject {

        private String id;
        private String name;
        private boolean expired;
        private String description;
        private String photoUri;
        private String startDate; // yyyyMMdd
        private String stopDate; // yyyyMMdd
        private String daysLeft;

        private String numberCoupons;
        private String numberCouponsDownloaded;
        private String numberCouponsRemaining;
        private String numberCouponsChecked;



        /**
         * The context is passed in explicitly for calculateDaysLeft. A parse failure is logged,
         * and fields not yet reached stay null, including daysLeft.
         */
        public CouponListDataObject(final Context context, final JSONObject jsonObject) {

                try {
                    generateField(context, jsonObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error decoding data object inside Server response. Data Object: " + toString());
                }


        }

        private void generateField(final Context context, final JSONObject jsonObject) throws JSONException {

            // "id", "data", "data.name" and "data.expired" are required: a missing one throws and
            // stops parsing at that point. All other keys fall back to an empty string.
            id = jsonObject.getString("id");

            JSONObject dataSupportObj = jsonObject.getJSONObject("data");
            name = dataSupportObj.getString("name");

            expired = dataSupportObj.getBoolean("expired");
            description = dataSupportObj.optString("description");
            photoUri = dataSupportObj.optString("photo");
            startDate = dataSupportObj.optString("start");
            stopDate = dataSupportObj.optString("stop");

            numberCoupons = dataSupportObj.optString("numberCoupons");
            numberCouponsDownloaded = dataSupportObj.optString("numberCouponsDownloaded");
            numberCouponsRemaining = dataSupportObj.optString("numberCouponsRemaining");
            numberCouponsChecked = dataSupportObj.optString("numberCouponsChecked");


            // This must run last, because it reads expired, startDate and stopDate, which are
            // assigned above.
            daysLeft = calculateDaysLeft(context);

        }

        /**
         * Retrieve the id associated with this Coupon.
         *
         * @return the id associated with this Coupon.
         */
        public String getId() {
            return id;
        }

        /**
         * Retrieve the name associated with this Coupon.
         *
         * @return the name associated with this Coupon.
         */
        public String getName() {
            return name;
        }

        /**
         * Retrieve whether this Coupon is expired.
         *
         * @return true if this Coupon is expired.
         */
        public boolean isExpired() {
            return expired;
        }

        /**
         * Retrieve the description associated with this Coupon.
         *
         * @return the description associated with this Coupon.
         */
        public String getDescription() {
            return description;
        }


        /**
         * Retrieve the photo associated with this Coupon.
         *
         * @return the photo associated with this Coupon.
         */
        public String getPhotoUri() {
            return photoUri;
        }

        /**
         * Retrieve the start validity date associated with this Coupon
         *
         * @return the start validity date associated with this Coupon
         */
        public String getStartDate() {
            return startDate;
        }


        /**
         * Retrieve the expiration  date associated with this Coupon
         *
         * @return the expiration  date associated with this Coupon
         */
        public String getStopDate() {
            return stopDate;
        }

        /**
         * Retrieve the number of coupons associated with this campaign.
         *
         * @return the number of coupons associated with this campaign.
         */
        public String getNumberCoupons() {
            return numberCoupons;
        }

        /**
         * Retrieve the number of coupons associated with this campaign downloaded by the users.
         *
         * @return the number of coupons associated with this campaign downloaded by the users.
         */
        public String getNumberCouponsDownloaded() {
            return numberCouponsDownloaded;
        }


        /**
         * Retrieve the number of remaing coupons associated with this campaign.
         *
         * @return the number of remaing coupons associated with this campaign.
         */
        public String getNumberCouponsRemaining() {
            return numberCouponsRemaining;
        }


        /**
         * Retrieve the number of checked coupons associated with this campaign.
         *
         * @return the number of checked coupons associated with this campaign.
         */
        public String getNumberCouponsChecked() {
            return numberCouponsChecked;
        }

        /**
         * Get the string representation of the days left.
         *
         * @return The string representation of the days left
         */
        public String getDaysLeft() {
            return daysLeft;
        }

        /**
         * It calculates the number of days from today to the stop date of this Coupon.
         *
         * @param passedContext the calling context needed to generate the number of days.
         * @return the calculated days as string, or an empty string if the Coupon is expired or
         * its dates do not parse.
         */
        private String calculateDaysLeft(final Context passedContext) {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String result;

            // optString never returns null, so this check always passes once generateField has
            // reached this point.
            if (startDate != null && stopDate != null) {

                if (isExpired()) {
                    // Expired coupons show no days-left text at all.
                    result = "";

                } else {
                    Date startFormattedDate = null, stopFormattedDate = null;
                    try {
                        startFormattedDate = sdf.parse(startDate);
                        stopFormattedDate = sdf.parse(stopDate);

                    } catch (ParseException parseExc) {
                        parseExc.printStackTrace();
                        return "";
                    }

                    int days = Days.daysBetween(new DateTime().withTimeAtStartOfDay(), new DateTime(stopFormattedDate)).getDays();
                    // The singular resource is used only for exactly 1 day. Zero or negative
                    // counts take the plural resource.
                    if (days == 1) {
                        result = String.format(passedContext.getString(R.string.single_day_left), days);
                    } else {
                        result = String.format(passedContext.getString(R.string.days_left), days);
                    }

                }

            } else {
                result = "";
            }

            return result;

        }

        @Override
        public String toString() {
            return "CouponListDataObject{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", expired=" + expired +
                    ", description='" + description + '\'' +
                    ", photoUri='" + photoUri + '\'' +
                    ", startDate='" + startDate + '\'' +
                    ", stopDate='" + stopDate + '\'' +
                    ", daysLeft='" + daysLeft + '\'' +
                    ", numberCoupons='" + numberCoupons + '\'' +
                    ", numberCouponsDownloaded='" + numberCouponsDownloaded + '\'' +
                    ", numberCouponsRemaining='" + numberCouponsRemaining + '\'' +
                    ", numberCouponsChecked='" + numberCouponsChecked + '\'' +
                    '}';
        }
    }
}
