/*
 * Shows one coupon's details (name, date range, counters, image, description, an active/expired
 * marker) and a line chart of downloaded against checked counts per day. onCreate loads the auth
 * token, fills the fields from the intent extras or, when the extras carry no name, from a
 * background CouponItemTask. It then starts a CouponDetailTask whose result feeds the chart, and
 * builds the toolbar, chart and layout from those fields. The fields are shared state, written by
 * readExtras and the task callbacks and read by the setup methods, so the setup calls must follow
 * readExtras. The menu either forwards the coupon to EditCouponActivity or posts a delete request
 * and goes back when the server answers OK.
 */
package com.torrivia.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrivia.R;
import com.torrivia.Utils.Constants;
import com.torrivia.Utils.ObscuredSharedPref;
import com.torrivia.controller.exception.TorriViaException;
import com.torrivia.controller.network.DeleteCouponServerRequest;
import com.torrivia.model.network.CouponDetailGraphData;
import com.torrivia.model.network.CouponItem;
import com.torrivia.model.task.CouponDetailTask;
import com.torrivia.model.task.CouponItemTask;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.XLabels;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.NavigableMap;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponDetailActivity extends AppCompatActivity {

    /**
     * Log tag taken from the runtime class, so a subclass would log under its own simple name.
     */
    private final String TAG = this.getClass().getSimpleName();

    private Toolbar toolbar;

    private String id;
    private String name;
    private String description;
    private String photoUri;
    private String startDate;
    /**
     * The yyyyMMdd text, from the intent or the server item; it is what the edit screen receives
     * as startDate.
     */
    private String startDateFormattedForSend;
    private String stopDate;
    private String stopDateFormattedForSend;
    private boolean expired;
    private String numberCoupons;
    private String numberCouponsDownloaded;
    private String numberCouponsRemaining;
    private String numberCouponsChecked;

    /**
     * Set to false when the fields come from extras and to true when they come from the server
     * item.
     */
    private boolean fromHome;

    /**
     * Parsed dates, assigned only by fillAllClassFields.
     */
    private Date startDateRaw;
    private Date stopDateRaw;

    private ImageView expiredCircle;

    /**
     * Stays null until CouponDetailTask returns a result whose error field is not KO;
     * generateXValue checks for that null.
     */
    private CouponDetailGraphData couponDetailGraphData;

    private LineChart lineChart;
    private LineData lineData;
    /**
     * Chart x labels; entry index i in each data set lines up with label i.
     */
    private ArrayList<String> xLineValues;
    /**
     * The days of those labels, in the same order; set by generateXValue.
     */
    private ArrayList<Date> xLineDays;

    /**
     * Static, so every instance shares the token last read by retrieveTokenFromPref; it is null
     * when no AuthToken is stored.
     */
    private static String actualToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait, so rotation does not recreate the activity and restart
        // both tasks.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_coupon_detail);
        // Must run before readExtras and the graph task, since both pass actualToken to their
        // requests.
        retrieveTokenFromPref();
        // A malformed date in the extras throws part way through fillAllClassFields; the error is
        // logged and onCreate goes on with whatever fields were already set.
        try {
            readExtras();
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        // onPostExecute runs on the UI thread after onCreate has returned, so lineChart is already
        // set when the data arrives.
        new CouponDetailTask(this) {
            @Override
            protected void onPostExecute(CouponDetailGraphData graphData) {
                super.onPostExecute(graphData);
                // Only the literal KO, in any case, counts as failure; any other value passes,
                // including null, since equalsIgnoreCase(null) is false.
                if (!("KO".equalsIgnoreCase(graphData.getErrorField()))){
                    couponDetailGraphData = graphData;
                    try {
                        generateDataSetsForLinearGraph();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute(actualToken, id);
        // These read name, dates, counters and lineData, so they must follow readExtras.
        setupToolbar();
        setupLineChart();
        setupCouponDetailLayout();
    }

    public void setupCouponDetailLayout() {
        TextView couponDetailMainText = (TextView) findViewById(R.id.coupon_detail_maintext);
        couponDetailMainText.setText(name);

        TextView couponDetailSubText = (TextView) findViewById(R.id.coupon_detail_subtext);
        // Joins the two display-formatted dates with a spaced dash.
        couponDetailSubText.setText(startDate +" - "+stopDate);

        TextView couponDetailTotal = (TextView) findViewById(R.id.coupon_detail_number_counter_txt);
        couponDetailTotal.setText(numberCoupons);

        TextView couponDetailDownloaded = (TextView) findViewById(R.id.coupon_detail_downloaded_txt);
        couponDetailDownloaded.setText(numberCouponsDownloaded);

        TextView couponDetailRemaining = (TextView) findViewById(R.id.coupon_detail_remaining_txt);
        couponDetailRemaining.setText(numberCouponsRemaining);

        TextView couponDetailChecked = (TextView) findViewById(R.id.coupon_detail_checked_txt);
        couponDetailChecked.setText(numberCouponsChecked);

        ImageView couponDetailImage = (ImageView) findViewById(R.id.coupon_detail_image);
        // An empty URI skips the image load and leaves the layout's default image.
        if(!"".equalsIgnoreCase(photoUri)) {
            Picasso.with(this).load(photoUri).into(couponDetailImage);
        }

        TextView couponDetailDescription = (TextView) findViewById(R.id.coupon_detail_description);
        couponDetailDescription.setText(description);

        expiredCircle = (ImageView) findViewById(R.id.coupon_detail_context_menu_img);
        // Expired coupons get the red_inactive drawable; active ones get green_active.
        expiredCircle.setImageDrawable(expired ? getResources().getDrawable(R.drawable.red_inactive) :getResources().getDrawable(R.drawable.green_active));
    }


    /**
     * With no extras at all, every field keeps its default and no item task is started.
     */
    public void readExtras() throws ParseException {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The id is always read, because both the item task and the graph task need it.
            id = (String) extras.get("id");
            // The presence of a name decides the source: a full set of extras is copied directly,
            // otherwise the coupon is fetched by id.
            if(extras.get("name") != null) {
                fillAllClassFields(extras);
            }else {
                // Runs in the background; its result is applied on the UI thread after onCreate's
                // setup calls have already run, and redraws what they drew.
                new CouponItemTask(CouponDetailActivity.this) {
                    @Override
                    protected void onPostExecute(CouponItem couponItem) {
                        super.onPostExecute(couponItem);
                        updateUiWithServerData(couponItem);
                    }
                }.execute(actualToken, id);
            }
        }

    }

    /**
     * Ignores the item when its error field is KO, leaving all fields as they were.
     */
    private void updateUiWithServerData(CouponItem couponItem) {
        if(!("KO".equalsIgnoreCase(couponItem.getErrorField()))){
            name = couponItem.getCouponItemDataObject().getName();
            description = couponItem.getCouponItemDataObject().getDescription();

            photoUri = couponItem.getCouponItemDataObject().getPhotoUri();
            // Removes the fifth character of the URI; an empty one is skipped as in fillAllClassFields
            if(!"".equalsIgnoreCase(photoUri)) {photoUri = photoUri.substring(0,4) + photoUri.substring(5);}

            startDateFormattedForSend = couponItem.getCouponItemDataObject().getStartDate();
            try {
                // Turns yyyyMMdd text into the d MMM, yyyy display form. If parsing fails, the
                // display field stays unset.
                Date date=new SimpleDateFormat("yyyyMMdd").parse(startDateFormattedForSend);
                startDate = new SimpleDateFormat("d MMM, yyyy").format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            stopDateFormattedForSend = couponItem.getCouponItemDataObject().getStopDate();
            try {
                Date date=new SimpleDateFormat("yyyyMMdd").parse(stopDateFormattedForSend);
                stopDate = new SimpleDateFormat("d MMM, yyyy").format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            expired = couponItem.getCouponItemDataObject().isExpired();
            numberCoupons = couponItem.getCouponItemDataObject().getNumberCoupons();
            numberCouponsDownloaded = couponItem.getCouponItemDataObject().getNumberCouponsDownloaded();
            numberCouponsRemaining = couponItem.getCouponItemDataObject().getNumberCouponsRemaining();
            numberCouponsChecked = couponItem.getCouponItemDataObject().getNumberCouponsChecked();
            // Marks that the data came from the server rather than from extras.
            fromHome = true;
            // onCreate drew the title and layout before this arrived, so they are drawn again.
            toolbar.setTitle(name);
            setupCouponDetailLayout();
        }

    }


    /**
     * Expects every key to be present with the right type. A ParseException from either date stops
     * the copy, and the later fields stay unset.
     */
    private void fillAllClassFields(Bundle extras) throws ParseException {
        name = (String) extras.get("name");
        description = (String) extras.get("description");

        photoUri = (String) extras.get("photoUri");
        // The guard skips the substring step for an empty string, which has fewer than five
        // characters.
        if(!"".equalsIgnoreCase(photoUri)) {photoUri = photoUri.substring(0,4) + photoUri.substring(5);}

        startDateFormattedForSend = (String) extras.get("startDate");
        // The extra arrives as yyyyMMdd; the Date is kept in startDateRaw and reformatted for
        // display.
        startDateRaw = new SimpleDateFormat("yyyyMMdd").parse(startDateFormattedForSend);
        startDate = new SimpleDateFormat("d MMM, yyyy").format(startDateRaw);

        stopDateFormattedForSend = (String) extras.get("stopDate");
        stopDateRaw = new SimpleDateFormat("yyyyMMdd").parse(stopDateFormattedForSend);
        stopDate = new SimpleDateFormat("d MMM, yyyy").format(stopDateRaw);

        // The cast unboxes, so a missing expired extra throws NullPointerException here.
        expired = (Boolean) extras.get("expired");
        numberCoupons = (String) extras.get("numberCoupons");
        numberCouponsDownloaded = (String) extras.get("numberCouponsDownloaded");
        numberCouponsRemaining = (String) extras.get("numberCouponsRemaining");
        numberCouponsChecked = (String) extras.get("numberCouponsChecked");
        fromHome = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_coupon_detail, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent couponEditIntent;

        boolean returnedValue = true;

        switch (item.getItemId()) {

            case R.id.toolbar_coupon_detail_edit:
                couponEditIntent = new Intent(CouponDetailActivity.this, EditCouponActivity.class);
                couponEditIntent.putExtra("id", id);
                couponEditIntent.putExtra("name", name);
                couponEditIntent.putExtra("description", description);
                couponEditIntent.putExtra("photoUri", photoUri);
                // Sends the ForSend strings rather than the display strings, so the edit screen
                // gets the form stored in those fields.
                couponEditIntent.putExtra("startDate", startDateFormattedForSend);
                couponEditIntent.putExtra("stopDate", stopDateFormattedForSend);
                couponEditIntent.putExtra("numberCoupons",numberCoupons);
                couponEditIntent.putExtra("parentType", Constants.NewCouponParent.COUPON_LIST);
                startActivity(couponEditIntent);
                break;

            case R.id.toolbar_coupon_detail_delete:
                createTaskForDeleteAndSendRequest();
                break;

            default:
                // Anything else, such as the up arrow enabled in setupToolbar, is left to the
                // superclass.
                returnedValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnedValue;
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_coupon_detail);
        // Uses name as it stands when onCreate reaches this call.
        toolbar.setTitle(name);
        setSupportActionBar(toolbar);
        // The up arrow is handled by the default branch of onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void generateDataSetsForLinearGraph() throws ParseException {

        // The label count sets the loop bound; each label is one distinct date drawn from either
        // map.
        xLineValues = generateXValue();

        ArrayList<Entry> downloaded = new ArrayList<>();
        ArrayList<Entry> checked = new ArrayList<>();

        // Label i is the day xLineDays.get(i), so each point is looked up by that day; a day that
        // one map lacks counts as zero there.
        NavigableMap<Date, String> downloadedData = couponDetailGraphData.getDownloadedDataObject().getParsedGraphData();
        NavigableMap<Date, String> checkedData = couponDetailGraphData.getCheckedDataObject().getParsedGraphData();

        for (int i = 0; i < xLineValues.size(); i++) {

            Date day = xLineDays.get(i);

            // Map values are converted with Float.valueOf to become y values.
            Float valDownloaded = Float.valueOf(downloadedData.containsKey(day) ? downloadedData.get(day) : "0");

            Float valChecked =Float.valueOf(checkedData.containsKey(day) ? checkedData.get(day) : "0");

            if (!valDownloaded.equals(null) && !valChecked.equals(null)) {

                // x is the loop index, which ties each point to xLineValues.get(i).
                Entry newDownloaded = new Entry(valDownloaded, i);
                Entry newchecked = new Entry(valChecked, i);


                downloaded.add(newDownloaded);
                checked.add(newchecked);
            }
        }
        // The downloaded series takes its legend text and primary fill colour from resources; the
        // checked series below uses the secondary colour.
        LineDataSet downloadedDataSet = new LineDataSet(downloaded, getString(R.string.coupon_detail_pie_x_value_label));
        downloadedDataSet.setFillColor(getResources().getColor(R.color.color_line_chart_primary));

        LineDataSet checkedDataSet = new LineDataSet(checked, getString(R.string.coupon_detail_line_x_label));
        checkedDataSet.setFillColor(getResources().getColor(R.color.color_line_chart_secondary));


        ArrayList<LineDataSet> lineDataSets = new ArrayList<>();

        lineDataSets.add(downloadedDataSet);
        lineDataSets.add(checkedDataSet);


        // Both series share the same style: filled area, no point circles, 2-pixel lines.
        for(LineDataSet set:lineDataSets) {
            set.setDrawFilled(true);
            set.setDrawCircles(false);
            set.setLineWidth(2f);
        }


        // LineData pairs the labels with both series before the chart receives it.
        lineData = new LineData(xLineValues, lineDataSets);
        if (lineChart != null) {
            lineChart.setData(lineData);
            // Replays the two-second entry animation for the new data.
            lineChart.animateXY(2000, 2000);
        }


    }

    /**
     * Builds the x labels as the sorted union of both maps' date keys, formatted as dd MMM. If
     * downloaded has keys {a, b} and checked has {b, c}, the TreeSet holds a, b, c in date order
     * and three labels come back. Null graph data gives an empty list.
     */
    private ArrayList<String> generateXValue() throws ParseException {

        SortedSet<Date> sortedDays = new TreeSet<Date>();
        ArrayList<Date> mergedXValues = new ArrayList<>();
        ArrayList<String> returnedValues = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("dd MMM");

        if (couponDetailGraphData != null) {
            for (Date s : couponDetailGraphData.getDownloadedDataObject().getParsedGraphData().keySet()) {
                sortedDays.add(s);
            }
            for (Date b : couponDetailGraphData.getCheckedDataObject().getParsedGraphData().keySet()) {
                sortedDays.add(b);
            }
        }

        for(Date s: sortedDays){
            mergedXValues.add(s);
        }
        xLineDays = mergedXValues;

        for(Date date:mergedXValues){
            returnedValues.add(format.format(date));
        }
        return returnedValues;
    }

    /**
     * Configures a scrollable chart that cannot be zoomed, with no legend, no border, no highlight
     * and no vertical grid, and values starting at zero.
     */
    private void setupLineChart() {

        lineChart = (LineChart) findViewById(R.id.new_returning_coupon_detail_graph);
        lineChart.setBackgroundColor(Color.parseColor("#fff0f0f0"));
        lineChart.setStartAtZero(true);
        lineChart.setDrawYValues(false);
        lineChart.setNoDataText(getResources().getString(R.string.no_chart_data_error));
        XLabels xLabels = lineChart.getXLabels();
        xLabels.setPosition(XLabels.XLabelPosition.BOTTOM);
        lineChart.setDrawBorder(false);
        lineChart.setDrawLegend(false);
        lineChart.setHighlightEnabled(false);
        lineChart.setDescription("");
        lineChart.setTouchEnabled(true);
        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(false);
        lineChart.setDrawGridBackground(false);
        lineChart.setDrawVerticalGrid(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        // lineData has not been assigned yet during onCreate, so real data only arrives later
        // through generateDataSetsForLinearGraph.
        lineChart.setData(lineData);
        lineChart.animateXY(2000, 2000);

    }

    private void retrieveTokenFromPref() {
        // The token lives in the private preferences file named SharedPreferences and is read
        // through ObscuredSharedPref, with null as the default.
        SharedPreferences prefs = getSharedPreferences("SharedPreferences", MODE_PRIVATE);
        actualToken = ( new ObscuredSharedPref(this,prefs)).getString("AuthToken",null);
    }

    private void createTaskForDeleteAndSendRequest() {
        // The network call runs off the UI thread; the toast and navigation happen back on it in
        // onPostExecute.
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject serverResponse = null;
                DeleteCouponServerRequest deleteCouponServerRequest = new DeleteCouponServerRequest(actualToken, id);
                deleteCouponServerRequest.setMethod("POST");
                // The body is set after the method and before startRequest.
                deleteCouponServerRequest.setRequestBody();

                try {
                    serverResponse = deleteCouponServerRequest.startRequest();
                } catch (TorriViaException e) {
                    e.printStackTrace();
                }
                return serverResponse;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                // result stays null when there is no response or the JSON has no result key, and
                // either case falls to the error toast.
                String result = null;
                if (jsonObject != null) {
                    try {
                        result = jsonObject.getString("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if ("OK".equalsIgnoreCase(result)) {
                    Toast.makeText(CouponDetailActivity.this, getString(R.string.config_signin_coupon_deleted), Toast.LENGTH_LONG).show();
                    // On success the activity leaves through the normal back navigation.
                    CouponDetailActivity.this.onBackPressed();
                } else {
                    Toast.makeText(CouponDetailActivity.this, getString(R.string.config_singin_error_saving_data), Toast.LENGTH_LONG).show();
                }
                Log.d(TAG, "Server response: " + jsonObject);
            }
        }.execute();

    }
}
