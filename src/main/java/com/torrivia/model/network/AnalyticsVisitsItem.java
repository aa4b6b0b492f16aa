/*
 * Parses the visits analytics response: result and error are read, and an "OK" result, in any
 * case, builds the nested object from "data". The nested object keeps the busy-day and busy-hour
 * graphs as raw JSON and three counters as strings. Its two graph getters turn that raw JSON into
 * sorted maps at call time, using BusyDayComparator to order numeric keys. The day getter also
 * pads missing days with "0", so the chart gets seven days whenever every key is one of "1" to
 * "7". JSON errors during construction are logged, not thrown.
 */
package com.torrivia.model.network;

import android.util.Log;

import com.torrivia.Utils.Constants;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State of Visit Section
 */
public class AnalyticsVisitsItem extends NetworkDataItem {

    private static final String TAG = AnalyticsVisitsItem.class.getSimpleName();
    /**
     * Null when the result is not "OK" or when "data" is missing.
     */
    private AnalyticsVisitsDataObject analyticsVisitsDataObject;
    /**
     * Number of days the busy-day map is padded to.
     */
    public static final int NDAY_OF_WEEK = 7;

    public AnalyticsVisitsItem(JSONObject serverResponse) {
        try {
            generateFieldFromJson(serverResponse);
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
            analyticsVisitsDataObject = new AnalyticsVisitsDataObject(serverResponse.getJSONObject("data"));
        }

    }

    public AnalyticsVisitsDataObject getAnalyticsVisitsDataObject() {
        return this.analyticsVisitsDataObject;
    }

    public class AnalyticsVisitsDataObject {

        private JSONObject busyDay;
        private JSONObject busyHour;
        private String visitsDurationCounter;
        private String returningUsersCounter;
        private String visitsCounter;


        public AnalyticsVisitsDataObject(JSONObject jsonObject) {
            try {
                generateFields(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error decoding data object inside Server response. Data Object: " + this.toString());
            }
        }

        private void generateFields(JSONObject jsonObject) throws JSONException {
            // Both graphs are null when their keys are missing or not objects, and the graph
            // getters then throw NullPointerException.
            busyDay = jsonObject.optJSONObject("graphBusyDay");
            busyHour = jsonObject.optJSONObject("graphBusyHour");
            visitsDurationCounter = jsonObject.optString("counterVisitDuration");
            returningUsersCounter = jsonObject.optString("counterReturningUsers");
            visitsCounter = jsonObject.optString("counterVisits");
        }

        public JSONObject getBusyDay() {
            return busyDay;
        }


        /**
         * Throws a NullPointerException when "graphBusyHour" was missing. Keys sort as numbers, so
         * hour "9" comes before "10".
         */
        public SortedMap<String, String> getBusyHourGraphObject() throws JSONException {
            SortedMap<String, String> returningObject = new TreeMap<>(new BusyDayComparator());
            SortedSet<String> sortedKey = new TreeSet<>();
            Iterator<String> keys = busyHour.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                sortedKey.add(key);
            }
            for (String key : sortedKey) {
                String value = busyHour.getString(key);
                returningObject.put(key, value);

            }

            return returningObject;
        }


        /**
         * Return the busy day graph object, one entry per day of week
         * @return busyDay = value
         * @throws JSONException
         */
        public SortedMap<Constants.DayOfWeek, String> getBusyDayGraphObject() throws JSONException, NullPointerException {
            SortedMap<Constants.DayOfWeek, String> returningObject = new TreeMap<>();
            Iterator<String> keys = busyDay.keys();
            // The numeric comparator puts "2" before "10" and treats keys with equal numbers, such
            // as "01" and "1", as one. A key that is not an integer throws NumberFormatException
            // here.
            SortedSet<String> sortedKey = new TreeSet<>(new BusyDayComparator());
            String[] dayOfWeek = {"1", "2", "3", "4", "5", "6", "7"};
            List<String> listOfDayOfWeek = Arrays.asList(dayOfWeek);

            while (keys.hasNext()) {
                String key = keys.next();
                sortedKey.add(key);
            }
            // check if there is something empty in array of busyDay
            // add the empty day to be drawn in the chart
            if (sortedKey.size() < NDAY_OF_WEEK) {
                // Example: keys "1" and "3" give a size of 2, so "2", "4", "5", "6" and "7" are
                // added. With seven keys where one lies outside 1 to 7, no padding happens.
                for (int i = 0; i < NDAY_OF_WEEK; i++) {
                    if (!sortedKey.contains(listOfDayOfWeek.get(i))) {
                        sortedKey.add(listOfDayOfWeek.get(i));
                    }

                }
            }

            for (String key : sortedKey) {
                // Padded days have no JSON value, so optString supplies "0"; a day present in the
                // JSON keeps its text.
                String value = busyDay.optString(key, "0");

                // The key is parsed to an int and passed to Constants.DayOfWeek.fromIndex. The map
                // orders entries by the natural ordering of the returned keys, not by the key
                // strings.
                returningObject.put(Constants.DayOfWeek.fromIndex(Integer.valueOf(key)), value);
            }

            return returningObject;
        }


        public String getVisitsDurationCounter() {
            return visitsDurationCounter;
        }

        public String getReturningUsersCounter() {
            return returningUsersCounter;
        }

        public String getVisitsCounter() {
            return visitsCounter;
        }

        @Override
        public String toString() {
            return "AnalyticsVisitsDataObject{" +
                    "busyDay=" + busyDay +
                    ", busyHour=" + busyHour +
                    ", visitsDurationCounter='" + visitsDurationCounter + '\'' +
                    ", returningUsersCounter='" + returningUsersCounter + '\'' +
                    ", visitsCounter='" + visitsCounter + '\'' +
                    '}';
        }

        /**
         * Compares day or hour keys as integers; keys that parse to the same number are treated
         * as duplicates.
         */
        public class BusyDayComparator implements Comparator<String> {
            @Override
            public int compare(String lhs, String rhs) {
                // Throws NumberFormatException for a key such as "9am". It is unchecked and passes
                // out of whichever graph getter is sorting.
                Integer lhsInt = Integer.valueOf(lhs);
                Integer rhsInt = Integer.valueOf(rhs);
                return lhsInt.compareTo(rhsInt);
            }
        }

    }

    @Override
    public String toString() {
        return "AnalyticsVisitsItem{" +
                "analyticsVisitsDataObject=" + analyticsVisitsDataObject +
                '}';
    }

}
