/*
 * Parses coupon detail graph data into two series, downloaded and checked, each held as a
 * GraphDataObject. The constructor reads result and error and, on an "OK" result in any case,
 * builds both series from the "data" object. Each series copies its JSON into a string-keyed map
 * at construction. getParsedGraphData later turns those keys into dates with the "yyyyMMdd"
 * pattern.
 */
package com.torrivia.model.network;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State Coupon detail Graphs
 */

public class CouponDetailGraphData extends NetworkDataItem{

    private final static String TAG = CouponDetailGraphData.class.getSimpleName();


    /**
     * Both are null when the result is not "OK" or "data" is missing.
     */
    private GraphDataObject downloadedDataObject;
    private GraphDataObject checkedDataObject;


    public CouponDetailGraphData(JSONObject serverResponse) {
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

        if (resultField.equalsIgnoreCase("OK")) {
            // A missing "data" throws and leaves both series null; a missing "downloaded" or
            // "checked" passes null on, which leaves that series' maps empty.
            downloadedDataObject = new GraphDataObject(serverResponse.getJSONObject("data").optJSONObject("downloaded"));
            checkedDataObject = new GraphDataObject(serverResponse.getJSONObject("data").optJSONObject("checked"));
        }
    }

    @Override
    public String getResultField() {
        return resultField;
    }

    @Override
    public String getErrorField() {
        return errorField;
    }

    public GraphDataObject getDownloadedDataObject() {
        return downloadedDataObject;
    }

    public GraphDataObject getCheckedDataObject() {
        return checkedDataObject;
    }

    @Override
    public String toString() {
        return "GraphData{" +
                "resultField='" + resultField + '\'' +
                ", errorField='" + errorField + '\'' +
                ", downloadedGraphDataObject=" + downloadedDataObject +
                ", checkedGraphDataObject=" + checkedDataObject +
                '}';
    }

    public class GraphDataObject {
        private JSONObject graphData;
        /**
         * Keys are ordered as strings, which for eight-digit yyyyMMdd keys matches time order.
         */
        private NavigableMap<String, String> rawGraphData;
        /**
         * Filled only by getParsedGraphData and kept between calls, so toString shows an empty map
         * until that method has run.
         */
        private NavigableMap<Date, String> parsedGraphData;

        public GraphDataObject(JSONObject dataJSONObject) {
            rawGraphData = new TreeMap<>();
            parsedGraphData = new TreeMap<>();
            try {
                generateGraphDataObject(dataJSONObject);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error decoding data object inside Server response. Data Object: " + this.toString());
            }
        }

        private void generateGraphDataObject(JSONObject dataJSONObject) throws JSONException {
            graphData = dataJSONObject;
            if (graphData == null) {
                return;
            }
            Iterator<String> keys = graphData.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                // getString gives each value as text, so numbers in the JSON become strings.
                String value = graphData.getString(key);
                rawGraphData.put(key, value);
            }
        }

        public NavigableMap<Date, String> getParsedGraphData() throws ParseException {
            // SimpleDateFormat is lenient by default and uses the default time zone, so
            // out-of-range parts roll over instead of failing. A key that does not parse throws
            // ParseException, and entries added before that key stay in parsedGraphData.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            Date date;
            Iterator<String> rawIterator = rawGraphData.keySet().iterator();

            while (rawIterator.hasNext()) {
                String key = rawIterator.next();
                date = format.parse(key);
                // Each call re-parses every raw key. Equal keys give equal dates, so repeat calls
                // overwrite entries rather than duplicate them.
                parsedGraphData.put(date, rawGraphData.get(key));

            }
            return parsedGraphData;
        }

        @Override
        public String toString() {
            return "GraphDataObject{" +
                    "parsedGraphData=" + parsedGraphData +
                    ", rawGraphData=" + rawGraphData +
                    '}';
        }
    }
}
