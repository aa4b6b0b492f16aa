/*
 * Shows a coupon overview screen: two counters and a downloaded-versus-remaining pie chart above a
 * list split into active and expired coupons. onCreate reads the counters from intent extras,
 * persisting them or restoring the last saved copy, and reads the auth token that every network
 * call uses. Each onResume reloads the list through CouponListTask and hands it to
 * attachAdapterData, which builds or refreshes the adapter and wires row clicks. A row's popup
 * menu routes back to onMenuItemClick, which either opens the edit screen or posts a delete and
 * then reloads the list.
 */
package com.torrivia.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrivia.R;
import com.torrivia.Utils.Constants;
import com.torrivia.Utils.ObscuredSharedPref;
import com.torrivia.controller.exception.TorriViaException;
import com.torrivia.controller.network.DeleteCouponServerRequest;
import com.torrivia.model.network.CouponList;
import com.torrivia.model.task.CouponListTask;
import com.torrivia.ui.adapters.CouponListAdapter;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the popup menu listener, so the edit and delete choices for a row arrive
 * in onMenuItemClick rather than in the adapter.
 */
public class CouponActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener{
    private final String TAG = getClass().getSimpleName();

    private TextView activeCampaignStaticPie, downloadedCounterText;
    /**
     * Stays 0 when the intent has no "fragmentPosition" extra, and onOptionsItemSelected treats 0
     * the same as -1.
     */
    private int parentFragmentPosition;
    private Toolbar toolbar;
    private String downloadedCoupon, activeCampaign, downloadedPercentage, actualToken;
    private PieChart downloadedPieChart;
    private PieData pieData;
    private RecyclerView recyclerView;
    private CouponListAdapter couponListAdapter;
    private CouponList couponList;
    /**
     * Adapter position of the row whose popup menu was opened last; createIntentAndStartActivity
     * reads it to pick the coupon to edit.
     */
    private static int popUpLastPosition;
    private FrameLayout progressBarContainer;
    private ImageButton addCouponButton;
    /**
     * Coupon id captured when the popup opens; the delete task reads it on its background thread.
     */
    private String idOfLastSelectedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_coupon);

        // The token has to be loaded here because onResume, which always follows onCreate, passes
        // it to CouponListTask.
        retrieveTokenFromPref();
        setupToolbar();

        if (getIntent().getIntExtra("fragmentPosition", -1) != -1)
            parentFragmentPosition = getIntent().getIntExtra("fragmentPosition", -1);

        //Setup Static pie
        activeCampaignStaticPie = (TextView) findViewById(R.id.coupon_detail_static_pie);
        //Setup downloaded pie
        downloadedPieChart = (PieChart) findViewById(R.id.coupon_detail_downloaded_chart);
        downloadedCounterText = (TextView) findViewById(R.id.coupon_list_pie_counter_downloaded);

        //Setup progressBar
        progressBarContainer = (FrameLayout) findViewById(R.id.progressContainer);

        //Setup new coupon button
        addCouponButton = (ImageButton) findViewById(R.id.coupon_list_add_new_button);
        addCouponButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CouponActivity.this, NewCouponActivity.class);
                intent.putExtra("parentType", Constants.NewCouponParent.COUPON_LIST);
                CouponActivity.this.startActivity(intent);
            }
        });

        // Each extra is read as an int with -1 as the default and turned into a string, so the
        // text "-1" marks a missing extra; for example, an extra of 12 becomes "12".
        downloadedCoupon = String.valueOf(getIntent().getIntExtra("CouponDownloaded", -1));
        activeCampaign = String.valueOf(getIntent().getIntExtra("ActiveCampaign", -1));
        downloadedPercentage = String.valueOf(getIntent().getIntExtra("CouponDownloadedPercentage", -1));

        //Save the values in the preferences, or restore them when the intent has none
        if(!downloadedCoupon.equalsIgnoreCase("-1") && !activeCampaign.equalsIgnoreCase("-1") && !downloadedPercentage.equalsIgnoreCase("-1")){
            SharedPreferences.Editor editor = getSharedPreferences("CounterReminderCoupon", MODE_PRIVATE).edit();
            editor.putString("downloadedCoupon", downloadedCoupon);
            editor.putString("activeCampaign", activeCampaign);
            editor.putString("downloadedPercentage", downloadedPercentage);
            // commit writes synchronously, so the values are stored before the screen finishes
            // building.
            editor.commit();
        }
        else{
            SharedPreferences prefs = getSharedPreferences("CounterReminderCoupon",MODE_PRIVATE);
            downloadedCoupon = prefs.getString("downloadedCoupon", "");
            activeCampaign = prefs.getString("activeCampaign", "");
            downloadedPercentage = prefs.getString("downloadedPercentage", "");
        }

        //Setup downloadedTextCounter
        Spannable downloadedCounterSpan = new SpannableString(downloadedCoupon + getString(R.string.coupon_downloaded_pie_string));
        // The span covers only the leading number. With "12" it enlarges characters 0 to 2 to 2.4
        // times the normal size and leaves the label text from the string resource at normal size.
        downloadedCounterSpan.setSpan(new RelativeSizeSpan(2.4f), 0, downloadedCoupon.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        downloadedCounterText.setText(downloadedCounterSpan);

        //Setup activeCampaigTexts
        Spannable activeCampaignSpan = new SpannableString(this.activeCampaign + getString(R.string.active_campaign_pie_string));
        activeCampaignSpan.setSpan(new RelativeSizeSpan(2.4f), 0, activeCampaign.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        activeCampaignStaticPie.setText(activeCampaignSpan);

        //Setup pieChart
        generateDataForPies();
        setupPieChartUi();

        recyclerView = (RecyclerView) findViewById(R.id.coupon_details_cardview);
        // Declares that item changes never resize the RecyclerView itself, which lets it skip full
        // relayouts.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every resume, so coupons added or edited in the screens started from here
        // show up on return. The add button stays disabled while the load runs.
        new CouponListTask(this){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBarContainer.setVisibility(View.VISIBLE);
                addCouponButton.setClickable(false);
                addCouponButton.setEnabled(false);
            }

            @Override
            protected void onPostExecute(CouponList loadedCouponList) {
                super.onPostExecute(loadedCouponList);
                attachAdapterData(loadedCouponList);
                progressBarContainer.setVisibility(View.GONE);
                addCouponButton.setClickable(true);
                addCouponButton.setEnabled(true);
            }
        }.execute(actualToken);
    }

    /**
     * Keeps the loaded list in couponList, which both generate methods read, so it is assigned
     * before they are called. The first call creates and attaches the adapter, and later calls
     * only swap its two lists. The click listener is set again on each call.
     */
    private void attachAdapterData(CouponList loadedCouponList) {
        Log.d(TAG, "ServerResponse : " + loadedCouponList.toString());
        this.couponList = loadedCouponList;
        if (couponListAdapter == null) {
            couponListAdapter = new CouponListAdapter(this, generateActiveCouponList(), generateExpiredCouponList(), R.layout.row_card_coupon_list);
            recyclerView.setAdapter(couponListAdapter);
        } else
            couponListAdapter.setListItems(generateActiveCouponList(), generateExpiredCouponList());

        couponListAdapter.setOnItemClickListener(new CouponListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter reports clicks from two kinds of views: the ImageButton opens the
                // row's context menu, and the RelativeLayout row body opens the detail screen.
                if(view instanceof ImageButton){
                    switch (view.getId()){
                        case R.id.coupon_detail_context_menu_img:
                            PopupMenu popupMenu = new PopupMenu(CouponActivity.this, view);
                            popupMenu.getMenuInflater().inflate(R.menu.menu_contextual_coupon_list, popupMenu.getMenu());
                            popUpLastPosition = position;
                            popupMenu.setOnMenuItemClickListener(CouponActivity.this);
                            popupMenu.show();
                            // Stores both the position and the coupon id, because edit works from
                            // the position and delete works from the id.
                            idOfLastSelectedItem = couponListAdapter.getItem(position).getId();
                            break;
                    }
                }
                else if(view instanceof RelativeLayout){
                    // Position 0 and the expired header position are section headers, not coupons,
                    // so clicks on them are ignored.
                    if(position != 0 && position != couponListAdapter.getExpiredHeaderPositionForClick()){
                        //Get the coupon
                        CouponList.CouponListDataObject item = couponListAdapter.getItem(position);
                        Intent intent = new Intent(CouponActivity.this, CouponDetailActivity.class);
                        intent.putExtra("id", item.getId());
                        intent.putExtra("name", item.getName());
                        intent.putExtra("description", item.getDescription());
                        intent.putExtra("photoUri", item.getPhotoUri());
                        intent.putExtra("startDate", item.getStartDate());
                        intent.putExtra("stopDate", item.getStopDate());
                        intent.putExtra("expired", item.isExpired());
                        intent.putExtra("numberCoupons", item.getNumberCoupons());
                        intent.putExtra("numberCouponsDownloaded", item.getNumberCouponsDownloaded());
                        intent.putExtra("numberCouponsRemaining", item.getNumberCouponsRemaining());
                        intent.putExtra("numberCouponsChecked", item.getNumberCouponsChecked());
                        startActivity(intent);
                    }
                }
            }
        });

    }

    /**
     * Keeps the server's order and takes only expired items; generateActiveCouponList takes the
     * rest, so every coupon lands in exactly one section.
     */
    private List<CouponList.CouponListDataObject> generateExpiredCouponList() {
        ArrayList<CouponList.CouponListDataObject> tempExpired = new ArrayList<CouponList.CouponListDataObject>();
        for (CouponList.CouponListDataObject item : this.couponList.getCouponListDataObjectList()) {
            if (item.isExpired())
                tempExpired.add(item);
        }
        return tempExpired;
    }

    private List<CouponList.CouponListDataObject> generateActiveCouponList() {
        ArrayList<CouponList.CouponListDataObject> tempActive = new ArrayList<CouponList.CouponListDataObject>();
        for (CouponList.CouponListDataObject item : this.couponList.getCouponListDataObjectList()) {
            if (!item.isExpired())
                tempActive.add(item);
        }
        return tempActive;
    }

    private void setupPieChartUi() {
        // The hole radius of 80 leaves a thin ring. Value labels, x labels, the legend, the
        // description and the center text are all turned off, so the chart shows only the two
        // colored slices.
        downloadedPieChart.setHoleRadius(80f);
        downloadedPieChart.setTransparentCircleRadius(100f);
        downloadedPieChart.setDescription("");
        downloadedPieChart.setDrawYValues(false);
        downloadedPieChart.setDrawCenterText(false);
        // Text that the chart shows when it has no data.
        downloadedPieChart.setNoDataText(getResources().getString(R.string.no_chart_data_error));
        downloadedPieChart.setDrawLegend(false);
        downloadedPieChart.setDrawHoleEnabled(true);
        downloadedPieChart.setDrawXValues(false);
        downloadedPieChart.setRotationEnabled(false);
        downloadedPieChart.setRotationAngle(-340f);
        downloadedPieChart.setUsePercentValues(false);
        downloadedPieChart.setHoleColor(getResources().getColor(R.color.color_background_list));

        downloadedPieChart.setData(pieData);

        // Runs a 2500 ms entry animation on both axes each time the screen is created.
        downloadedPieChart.animateXY(2500, 2500);
    }

    private void generateDataForPies() {
        //Setup downloaded pie
        ArrayList<Entry> yVals = new ArrayList<Entry>();
        // downloadedPercentage has to be a numeric string here. For example, "30" gives a
        // downloaded slice of 30 and a remaining slice of 100 - 30 = 70.
        Float downloadedPercent = Float.valueOf(downloadedPercentage);
        float remainingPercent = 100f - downloadedPercent;
        // The remaining slice is added first and the downloaded slice second, so they take the
        // first and second colors and x labels in that order.
        yVals.add(new Entry(remainingPercent, 1));
        yVals.add(new Entry(downloadedPercent, 2));


        ArrayList<String> xVals = new ArrayList<String>();
        xVals.add(getString(R.string.total_coupon_x_value_pie));
        xVals.add("Perc Downloaded");

        PieDataSet pieDataSet = new PieDataSet(yVals, getString(R.string.coupon_downloaded_label));
        pieDataSet.setSliceSpace(0f);

        // The array holds color resource ids, and the Context overload turns them into actual
        // color values.
        pieDataSet.setColors(new int[]{R.color.color_pie_chart_primary, R.color.color_pie_chart_secondary}, this);

        pieData = new PieData(xVals, pieDataSet);
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_coupon_list);
        if (toolbar != null)
            setSupportActionBar(toolbar);

        // Shows the up arrow, which onOptionsItemSelected handles as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returningValue = false;
        if (item.getItemId() == android.R.id.home) {
            Intent upIntent = new Intent(this, BasicActivity.class);
            //Go back to the parent fragment position, or to position 3 when none was passed
            if (this.parentFragmentPosition != -1 && this.parentFragmentPosition != 0)
                upIntent.putExtra("fragmentPosition", this.parentFragmentPosition);
            else
                upIntent.putExtra("fragmentPosition", Constants.MENU_CAMPAIGNS_POSITION);
            // navigateUpTo returns to BasicActivity with the chosen fragment position as an extra.
            NavUtils.navigateUpTo(this, upIntent);
            returningValue = true;
        } else
            returningValue = super.onOptionsItemSelected(item);
        return returningValue;
    }

    private void retrieveTokenFromPref() {
        // The token is read through ObscuredSharedPref wrapping the private "SharedPreferences"
        // file. It is null when no "AuthToken" entry exists.
        ObscuredSharedPref obscuredSharedPref = new ObscuredSharedPref(this, this.getSharedPreferences("SharedPreferences", MODE_PRIVATE));
        actualToken = obscuredSharedPref.getString("AuthToken", null);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean returnValue = false;
        // Menu items other than edit and delete fall through and return false, which leaves them
        // unhandled.
        switch (item.getItemId()){
            case R.id.edit_coupon:
                this.createIntentAndStartActivity();
                returnValue = true;
                break;
            case R.id.delete_coupon:
                this.createTaskForDeleteAndSendRequest();
                returnValue = true;
                break;
        }
        return returnValue;
    }

    private void createTaskForDeleteAndSendRequest() {
        // The delete runs in three steps. It disables the UI, sends the request off the main
        // thread, then checks the "result" field and, on "OK", reloads the list.
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBarContainer.setVisibility(View.VISIBLE);
                addCouponButton.setClickable(false);
                addCouponButton.setEnabled(false);
            }

            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject serverResponse = null;
                // Uses the id captured when the popup opened, so the request targets the row whose
                // menu was used.
                DeleteCouponServerRequest deleteCouponServerRequest = new DeleteCouponServerRequest(actualToken, idOfLastSelectedItem);
                deleteCouponServerRequest.setMethod("POST");
                deleteCouponServerRequest.setRequestBody();
                try {
                    // A TorriViaException is caught here, so serverResponse stays null and
                    // onPostExecute reports the error.
                    serverResponse = deleteCouponServerRequest.startRequest();
                } catch (TorriViaException e) {
                    e.printStackTrace();
                }
                return serverResponse;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                // result stays null when there was no response or the "result" key could not be
                // read, and both cases lead to the error toast below.
                String result = null;

                try {
                    if (jsonObject != null)
                        result = jsonObject.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Calling equalsIgnoreCase on the literal means a null result simply counts as a
                // failure.
                if ("OK".equalsIgnoreCase(result)) {
                    Toast.makeText(CouponActivity.this, CouponActivity.this.getString(R.string.config_signin_coupon_deleted), Toast.LENGTH_LONG).show();

                    // A second CouponListTask fetches the list after the deletion. The progress
                    // overlay and the add button are restored in its onPostExecute on this path.
                    new CouponListTask(CouponActivity.this){
                        @Override
                        protected void onPostExecute(CouponList loadedCouponList) {
                            super.onPostExecute(loadedCouponList);
                            // refreshAndAttachAdapterData needs an existing adapter. Here one
                            // exists because a delete can only start from a popup that an attached
                            // adapter opened.
                            refreshAndAttachAdapterData(loadedCouponList);

                            // Redraws the campaign counter with the same 2.4x rule as onCreate,
                            // using the activeCampaign string the activity currently holds.
                            Spannable activeCampaignSpan = new SpannableString(activeCampaign + getString(R.string.active_campaign_pie_string));
                            activeCampaignSpan.setSpan(new RelativeSizeSpan(2.4f), 0, activeCampaign.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            activeCampaignStaticPie.setText(activeCampaignSpan);

                            progressBarContainer.setVisibility(View.GONE);
                            addCouponButton.setClickable(true);
                            addCouponButton.setEnabled(true);
                        }
                    }.execute(actualToken);

                } else {
                    Toast.makeText(CouponActivity.this, CouponActivity.this.getString(R.string.config_singin_error_saving_data), Toast.LENGTH_LONG).show();
                }
                Log.d(TAG, "Server response: " + jsonObject);
            }
        }.execute();

    }

    /**
     * Swaps the adapter's lists without replacing the adapter or its click listener.
     */
    private void refreshAndAttachAdapterData(CouponList loadedCouponList) {
        this.couponList = loadedCouponList;
        couponListAdapter.setListItems(generateActiveCouponList(), generateExpiredCouponList());
    }

    private void createIntentAndStartActivity() {
        Intent intent =new Intent(CouponActivity.this, EditCouponActivity.class);
        // Does nothing when there is no adapter or the stored position is a header, so no screen
        // opens for header rows.
        if(couponListAdapter != null && popUpLastPosition != 0 && popUpLastPosition != couponListAdapter.getExpiredHeaderPositionForClick()){
            CouponList.CouponListDataObject item = couponListAdapter.getItem(popUpLastPosition);
            intent.putExtra("id", item.getId());
            intent.putExtra("name", item.getName());
            intent.putExtra("description", item.getDescription());
            intent.putExtra("photoUri", item.getPhotoUri());
            intent.putExtra("startDate", item.getStartDate());
            intent.putExtra("stopDate", item.getStopDate());
            intent.putExtra("numberCoupons", item.getNumberCoupons());
            // Gives EditCouponActivity the same parent type that the add button passes to
            // NewCouponActivity, marking the coupon list as the caller.
            intent.putExtra("parentType", Constants.NewCouponParent.COUPON_LIST);
            startActivity(intent);
        }
    }
}
