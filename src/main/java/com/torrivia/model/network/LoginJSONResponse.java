package com.torrivia.model.network;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object Helper class that parse the JSONResponse from the API and create the LoginObject.
 */
public class LoginJSONResponse extends NetworkDataItem {

    /**
     * Log tag for this class; it shadows the inherited TAG.
     */
    private static final String TAG = LoginJSONResponse.class.getSimpleName();

    /**
     * Protected, so subclasses can read the data object or replace it.
     */
    protected DataObject dataObject;


    public LoginJSONResponse(final JSONObject serverResponse) {

            try {
                generateFieldFromJson(serverResponse);

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error decoding JSONRespnse: " + toString());
            }

    }

    @Override
    protected void generateFieldFromJson(final JSONObject serverResponse) throws JSONException {

        resultField = serverResponse.getString("result");
        errorField = serverResponse.optString("error");

        if (resultField.equalsIgnoreCase("OK")) {
            // A missing "data" or "userInfo" key throws. At the outer level this leaves dataObject
            // null.
            dataObject = new DataObject(serverResponse.getJSONObject("data"));
        }

    }

    @Override
    public String getResultField() {
        return resultField;
    }


    /**
     * The parameter is a wrapper object whose "data" child is parsed, not the data object itself.
     * A missing "data" key throws to the caller and keeps the previous value.
     */
    public void setDataObject(final JSONObject dataObject) throws JSONException {
        this.dataObject = new DataObject(dataObject.getJSONObject("data"));
    }

    @Override
    public String getErrorField() {
        return errorField;
    }

    /**
     * Retrieve the data object inside the response.
     *
     * @return the data object inside the response.
     */
    public DataObject getDataObject() {
        return dataObject;
    }

    @Override
    public String toString() {
        return "LoginJSONResponse{" +
                "resultField='" + resultField + '\'' +
                ", errorField='" + errorField + '\'' +
                ", dataObject=" + dataObject +
                '}';
    }


    /**
     * This is the actual class containing all the relevant data for the user. The server response is stored into the
     * appropriate field.
     */
    public class DataObject {

        private String token;
        private String businessName;
        private String firstName;
        private String lastName;
        private String username;
        private String accountId;


        /**
         * Errors are logged and swallowed. If "userInfo" is missing, the token is already set but
         * every user field stays null.
         */
        public DataObject(final JSONObject dataJsonObject) {

            try {
                generateDataObjectFromJson(dataJsonObject);

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error decoding data inside JSONResponse. Data object: " + toString());
            }


        }

        private void generateDataObjectFromJson(final JSONObject dataJsonObject) throws JSONException {

            // The token is read first and is optional. An absent token becomes an empty string.
            token = dataJsonObject.optString("token");

            JSONObject userInfoObject = dataJsonObject.getJSONObject("userInfo");
            businessName = userInfoObject.optString("businessName");
            firstName = userInfoObject.optString("firstName");
            lastName = userInfoObject.optString("lastName");
            username = userInfoObject.optString("username");
            accountId = userInfoObject.optString("accountId");


        }

        /**
         * Retrieve the token from the data object.
         *
         * @return the token from the data object.
         */
        public String getToken() {
            return token;
        }

        /**
         * Retrieve the business name from the data object.
         *
         * @return the business name from the data object.
         */
        public String getBusinessName() {
            return businessName;

        }

        /**
         * Retrieve the first name from the data object.
         *
         * @return the first name from the data object.
         */
        public String getFirstName() {
            return firstName;
        }

        /**
         * Retrieve the last name from the data object.
         *
         * @return the last name from the data object.
         */
        public String getLastName() {
            return lastName;
        }

        /**
         * Retrieve the username from the data object.
         *
         * @return the username from the data object.
         */
        public String getUsername() {
            return username;
        }

        /**
         * Retrieve the account id from the data object.
         *
         * @return the account id from the data object.
         */
        public String getAccountId() {
            return accountId;
        }

        /**
         * Lets the token be replaced without parsing a new response.
         */
        public void setToken(final String token) {
            this.token = token;
        }

        @Override
        public String toString() {
            return "DataObject{" +
                    "token='" + token + '\'' +
                    ", businessName='" + businessName + '\'' +
                    ", firstName='" + firstName + '\'' +
                    ", lastName='" + lastName + '\'' +
                    ", username='" + username + '\'' +
                    ", accountId='" + accountId + '\'' +
                    '}';
        }
    }

}
