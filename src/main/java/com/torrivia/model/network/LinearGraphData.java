package com.torrivia.model.network;

import android.util.Log;

import com.torrivia.Utils.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object Helper class that parse the JSONResponse from the API and create the LinearGraphData object.
 */
public class LinearGraphData extends NetworkDataItem {

    /**
     * Log tag for this class; it shadows the inherited TAG.
     */
    private static final String TAG = LinearGraphData.class.getSimpleName();



    /**
     * The tye of graph that must be returned from the Request.
     */
    private Constants.LinearGraphRequestType requestType;


    private GraphDataObject graphDataObject;

    /**
     * The request type must be set before parsing, because it decides which graph key is read.
     */
    public LinearGraphData(final JSONObject serverResponse,
                           final Constants.LinearGraphRequestType passedRequestType) {

        requestType = passedRequestType;

        try {
            generateFieldFromJson(serverResponse);


        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error decoding JSON server response: " + toString());
        }
    }

    @Override
    protected void generateFieldFromJson(final JSONObject serverResponse) throws JSONException {

        resultField = serverResponse.getString("result");
        errorField = serverResponse.optString("error");

        if (resultField.equalsIgnoreCase("OK")) {
            // GraphDataObject is an inner class, and it reads requestType from this enclosing
            // instance.
            graphDataObject = new GraphDataObject(serverResponse.getJSONObject("data"));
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

    /**
     * Retrieve the GraphDataObject associated with this LineraGraphData object.
     *
     * @return the GraphDataObject associated with this LinearGraphData object.
     */
    public GraphDataObject getGraphDataObject() {
        return graphDataObject;
    }

    @Override
    public String toString() {
        return "LinearGraphData{" +
                "resultField='" + resultField + '\'' +
                ", errorField='" + errorField + '\'' +
                ", graphDataObject=" + graphDataObject +
                '}';
    }


    /**
     * It holds the points of the graph: each point is a date and the measure at that date.
     */
    public class GraphDataObject {


        private JSONObject graphData;

        /**
         * The raw map of date keys to values, as received from the server.
         */
        private NavigableMap<String, String> rawGraphData = new TreeMap<>();


        /**
         * The parsed graph data item: this is the map containing the actual graph, sorted by date.
         */
        private NavigableMap<Date, String> parsedGraphData = new TreeMap<>();


        /**
         * JSON errors are logged and swallowed. An absent graph key leaves the maps empty.
         */
        public GraphDataObject(final JSONObject dataJSONObject) {

            try {
                generateGraphDataObject(dataJSONObject);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error decoding data object inside Server response. Data Object: " + toString());
            }
        }

        private void generateGraphDataObject(final JSONObject dataJSONObject) throws JSONException {

            // A null requestType throws NullPointerException in this switch. A type not listed, or
            // a graph key that is absent or not an object, leaves graphData null and the maps empty.
            switch (requestType) {
                case VISITS_NEW_USERS:
                    graphData = dataJSONObject.optJSONObject("graphVisitsNewUsers");
                    break;
                case VISITS_RETURNING_USERS:
                    graphData = dataJSONObject.optJSONObject("graphVisitsReturningUsers");
                    break;
                case CUSTOMERS_NEW_USERS:
                    graphData = dataJSONObject.optJSONObject("graphNewUsers");
                    break;
                default:
                    break;
            }
            if (graphData == null) {
                return;
            }


            // populate the string map
            Iterator<String> keys = graphData.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                String value = graphData.getString(key);

                // The TreeMap keeps keys in string order. For yyyyMMdd keys this is also date
                // order, for example "20240105" before "20240110".
                rawGraphData.put(key, value);

            }

        }

        /**
         * It generate the date/value map containing all the points inside the graph. To be fully parsed inside the actual graph.
         *
         * @return the Sorted Map containing all the date/value point inside the parsed graph.
         * @throws ParseException in case of error or exception parsing the date.
         */
        public NavigableMap<Date, String> getParsedGraphData() throws ParseException {

            // The format is not lenient-checked, so the rules of the default lenient parsing
            // apply.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Iterator<String> rawIterator = rawGraphData.keySet().iterator();

            while (rawIterator.hasNext()) {
                String key = rawIterator.next(); // the date
                Date date = sdf.parse(key);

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
