/*
 * Fetches customer analytics for one time window from the customers endpoint of the analytics
 * section. The body carries the session token and the window as form fields. Before startRequest,
 * the caller sets the HTTP method with setMethod and builds the body with setRequestBody.
 * startRequest calls constructCorrectUri itself.
 */
package com.torrivia.controller.network;

import android.net.Uri;

import com.torrivia.Utils.Constants;

public class AnalyticsCustomersServerRequest extends TorriViaServerRequest{

    private String actualToken;
    private Constants.AnalyticsTimeWindow analyticsTimeWindow;

    /**
     * A null window becomes TOTAL, so the switch in setRequestBody never gets null.
     */
    public AnalyticsCustomersServerRequest(String actualToken, Constants.AnalyticsTimeWindow analyticsTimeWindow){
        this.actualToken = actualToken;
        if(analyticsTimeWindow == null){
            this.analyticsTimeWindow = Constants.AnalyticsTimeWindow.TOTAL;
        }
        else{
            this.analyticsTimeWindow = analyticsTimeWindow;
        }
    }

    @Override
    public Uri constructCorrectUri() {
        String baseServer = String.format(Constants.BASE_PARAMETRIC_URL, Constants.BASE_SERVER_NAME, Constants.API_SPECIFIC_CALL_ANALYTICS);
        return Uri.parse(baseServer).buildUpon().appendPath(Constants.ANALYTICS_GET_CUSTOMERS_DATA).build();
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * For example, token abc with YESTERDAY gives token=abc&timeWindow=today; the token is
     * inserted without URL encoding.
     */
    @Override
    public void setRequestBody() {
        String timeWindow = "total";

        switch (analyticsTimeWindow){
            case TOTAL: timeWindow = "total";
            break;

            case YESTERDAY: timeWindow = "today";
            break;

            case WEEK: timeWindow = "week";
            break;
        }

        requestBodyParam = String.format("token=%s&timeWindow=%s",actualToken , timeWindow);
    }
}
