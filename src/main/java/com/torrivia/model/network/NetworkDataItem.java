package com.torrivia.model.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract superclass that wrap all the response NetworkDataItem class for the network.
 */
public abstract class NetworkDataItem {

    /**
     * Subclasses declare their own private TAG, which hides this one.
     */
    protected static final String TAG = NetworkDataItem.class.getSimpleName();


    /**
     * This is the field common to almost all the request that will be sent from the API.
     */

    protected String resultField;
    /**
     * Both fields stay null if parsing fails before they are assigned.
     */
    protected String errorField;


    /**
     * Helper method to get resultField.
     *
     * @return resultField String value.
     */
    public String getResultField() {
        return resultField;
    }


    /**
     * Helper method to get errorField.
     *
     * @return errorField String value.
     */
    public String getErrorField() {
        return errorField;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "resultField='" + resultField + '\'' +
                ", errorField='" + errorField + '\'' +
                '}';
    }


    /**
     * Fill the fields of this object with the data decoded from the server response.
     */
    protected abstract void generateFieldFromJson(final JSONObject serverResponse) throws JSONException;

}
