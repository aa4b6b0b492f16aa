package com.torrivia.model.network;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object Helper class that parse the JSONResponse from the API and create the QR Scanned Result Object.
 */
public class QrScanCheckResult  extends NetworkDataItem {

    /**
     * Log tag for this class; it shadows the inherited TAG.
     */
    private static final String TAG = QrScanCheckResult.class.getSimpleName();


    private ScannedResultData scannedResultData;


    /**
     * A JSONException is logged and swallowed, so scannedResultData may be null afterwards.
     */
    public QrScanCheckResult(final JSONObject jsonObject) {

        try {
            generateFieldFromJson(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error decoding JSON server response: " + toString());
        }
    }

    @Override
    protected void generateFieldFromJson(final JSONObject serverResponse) throws JSONException {

        resultField = serverResponse.getString("result");
        errorField = serverResponse.optString("error");

        // Only a success result is expected to carry "data". If it is missing, the method throws
        // and scannedResultData stays null.
        if ("OK".equalsIgnoreCase(resultField)) {
            scannedResultData = new ScannedResultData(serverResponse.getJSONObject("data"));
        }

    }

    /**
     * Retrieve the ScannedResultData from this QrScanCheckResult.
     *
     * @return the ScannedResultData from this QrScanCheckResult.
     */
    public ScannedResultData getScannedResultData() {
        return scannedResultData;
    }

    @Override
    public String toString() {
        return "QrScanCheckResult{" +
                "scannedResultData=" + scannedResultData +
                '}';
    }

    public class ScannedResultData {

        private String name;
        private String description;
        private String photoUri;


        public ScannedResultData(final JSONObject jsonObject) {


            try {
                generateFieldsFromJson(jsonObject);

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error decoding data object inside Server response. Data Object: " + toString());
            }


        }

        /**
         * Every key is optional, so a missing key gives an empty string and this method does not
         * throw for missing keys.
         */
        private void generateFieldsFromJson(final JSONObject jsonObject) throws JSONException {
            name = jsonObject.optString("name");
            description = jsonObject.optString("description");
            photoUri = jsonObject.optString("photo");
        }


        /**
         * Retrieve the name inside the object.
         *
         * @return the name inside the object.
         */
        public String getName() {
            return name;
        }

        /**
         * Retrieve the description inside the object.
         *
         * @return the description inside the object.
         */
        public String getDescription() {
            return description;
        }


        /**
         * Retrieve the photo URI inside the object.
         *
         * @return the photo URI inside the object.
         */
        public String getPhotoUri() {
            return photoUri;
        }

        @Override
        public String toString() {
            return "ScannedResultData{" +
                    "name='" + name + '\'' +
                    ", description='" + description + '\'' +
                    ", photoUri='" + photoUri + '\'' +
                    '}';
        }
    }

}
