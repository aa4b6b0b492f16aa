/*
 * Holds the preference keys, intent extras, request codes, server path pieces, error codes and
 * menu positions shared across the app. Each request class builds its endpoint in two steps. It
 * fills the two %s slots of BASE_PARAMETRIC_URL with BASE_SERVER_NAME and one API_SPECIFIC_CALL_
 * section. It then appends one endpoint constant as the last path segment. Some endpoint names
 * repeat across sections, so an endpoint is only identified by the section and name together.
 */
package com.torrivia.Utils;

public class Constants {
    public static final String AUTH_TOKEN_PREF_KEY = "AuthToken";
    public static final String USERNAME_PREF_KEY = "Username";
    public static final String PASSWORD_PREF_KEY = "Password";

    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_BUSINESS_NAME = "businessName";
    public static final String EXTRA_FIRST_NAME = "firstName";
    public static final String EXTRA_LAST_NAME = "lastName";
    public static final String EXTRA_ACCOUNT_ID = "accountId";

    public static final int RESULT_LOAD_IMAGE = 1337;
    public static final int TAKE_PHOTO_REQUEST_CODE = 2000;

    /**
     * Two %s slots, filled in order with the server name and the API section. The system property
     * torrivia.baseUrl points it at another server.
     */
    private static String getBaseUrl(){
        return System.getProperty("torrivia.baseUrl", "https://%s.wifiportal.example/apiMobile/v1.0/%s/");
    }

    private static String getBaseServerName(){
        return "api";
    }

    /**
     * Computed once, when the class is first initialised, so a change to the torrivia.baseUrl
     * property after that is not seen here.
     */
    public static final String BASE_PARAMETRIC_URL = getBaseUrl();
    public static final String BASE_SERVER_NAME = getBaseServerName();

    public static final String LOGIN_CYPH_SHARED_PREF = "SharedPreferences";

    /*********** LOGIN SERVER PARAMETERS **************/
    public static final String LOGIN_PARAMETER = "login";
    public static final String ACCOUNT_INFO_PARAMETER = "getAccountInfo";
    public static final String USER_INFO_PARAMETER = "getUserInfo";
    public static final String UPDATE_TOKEN_PARAMETER = "updateToken";

    public static final String ERROR_CODE_INVALID_INPUT = "ERR004";
    public static final String ERROR_CODE_INVALID_TOKEN = "ERR003";
    public static final String ERROR_CODE_INVALID_USERNAME = "ERR001";
    public static final String ERROR_CODE_INVALID_PASSWORD = "ERR002";

    /*********** ANALYTICS SERVER PARAMETERS **************/
    public enum AnalyticsTimeWindow{
        /**
         * The analytics requests send YESTERDAY as today, WEEK as week and TOTAL as total in the
         * timeWindow field.
         */
        YESTERDAY ,
        WEEK ,
        TOTAL
    }

    public static final String API_SPECIFIC_CALL_HOME = "home";
    public static final String API_SPECIFIC_CALL_COUPON = "coupon";
    public static final String API_SPECIFIC_CALL_CAMPAIGN = "campaign";
    public static final String API_SPECIFIC_CALL_ANALYTICS = "analytics";
    public static final String API_SPECIFIC_CALL_SYSTEM = "sts";
    public static final String API_SPECIFIC_CALL_CONFIGURE = "configure";

    // Analytics data
    public static final String ANALYTICS_GET_VISITS_DATA = "visits";
    public static final String ANALYTICS_GET_CUSTOMERS_DATA = "customers";

    /*********** COUPON SERVER PARAMETERS **************/
    public static final String COUPON_GET_ALL_DATA = "getData";
    public static final String COUPON_GET_DETAIL = "getCouponViewChart";
    public static final String COUPON_GET_ITEM = "getCouponId";
    public static final String COUPON_CHECK_QR = "couponCheck";

