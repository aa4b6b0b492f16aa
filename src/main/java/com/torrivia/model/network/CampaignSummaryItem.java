/*
 * Parses the campaign summary response into five per-type counter objects. The constructor reads
 * result and error, and only an "OK" result, in any case, leads to CampaignListDataObject. That
 * object requires the "coupon", "email", "promo", "survey" and "proximity" sub-objects and builds
 * one counter from each, in that order. Each counter extends CampaignItem, fills its inherited
 * numberCampaign from "numberCampaigns", and reads its own counts with optInt, so missing counts
 * become 0. Failures are logged in the constructors rather than thrown, leaving later fields null.
 */
package com.torrivia.model.network;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Campaign Summary Item.
 * Holds the counters of each campaign type, each extending Campaign Items Object
 */

public class CampaignSummaryItem extends NetworkDataItem {

    private final static String TAG = CampaignSummaryItem.class.getSimpleName();
    /**
     * Null unless the result is "OK" and "data" is present.
     */
    private CampaignListDataObject campaignListDataObject;

    public CampaignSummaryItem(JSONObject jsonObject) {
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
            // A missing "data" throws here; the outer constructor catches it and the list object
            // stays null.
            campaignListDataObject = new CampaignListDataObject(serverResponse.getJSONObject("data"));
        }
    }

    public CampaignListDataObject getCampaignListDataObject() {
        return campaignListDataObject;
    }

    public class CampaignListDataObject {

        private CouponCounters couponCounters;
        private EmailCounter emailCounter;
        private PromoCounter promoCounter;
        private SurveyCounter surveyCounter;
        private ProximityCounter proximityCounter;


        private CampaignListDataObject(JSONObject jsonObject) {
            try {
                generateFields(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error decoding data object inside Server response. Data Object: " + this.toString());
            }

        }

        public CouponCounters getCouponCounters() {
            return couponCounters;
        }

        public EmailCounter getEmailCounter() {
            return emailCounter;
        }

        public PromoCounter getPromoCounter() {
            return promoCounter;
        }

        public SurveyCounter getSurveyCounter() {
            return surveyCounter;
        }

        public ProximityCounter getProximityCounter() {
            return proximityCounter;
        }


        /**
         * Sub-objects are read in a fixed order, and each getJSONObject throws when its key is
         * missing or not an object. For example, with "promo" absent the coupon and email counters
         * are set while promo, survey and proximity stay null, so each getter may return null.
         */
        private void generateFields(JSONObject jsonObject) throws JSONException {
            couponCounters = new CouponCounters(jsonObject.getJSONObject("coupon"));
            emailCounter = new EmailCounter(jsonObject.getJSONObject("email"));
            promoCounter = new PromoCounter(jsonObject.getJSONObject("promo"));
            surveyCounter = new SurveyCounter(jsonObject.getJSONObject("survey"));
            proximityCounter = new ProximityCounter(jsonObject.getJSONObject("proximity"));
        }


    }


    /**
     * An inner, not static, class, so instances need an enclosing CampaignSummaryItem, as
     * generateFields provides.
     */
    public class CouponCounters extends CampaignItem {
        public int numberCouponsDownloaded = 0;
        public int numberCouponsPercentage = 0;


        public CouponCounters(JSONObject jsonObject) {
            numberCampaign = jsonObject.optInt("numberCampaigns");
            numberCouponsDownloaded = jsonObject.optInt("numberCouponsDownloaded");
            // The percentage comes from "numberCouponsDownloadedPercentage". optInt truncates a
            // fractional value such as 12.7 to 12 and gives 0 when the key is missing or not
            // numeric.
            numberCouponsPercentage = jsonObject.optInt("numberCouponsDownloadedPercentage");
        }

        @Override
        public String toString() {
            return "CouponCounters{" +
                    "numberCouponsDownloaded=" + numberCouponsDownloaded +
                    ", numberCouponsPercentage=" + numberCouponsPercentage +
                    '}';
        }
    }

    public class EmailCounter extends CampaignItem {
        public int numberEmailsSent = 0;
        public int numberEmailsRead = 0;


        public EmailCounter(JSONObject jsonObject) {
            numberCampaign = jsonObject.optInt("numberCampaigns");
            numberEmailsRead = jsonObject.optInt("numberEmailsRead");
            numberEmailsSent = jsonObject.optInt("numberEmailsSent");
        }


        @Override
        public String toString() {
            super.toString();
            return "EmailCounter{" +
                    "numberEmailsSent=" + numberEmailsSent +
                    ", numberEmailsRead=" + numberEmailsRead +
                    '}';
        }
    }

    public class PromoCounter extends CampaignItem {
        public int numberImpressions = 0;

        public PromoCounter(JSONObject jsonObject) {
            numberCampaign = jsonObject.optInt("numberCampaigns");
            numberImpressions = jsonObject.optInt("numberImpressions");
        }

        @Override
        public String toString() {
            super.toString();
            return "PromoCounter{" +
                    "numberImpressions=" + numberImpressions +
                    '}';
        }
    }

    public class SurveyCounter extends CampaignItem {
        public int numberResponses = 0;

        public SurveyCounter(JSONObject jsonObject) {
            numberCampaign = jsonObject.optInt("numberCampaigns");
            numberResponses = jsonObject.optInt("numberResponses");
        }

        @Override
        public String toString() {
            super.toString();
            return "SurveyCounter{" +
                    "numberResponses=" + numberResponses +
                    '}';
        }
    }


    public class ProximityCounter extends CampaignItem {
        public int numberEmailsSent = 0;
        public int numberSmsSent = 0;

        public ProximityCounter(JSONObject jsonObject) {
            numberCampaign = jsonObject.optInt("numberCampaigns");
            numberSmsSent = jsonObject.optInt("numberSmsSent");
            // Reads "numberEmailSent" for the e-mail count, a different key from the email
            // counter's "numberEmailsSent".
            numberEmailsSent = jsonObject.optInt("numberEmailSent");
        }

        @Override
        public String toString() {
            super.toString();
                return "ProximityCounter{" +
                "numberEmailsSent=" + numberEmailsSent +
                ", numberSmsSent=" + numberSmsSent +
                '}';
        }
    }

    @Override
    public String toString() {
        super.toString();
        // Appends the nested object's text, which in turn prints each counter's toString; null
        // parts print as "null".
        return "CampaignSummaryItem{" +
                "campaignListDataObject=" + this.campaignListDataObject +
                '}';


    }
}
