package com.torrivia.model.network;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object Helper class that parse the JSONResponse from the API and create the HomeCountersData object.
 */
public class HomeCountersData extends NetworkDataItem {


    private static final String TAG = HomeCountersData.class.getSimpleName();


    private CounterDataObject counterDataObject;


    /**
     * A JSONException is logged and swallowed, so counterDataObject can be null afterwards.
     */
    public HomeCountersData(final JSONObject serverResponse) {

        try {
            generateFieldFromJson(serverResponse);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error decoding JSON server response: " + toString());
        }

    }


    @Override
    protected void generateFieldFromJson(final JSONObject serverResponse) throws JSONException {

        // A missing "result" key throws, which leaves both counterDataObject and errorField unset.
        resultField = serverResponse.getString("result");
        errorField = serverResponse.optString("error");

        // This is called on resultField directly: with the getString call above, resultField is
        // never null at this point.
        if (resultField.equalsIgnoreCase("OK")) {
            // Only a success response has a "data" object. If it is missing, the method throws and
            // counterDataObject stays null.
            counterDataObject = new CounterDataObject(serverResponse.getJSONObject("data"));
        }

    }

    /**
     * Retrieve the CounterDataObject associated with the HomeCounterData fields.
     *
     * @return the CounterDataObject associated with the HomeCounterData fields.
     */
    public CounterDataObject getCounterDataObject() {
        return counterDataObject;
    }

    @Override
    public String toString() {
        return "HomeCountersData{" +
                "resultField='" + resultField + '\'' +
                ", errorField='" + errorField + '\'' +
                ", counterDataObject=" + counterDataObject +
                '}';
    }


    /**
     * This is the actual class containing all the relevant data for the counters. The server response is stored into
     * the appropriate field.
     */
    public class CounterDataObject {

        private String avgNumVisits;
        private String avgNumVisitsPercDelta;
        private String avgNumVisitsReturningUsers;
        private String avgNumVisitsReturningUsersPercInc;
        private String avgNumNewUsers;
        private String avgNumNewUsersPercIncrement;

        /**
         * The constructor is private, so only the enclosing HomeCountersData can create instances.
         */
        private CounterDataObject(final JSONObject data) {


                // Errors are logged and swallowed, so a partly filled object with null fields can
                // escape.
                try {
                    generateCounterDataObject(data);


                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error decoding data object inside Server response. Data Object: " + toString());
                }


        }

        /**
         * Every key is required, and the fields are read in this order. The first missing key
         * throws and leaves the remaining fields null.
         */
        private void generateCounterDataObject(final JSONObject data) throws JSONException {

            // The values are kept as the strings sent by the server; no numeric parsing happens
            // here.
            avgNumVisits = data.getString("averageNumberVisits");
            avgNumVisitsPercDelta = data.getString("averageNumberVisitsPercentageDelta");
            avgNumVisitsReturningUsers = data.getString("averageNumberVisitsReturningUsers");
            avgNumVisitsReturningUsersPercInc = data.getString("averageNumberVisitsReturningUsersPercentageIncrement");
            avgNumNewUsers = data.getString("averageNumberNewUsers");
            avgNumNewUsersPercIncrement = data.getString("averageNumberNewUsersPercentageIncrement");

        }

        /**
         * Retrieve the average visits inside the counter data object.
         *
         * @return the average visits inside the counter data object.
         */
        public String getAvgNumVisits() {
            return avgNumVisits;
        }


        /**
         * Retrieve the average visits percentage delta inside the counter data object.
         *
         * @return the average visits percentage delta inside the counter data object.
         */
        public String getAvgNumVisitsPercDelta() {
            return avgNumVisitsPercDelta;
        }


        /**
         * Retrieve the average visits of returning users inside the counter data object.
         *
         * @return the average visits of returning users inside the counter data object.
         */
        public String getAvgNumVisitsReturningUsers() {
            return avgNumVisitsReturningUsers;
        }


        /**
         * Retrieve the average visits of returning users percentage increment inside the counter data object.
         *
         * @return the average visits of returning users percentage increment inside the counter data object.
         */
        public String getAvgNumVisitsReturningUsersPercInc() {
            return avgNumVisitsReturningUsersPercInc;
        }


        /**
         * Retrieve the average number of new users inside the counter data object.
         *
         * @return the average number of new users inside the counter data object.
         */
        public String getAvgNumNewUsers() {
            return avgNumNewUsers;
        }


        /**
         * Retrieve the average number of new users percentage increment inside the counter data object.
         *
         * @return the average number of new users percentage increment inside the counter data object.
         */
        public String getAvgNumNewUsersPercIncrement() {
            return avgNumNewUsersPercIncrement;
        }

        @Override
        public String toString() {
            return "CounterDataObject{" +
                    "avgNumVisits='" + avgNumVisits + '\'' +
                    ", avgNumVisitsPercDelta='" + avgNumVisitsPercDelta + '\'' +
                    ", avgNumVisitsReturningUsers='" + avgNumVisitsReturningUsers + '\'' +
                    ", avgNumVisitsReturningUsersPercInc='" + avgNumVisitsReturningUsersPercInc + '\'' +
                    ", avgNumNewUsers='" + avgNumNewUsers + '\'' +
                    ", avgNumNewUsersPercIncrement='" + avgNumNewUsersPercIncrement + '\'' +
                    '}';
        }
    }

}
