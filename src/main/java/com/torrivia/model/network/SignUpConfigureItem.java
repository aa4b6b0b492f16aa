package com.torrivia.model.network;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object Helper class that parse the JSONResponse from the API and create the SignUpConfigureItem object.
 */
public class SignUpConfigureItem extends NetworkDataItem {

    /**
     * Log tag for this class; it shadows the inherited TAG.
     */
    private static final String TAG = SignUpConfigureItem.class.getSimpleName();

    /**
     * Protected, so subclasses can read the data item or replace it.
     */
    protected SignUpDataItem signUpDataItem;


    /**
     * A JSONException is logged and swallowed, so signUpDataItem may be null afterwards.
     */
    public SignUpConfigureItem(final JSONObject jsonObject) {

            try {
                generateFieldFromJson(jsonObject);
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
            // Only the first element of the "data" array is used; any later elements are ignored.
            // An empty array throws, and signUpDataItem stays null.
            signUpDataItem = new SignUpDataItem(serverResponse.getJSONArray("data").getJSONObject(0));
        }

    }

    /**
     * Retrieve the sign_up data item from where is possible to get the various configuration needed in case the module is enabled.
     *
     * @return the sign_up data item from where is possible to get the various configuration needed in case the module is enabled.
     */

    public SignUpDataItem getSignUpDataItem() {
        return signUpDataItem;
    }

    @Override
    public String toString() {
        return "SignUpConfigureItem{" +
                "signUpDataItem=" + signUpDataItem +
                '}';
    }


    /**
     * Class to retrieve the SignUp data object. It will retrieve all the field necessary for the case the module is enabled.
     */

    public class SignUpDataItem {

        /**
         * The flags are ints rather than booleans, kept as the server sends them. Absent keys give
         * 0.
         */
        private String id;
        private int socialEnabled;
        private int facebookEnabled;
        private int twitterEnabled;
        private int googleEnabled;

        private int linkedinEnabled;
        private String signinMethod;


        public SignUpDataItem(final JSONObject jsonSignUpObject) {

            try {
                generateSignUpObjectFromJson(jsonSignUpObject);

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error decoding data inside JSONResponse. Data object: " + toString());
            }

        }

        private void generateSignUpObjectFromJson(final JSONObject jsonSignUpObject) throws JSONException {

            id = jsonSignUpObject.optString("id");
            // The field name differs from the JSON key, which is "socialLoginEnabled".
            socialEnabled = jsonSignUpObject.optInt("socialLoginEnabled");
            facebookEnabled = jsonSignUpObject.optInt("facebookEnabled");
            twitterEnabled = jsonSignUpObject.optInt("twitterEnabled");
            googleEnabled = jsonSignUpObject.optInt("googleEnabled");
            linkedinEnabled = jsonSignUpObject.optInt("linkedinEnabled");
            // An absent sign-in method gives an empty string, not null.
            signinMethod = jsonSignUpObject.optString("signinMethod");

        }

        /**
         * Retrieve the id for the our service associated to this sign up.
         *
         * @return the id for the our service associated to this sign up.
         */
        public String getId() {
            return id;
        }


        /**
         * Represent if the service support by Social Login is enabled.
         *
         * @return 1 if the service support by Social Login is enabled.
         */
        public int getSocialEnabled() {
            return socialEnabled;
        }


        /**
         * Represent if the Facebook support by Social Login is enabled.
         *
         * @return 1 if the Facebook support by Social Login, 0 otherwise.
         */
        public int getFacebookEnabled() {
            return facebookEnabled;
        }


        /**
         * Represent if the Twitter support by Social Login is enabled.
         *
         * @return 1 if the Twitter support by Social Login, 0 otherwise.
         */
        public int getTwitterEnabled() {
            return twitterEnabled;
        }


        /**
         * Represent if the Google support by Social Login is enabled.
         *
         * @return 1 if the Google support by Social Login, 0 otherwise.
         */
        public int getGoogleEnabled() {
            return googleEnabled;
        }


        /**
         * Represent if the LinkedIn support by Social Login is enabled.
         *
         * @return 1 if the LinkedIn support by Social Login, 0 otherwise.
         */
        public int getLinkedinEnabled() {
            return linkedinEnabled;
        }


        /**
         * Retrieve the Sign In method that will be used.
         *
         * @return the Sign In method that will be used.
         */
        public String getSigninMethod() {
            return signinMethod;
        }

        @Override
        public String toString() {
            return "SignUpDataItem{" +
                    "id='" + id + '\'' +
                    ", socialEnabled=" + socialEnabled +
                    ", facebookEnabled=" + facebookEnabled +
                    ", twitterEnabled=" + twitterEnabled +
                    ", googleEnabled=" + googleEnabled +
                    ", linkedinEnabled=" + linkedinEnabled +
                    ", signinMethod='" + signinMethod + '\'' +
                    '}';
        }
    }


}
