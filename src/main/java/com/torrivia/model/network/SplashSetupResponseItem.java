/*
 * Turns a server reply into a result code, an error code and, when the result is OK, a nested
 * splash item holding a caption and two image paths. The constructor runs generateFieldFromJson,
 * and a JSONException there is only logged, so fields set before the failure keep their values and
 * later ones stay unset. The nested item builds a full Uri for each path by appending it to a base
 * URL, or returns an empty Uri when the path is empty.
 */
package com.torrivia.model.network;

import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashSetupResponseItem extends NetworkDataItem{

    /**
     * Read once when the class loads: the system property wins, otherwise the default is used.
     * Paths are appended with no separator, so a path "/logo.png" yields the base followed
     * directly by "/logo.png".
     */
    public static final String BASE_URL_TO_RETRIEVE_LOGO = System.getProperty("torrivia.imageBaseUrl", "http://api-test.example/apiMobile/v1.0");
    private static final String TAG = SplashSetupResponseItem.class.getSimpleName();
    //********** Fields **************
    protected SplashInfoItem splashInfoItem;

    public SplashSetupResponseItem(JSONObject jsonObject){
        try {

            generateFieldFromJson(jsonObject);

        }catch(JSONException e){
            e.printStackTrace();
            Log.e(TAG,"Error decoding JSONRespnse: "+this.toString());
        }
    }

    @Override
    protected void generateFieldFromJson(JSONObject serverResponse) throws JSONException {

        // getString throws when "result" is absent, which ends parsing before errorField is read.
        // optString on the next line yields an empty string when "error" is missing.
        resultField = serverResponse.getString("result");

        errorField  = serverResponse.optString("error");

        //Retrieve data only in case of something has been retrieved from server
        if(resultField.equalsIgnoreCase("OK")){

            //Generate SplashInfoObject
            JSONObject jsonSplashInfoObject = serverResponse.getJSONObject("data");
            // Reached only for an OK result in any letter case. Otherwise, or when "data" is
            // missing and getJSONObject throws, splashInfoItem stays null.
            splashInfoItem = new SplashInfoItem(jsonSplashInfoObject);

        }


    }

    /**
     * Returns null unless the reply was OK and carried a data object.
     */
    public SplashInfoItem getSplashInfoItem() {
        return splashInfoItem;
    }

    @Override
    public String toString() {
        return "SplashSetupResponseItem{" +
                "splashInfoItem=" + splashInfoItem +
                '}';
    }

    /**
     * An inner, not static, class, so each instance belongs to its enclosing response and logs
     * under the outer TAG.
     */
    public class SplashInfoItem{

        private String text;
        private String logoUri;
        private String splashImageUri;

        public SplashInfoItem(JSONObject jsonSplashObject){

            try {
                generateSplashInfoObjectFromJSon(jsonSplashObject);
            }catch (JSONException e){
                e.printStackTrace();
                Log.e(TAG,"Error decoding data inside JSONResponse. Data object: "+this.toString());
            }
        }

        private void generateSplashInfoObjectFromJSon(JSONObject jsonSplashObject) throws JSONException{
            // optString stores an empty string for each absent key, so the URI getters below take
            // their empty branch rather than appending "null".
            this.text = jsonSplashObject.optString("txt");
            this.logoUri = jsonSplashObject.optString("logo");
            this.splashImageUri = jsonSplashObject.optString("img");
        }

        public String getText() {
            return text;
        }

        public Uri getCompleteLogoUri() {
            // An empty path gives an empty Uri instead of the bare base URL.
            return !"".equalsIgnoreCase(logoUri) ? Uri.parse(BASE_URL_TO_RETRIEVE_LOGO + logoUri) : Uri.parse("");
        }

        public Uri getCompleteSplashImageUri() {
            return !"".equalsIgnoreCase(splashImageUri) ? Uri.parse(BASE_URL_TO_RETRIEVE_LOGO + splashImageUri): Uri.parse("");
        }

        @Override
        public String toString() {
            return "SplashInfoItem{" +
                    "text='" + text + '\'' +
                    ", logoUri='" + logoUri + '\'' +
                    ", splashImageUri='" + splashImageUri + '\'' +
                    '}';
        }
    }
}