    /*********** GRAPH SERVER PARAMETERS **************/
    public enum LinearGraphRequestType{
        VISITS_NEW_USERS,
        VISITS_RETURNING_USERS,
        CUSTOMERS_NEW_USERS
    }
    public static final String GRAPH_VISITS_NEW_USERS = "graphVisitsNewUsers";
    public static final String GRAPH_VISITS_RETURNING_USERS = "graphVisitsreturningUsers";
    public static final String GRAPH_CUSTOMERS_NEW_USERS = "graphNewUsers";
    public static final String GRAPH_HOME_COUNTERS = "counters";

    /**
     * Same value as ERROR_CODE_INVALID_TOKEN, so comparing a server code against either constant
     * matches the same case.
     */
    public static final String INVALID_TOKEN_ERROR = "ERR003";
    public static final String COUPON_ACTIVE_CAMPAIGN_INTENT_EXTRA = "ActiveCampaign";
    public static final String COUPON_DOWNLOADED_INTENT_EXTRA = "CouponDownloaded";
    public static final String COUPON_DOWNLOADED_PERCENTAGE_INTENT_EXTRA = "CouponDownloadedPercentage";

    /**
     * getIndex returns the number given here, 0 to 2, which matches the declaration order.
     */
    public enum NewCouponParent {
        CAMPAIGN_LIST(0),
        COUPON_LIST(1),
        QUICK_ACTION(2);

        private final int index;

        NewCouponParent(int num) {
            this.index = num;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * Indexes run 1 to 7 starting at Monday; toString returns the short label, so WEN prints as
     * Wed while name() still gives WEN.
     */
    public enum DayOfWeek {
        MON(1, "Mon"),
        TUE(2, "Tue"),
        WEN(3, "Wed"),
        THU(4, "Thu"),
        FRI(5, "Fri"),
        SAT(6, "Sat"),
        SUN(7, "Sun");

        private final int index;
        private final String acron;

        DayOfWeek(int index, String acron) {
            this.index = index;
            this.acron = acron;
        }

        public String getAcron() {
            return acron;
        }

        public int getIndex() {
            return this.index;
        }

        /**
         * Searches all seven values in order; any index outside 1 to 7, such as 0 or 8, returns
         * MON instead of null or an exception.
         */
        public static DayOfWeek fromIndex(int index) {
            for (DayOfWeek day : DayOfWeek.values()) {
                if (day.getIndex() == index)
                    return day;
            }
            return MON;
        }

        @Override
        public String toString() {
            return getAcron();
        }
    }

    public enum ActivityType {
        ACTIVITY_HOME,
        ACTIVITY_ANALYTICS,
        ACTIVITY_CONFIGURE
    }

    /**
     * Positions run without gaps from 0 to 6, with the header at 0 and logout last.
     */
    public static final int MENU_HEADER_POSITION = 0;
    public static final int MENU_HOME_POSITION = 1;
    public static final int MENU_ANALYTICS_POSITION = 2;
    public static final int MENU_CAMPAIGNS_POSITION = 3;
    public static final int MENU_CONFIGURE_POSITION = 4;
    public static final int MENU_SETTING_POSITION = 5;
    public static final int MENU_LOGOUT_POSITION = 6;


    /**
     * Same path as COUPON_GET_ALL_DATA; the campaign section in the URL is what tells the two
     * apart.
     */
    public static final String CAMPAIGN_GET_ALL_DATA = "getData";
    public static final String CAMPAIGN_DELETE_COUPON = "deleteCouponCampaign";
    public static final String CAMPAIGN_ADD_COUPON = "changeCouponCampaign";

    /*********** CONFIGURE SERVER PARAMETERS **************/
    public static final String CONFIGURE_GET_SPLASH_CONFIG = "splashportal";
    public static final String CONFIGURE_GET_SIGNIN_CONFIG = "signin";
    public static final String CONFIGURE_INTERNET_PLAN_CONFIG = "internet";
    public static final String CONFIGURE_UPDATE_SPLASH_CONFIG = "setSplashportal";
    public static final String CONFIGURE_UPDATE_SIGNIN_CONFIG = "setSignin";
    public static final String CONFIGURE_UPDATE_INTERNET_PLAN_CONFIG = "setInternet";

    public static final int QUICKACTION_NEW_COUPON = 1;
    public static final int QUICKACTION_CHECK_COUPON = 2;
}
