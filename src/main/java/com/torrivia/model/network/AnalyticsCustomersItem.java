/*
 * Parses the customers analytics response. The result and error fields are read first, and only an
 * "OK" result, in any case, leads to the nested data object built from "data". That object copies
 * counters as strings, takes the gender counters from a sub-object, and keeps the two graph
 * sections as raw JSON objects. getSortedDatafromGraph then turns one of those graph objects into
 * a key-ordered map for display. JSON errors are logged inside the constructors rather than
 * thrown, so callers check for null objects.
 */
package com.torrivia.model.network;

import android.util.Log;

import java.util.Iterator;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State of Customers Section
 */

public class AnalyticsCustomersItem extends NetworkDataItem {

    private static final String TAG = AnalyticsCustomersItem.class.getSimpleName();
    /**
     * Null when the result is not "OK" or when "data" is missing.
     */
    private AnalyticsCustomersDataObject analyticsCustomersDataObject;

    public AnalyticsCustomersItem(JSONObject serverResponse) {
        try {
            generateFieldFromJson(serverResponse);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error decoding JSON server response: " + this.toString());
        }
    }

    @Override
    protected void generateFieldFromJson(JSONObject serverResponse) throws JSONException {
        // A missing "result" throws here. The constructor catches it, and the error field and data
        // object are never set.
        resultField = serverResponse.getString("result");
        errorField = serverResponse.optString("error");
        if ("OK".equalsIgnoreCase(resultField)) {
            analyticsCustomersDataObject = new AnalyticsCustomersDataObject(serverResponse.getJSONObject("data"));
        }

    }

    public AnalyticsCustomersDataObject getAnalyticsCustomersDataObject() {
        return this.analyticsCustomersDataObject;
    }

    public class AnalyticsCustomersDataObject {

        /**
         * All counters are kept as the server's text; none is parsed to a number here.
         */
        private String counterRegisteredUsers;
        private String counterPercReturningUsers;
        private String genderMaleCounter;
        private String genderFemaleCounter;
        private String genderMalePerc;
        private String genderFemalePerc;
        private JSONObject userAgeRange;
        private JSONObject percVisitsDeviceModel;


        public AnalyticsCustomersDataObject(JSONObject serverResponse) {
            try {
                generateFields(serverResponse);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error decoding data object inside Server response. Data Object: " + this.toString());
            }

        }

        private void generateFields(JSONObject jsonObject) throws JSONException {
            // optString returns an empty string for a missing key, so absent counters read as ""
            // rather than null. The returning-users percentage is read from the key
            // "counterPercentageReturningUsers".
            counterRegisteredUsers = jsonObject.optString("counterRegisteredUsers");
            counterPercReturningUsers = jsonObject.optString("counterPercentageReturningUsers");
            // If "counterGender" is absent or not an object, the gender fields stay null.
            JSONObject counterGender = jsonObject.optJSONObject("counterGender");
            if (counterGender != null) {
                genderMaleCounter = counterGender.optString("male");
                genderFemaleCounter = counterGender.optString("female");
                genderMalePerc = counterGender.optString("malePercentage");
                genderFemalePerc = counterGender.optString("femalePercentage");
            }
            // Either graph is null when its key is missing or not an object. Callers must check it
            // before passing it to getSortedDatafromGraph.
            userAgeRange = jsonObject.optJSONObject("graphUsersAgeRange");
            percVisitsDeviceModel = jsonObject.optJSONObject("graphPercentageVisitsDeviceModel");
        }

        public String getCounterRegisteredUsers() {
            return counterRegisteredUsers;
        }

        public String getCounterPercReturningUsers() {
            return counterPercReturningUsers;
        }

        public String getGenderMaleCounter() {
            return genderMaleCounter;
        }

        public String getGenderFemaleCounter() {
            return genderFemaleCounter;
        }

        public String getGenderMalePerc() {
            return genderMalePerc;
        }

        public String getGenderFemalePerc() {
            return genderFemalePerc;
        }

        public JSONObject getUserAgeRange() {
            return userAgeRange;
        }

        public JSONObject getPercVisitsDeviceModel() {
            return percVisitsDeviceModel;
        }

        /**
         * Sort the keys of the JSon and return each pair of values as String into Entry
         * @param jsonObject
         * @return mapped key = value from JSon
         * @throws JSONException
         */
        public SortedMap<String, String> getSortedDatafromGraph(JSONObject jsonObject) throws JSONException{
            // Keys sort as plain strings, so "10" comes before "9"; keys "25-34" and "18-24" come
            // out as 18-24 then 25-34. getString gives numeric values as text. A null argument
            // throws NullPointerException at keys().
            SortedMap<String,String> returningObject = new TreeMap<>();
            Iterator <String> keys = jsonObject.keys();
            SortedSet<String> sortedKey = new TreeSet<>();


            while(keys.hasNext()){
                String key = keys.next();
                sortedKey.add(key);
            }
            for(String key : sortedKey){
                String value = jsonObject.getString(key);

                returningObject.put(key, value);

            }
            return returningObject;
        }



        @Override
        public String toString() {
            return "AnalyticsCustomersDataObject{" +
                    "counterRegisteredUsers='" + counterRegisteredUsers + '\'' +
                    ", counterPercReturningUsers='" + counterPercReturningUsers + '\'' +
                    ", genderMaleCounter='" + genderMaleCounter + '\'' +
                    ", genderFemaleCounter='" + genderFemaleCounter + '\'' +
                    ", genderMalePerc='" + genderMalePerc + '\'' +
                    ", genderFemalePerc='" + genderFemalePerc + '\'' +
                    ", userAgeRange=" + userAgeRange +
                    ", percVisitsDeviceModel=" + percVisitsDeviceModel +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "AnalyticsCustomersItem{" +
                "analyticsCustomersDataObject=" + analyticsCustomersDataObject +
                '}';
    }
}
