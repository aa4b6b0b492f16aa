/*
 * Fetches visit analytics for one time window from the visits endpoint of the analytics section.
 * It sends the same form body as the customers request. setMethod and setRequestBody must both be
 * called before startRequest, which reads the method and body and builds the URI itself.
 */
package com.torrivia.controller.network;

import android.net.Uri;

import com.torrivia.Utils.Constants;

public class AnalyticsVisitsServerRequest extends TorriViaServerRequest {

    private String actualToken;
    private Constants.AnalyticsTimeWindow analyticsTimeWindow;

    /**
     * A missing window falls back to TOTAL, which keeps the switch in setRequestBody from
     * receiving null.
     */
    public AnalyticsVisitsServerRequest(String actualToken, Constants.AnalyticsTimeWindow analyticsTimeWindow) {
        this.actualToken = actualToken;
        if (analyticsTimeWindow == null) {
            this.analyticsTimeWindow = Constants.AnalyticsTimeWindow.TOTAL;
        } else {
            this.analyticsTimeWindow = analyticsTimeWindow;
        }
    }

    @Override
    public Uri constructCorrectUri() {
        String baseServer = String.format(Constants.BASE_PARAMETRIC_URL, Constants.BASE_SERVER_NAME, Constants.API_SPECIFIC_CALL_ANALYTICS);
        return Uri.parse(baseServer).buildUpon().appendPath(Constants.ANALYTICS_GET_VISITS_DATA).build();
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * WEEK with token abc gives token=abc&timeWindow=week; the local default of total only stays
     * if a new enum value is added without a case here.
     */
    @Override
    public void setRequestBody() {
        String timeWindow = "total";

        switch (analyticsTimeWindow) {
            case TOTAL:
                timeWindow = "total";
                break;

            case YESTERDAY:
                timeWindow = "today";
                break;

            case WEEK:
                timeWindow = "week";
                break;
        }

        requestBodyParam = String.format("token=%s&timeWindow=%s", actualToken, timeWindow);
    }
}
