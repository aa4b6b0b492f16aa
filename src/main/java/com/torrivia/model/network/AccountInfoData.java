/*
 * Turns a server response object into an account summary. The constructor reads the inherited
 * result and error fields, and only when the result equals "OK", in any case, does it build the
 * nested object from "data". Parsing failures are caught and logged in the constructor, so a
 * caller always gets an instance and must check the result field or a null nested object instead
 * of expecting an exception.
 */
package com.torrivia.model.network;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfoData extends NetworkDataItem {

    private final static String TAG = AccountInfoData.class.getSimpleName();
    /**
     * Stays null unless the result is "OK". It is also null when "data" is missing, since
     * getJSONObject throws before the assignment.
     */
    private AccountInfoDataObject accountInfoDataObject;

    public AccountInfoData(JSONObject serverResponse) {
        try {
            generateFieldFromJson(serverResponse);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error decoding JSON server response: " + this.toString());
        }
    }

    @Override
    protected void generateFieldFromJson(JSONObject serverResponse) throws JSONException {

        // getString throws when "result" is absent, which skips both the error field and the
        // nested object. optString gives an empty string for a missing "error".
        resultField = serverResponse.getString("result");
        errorField = serverResponse.optString("error");
        if (resultField.equalsIgnoreCase("OK")) {
            accountInfoDataObject = new AccountInfoDataObject(serverResponse.getJSONObject("data"));
        }
    }


    public AccountInfoData.AccountInfoDataObject getAccountInfoDataObject() {
        return accountInfoDataObject;
    }


    public class AccountInfoDataObject {
        private String accountStart;
        private String accountStatus;
        private int hotspotNumber;

        private AccountInfoDataObject(JSONObject data) {
            try {
                generateAccountInfoDataObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error decoding data object inside Server response. Data Object: " + this.toString());
            }
        }

        private void generateAccountInfoDataObject(JSONObject jsonObject) throws JSONException {
            accountStart = jsonObject.optString("accountStart");
            accountStatus = jsonObject.optString("accountStatus");
            // optInt yields 0 when "hotspotNumber" is missing or not a number, so 0 cannot be told
            // apart from an absent value. The two strings above fall back to empty strings.
            hotspotNumber = jsonObject.optInt("hotspotNumber");
        }

        public String getAccountStart() {
            return accountStart;
        }

        public String getAccountStatus() {
            return accountStatus;
        }

        public int getHotspotNumber() {
            return hotspotNumber;
        }

        @Override
        public String toString() {
            return "AccountInfoDataObject{" +
                    "accountStart='" + accountStart + '\'' +
                    ", accountStatus='" + accountStatus + '\'' +
                    ", hotspotNumber='" + hotspotNumber + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "AccountInfoData{" +
                "accountInfoDataObject=" + accountInfoDataObject +
                '}';
    }
}
