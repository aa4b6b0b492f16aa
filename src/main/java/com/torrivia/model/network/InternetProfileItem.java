package com.torrivia.model.network;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object Helper class that parse the JSONResponse from the API and create the InternetProfileItem object.
 */
public class InternetProfileItem extends NetworkDataItem {

    /**
     * Log tag for this class; it shadows the inherited TAG.
     */
    private static final String TAG = InternetProfileItem.class.getSimpleName();

    private List<SingleInternetPlan> availableInternetPlan = new ArrayList<>();


    /**
     * A JSONException is logged and swallowed, so the plan list may be empty or only partly
     * filled.
     */
    public InternetProfileItem(final JSONObject jsonResponse) {

        try {
            generateFieldFromJson(jsonResponse);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error decoding JSONRespnse: " + toString());
        }
    }


    @Override
    protected void generateFieldFromJson(final JSONObject serverResponse) throws JSONException {

        resultField = serverResponse.getString("result");
        errorField = serverResponse.optString("error");

        // If "data" is missing on an OK response, the method throws and no plans are added.
        if (resultField.equalsIgnoreCase("OK")) {
            JSONArray availableData = serverResponse.getJSONArray("data");

            for (int i = 0; i < availableData.length(); i++) {
                // Indexes run in step with the loop, so add(i, ...) appends. A bad element stops
                // the loop, and the plans before it remain.
                availableInternetPlan.add(i, new SingleInternetPlan(availableData.getJSONObject(i)));
            }

        }


    }

    /**
     * Retrieve the list of all the available internet plans.
     *
     * @return all the available internet plans.
     */
    public List<SingleInternetPlan> getAllAvailableInternetPlan() {
        // The list is initialised at declaration and never reassigned in the code, so the fallback
        // branch is not taken.
        return availableInternetPlan != null ? availableInternetPlan : new ArrayList<SingleInternetPlan>();
    }


    /**
     * Retrieve the single default chosen plan.
     *
     * @return the single default chosen plan.
     */
    public SingleInternetPlan getChosenPlan() {
        // If several plans are flagged as default, the last one wins. If none is flagged, null is
        // returned.
        SingleInternetPlan planToSend = null;

        for (SingleInternetPlan plan : availableInternetPlan) {
            if (plan.isDefault()) planToSend = plan;
        }


        return planToSend;
    }


    @Override
    public String toString() {
        return "InternetProfileItem{" +
                "availableInternetPlan=" + availableInternetPlan +
                '}';
    }


    /**
     * Single InternetPlan inside the module. It describe a single Internet Plan available with all his qualities.
     */
    public class SingleInternetPlan {


        private String id;
        private String name;
        private String amount;
        private String unit;

        /* flag to check if this plan is the active(default) plan for the user*/
        private boolean isDefault;


        /**
         * Every key is read with opt*, so this constructor does not throw for missing keys. Absent
         * values become an empty string or false.
         */
        public SingleInternetPlan(final JSONObject jsonSinglePlan) {

            try {
                generateSinglePlanFromJson(jsonSinglePlan);

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error decoding data inside JSONResponse. Data object: " + toString());
            }


        }

        private void generateSinglePlanFromJson(final JSONObject jsonObject) throws JSONException {

            id = jsonObject.optString("id");
            name = jsonObject.optString("name");
            amount = jsonObject.optString("amount");
            unit = jsonObject.optString("unit");
            isDefault = jsonObject.optBoolean("default");


        }

        /**
         * Retrieve the id for this internet plan.
         *
         * @return the id for this internet plan.
         */
        public String getId() {
            return id;
        }


        /**
         * Retrieve the name for this internet plan.
         *
         * @return the name for this internet plan.
         */
        public String getName() {
            return name;
        }

        /**
         * Retrieve the amount for this internet plan.
         *
         * @return the amount for this internet plan.
         */
        public String getAmount() {
            return amount;
        }


        /**
         * Retrieve the unit of measure for the this plan.
         *
         * @return the unit of measure for the this plan.
         */
        public String getUnit() {
            return unit;
        }

        /**
         * Retrieve if the plan is default.
         *
         * @return true if the plan is default, false otherwise.
         */
        public boolean isDefault() {
            return isDefault;
        }

        @Override
        public String toString() {
            return "SingleInternetPlan{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", amount='" + amount + '\'' +
                    ", unit='" + unit + '\'' +
                    ", isDefault=" + isDefault +
                    '}';
        }
    }

}
