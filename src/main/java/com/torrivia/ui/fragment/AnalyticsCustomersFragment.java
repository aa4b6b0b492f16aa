/*
 * Shows customer analytics for one token as five charts and three text counters, and lets the user
 * switch the time window. A server task started in onCreate fetches the data; each of the three
 * buttons cancels any task still running and starts a new one for its window. A result marked "OK"
 * is stored in analyticsCustomersItem. setDataInsideGraphs then turns it into cached chart data
 * fields and pushes them to whichever views already exist. The first result may arrive before or
 * after onViewCreated, so the setUp methods also attach those cached fields, and either order
 * fills the charts. Touch callbacks from the scroll view slide the bar of window buttons in and
 * out.
 */
package com.torrivia.ui.fragment;

import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrivia.R;
import com.torrivia.Utils.Constants;
import com.torrivia.model.network.AnalyticsCustomersItem;
import com.torrivia.model.task.AnalyticsCustomersServerTask;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

import java.util.ArrayList;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONException;

/**
 * Fragment to display chart information about customers
 */
public class AnalyticsCustomersFragment extends Fragment implements View.OnClickListener, ObservableScrollViewCallbacks{

    private static final String TAG = AnalyticsCustomersFragment.class.getSimpleName();

    /**
     * The last result whose result field was "OK". Every set*Data method reads it, so it must be
     * non-null before setDataInsideGraphs runs.
     */
    private AnalyticsCustomersItem analyticsCustomersItem;
    private BarChart ageBarChart;
    /**
     * Chart views stay null until onViewCreated finds them. The set*Data methods check for null
     * before touching them, so they can run before the view exists.
     */
    private PieChart devicePieChart, femaleUsersPieChart, maleUsersPieChart, returningUserPieChart;
    /**
     * Chart data built from the last accepted result. It is cached so the setUp methods can attach
     * it when the views are created after the data arrived.
     */
    private BarData ageBarChartData;
    private PieData returningUsersPieData, maleUsersPieChartData, femaleUsersPieChartData, devicePieChartData;
    private TextView usersCounterStaticPie;
    private LinearLayout buttonContainer;
    private ObservableScrollView observableScrollView;
    private TextView centralReturningUserPieTextPercentage, femaleUsersPieChartCenterText, maleUsersPieChartCenterText;
    /**
     * Slide animations for the button bar. They are loaded in onViewCreated and started by the
     * touch callbacks.
     */
    Animation slideDown, slideUp;
    /**Buttons to select period time to change graphics information**/
    private Button allDataButton, yesterdayDataButton, lastWeekDataButton;
    /**
     * Token read from the fragment arguments and passed to every server task's execute call.
     */
    private String actualToken;
    /**
     * Duration in milliseconds for both the X and Y chart animations, used by every setUp and
     * set*Data method.
     */
    private final int ANIMATE_TIME = 1000;

    /**
     * The most recently started server task. onClick reads its status and cancels it if it is
     * unfinished before replacing it.
     */
    private AsyncTask analyticsCustomersItemAsyncTask;

    /**
     * Stores the token under the "token" argument key so onCreate can read it back, also when the
     * framework recreates the fragment through the empty constructor.
     */
    public static AnalyticsCustomersFragment newInstance(String actualToken) {
        AnalyticsCustomersFragment fragment = new AnalyticsCustomersFragment();
        Bundle args = new Bundle();
        args.putString("token", actualToken);
        fragment.setArguments(args);
        return fragment;
    }

    public AnalyticsCustomersFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            actualToken = getArguments().getString("token");
        }
        // Fetches the all-time data as soon as the fragment is created, before any view exists.
        // The result is only kept when the result field is "OK" and the fragment is still
        // attached to its activity. The chart data fields it fills
        // are picked up later by the setUp methods in onViewCreated, and each chart is also
        // updated directly once it exists.
        analyticsCustomersItemAsyncTask = new AnalyticsCustomersServerTask(getActivity(), null){
            @Override
            protected void onPostExecute(AnalyticsCustomersItem analyticsCustomersItem) {
                super.onPostExecute(analyticsCustomersItem);
                // onPostExecute runs on the main thread, so fields and views can be touched here.
                // isAdded guards against a result arriving after the fragment has left its
                // activity, when getActivity would return null.
                if("OK".equals(analyticsCustomersItem.getResultField()) && isAdded()) {
                    AnalyticsCustomersFragment.this.analyticsCustomersItem = analyticsCustomersItem;
                    setDataInsideGraphs();
                }
            }
        }.execute(actualToken);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        usersCounterStaticPie = (TextView) view.findViewById(R.id.analytics_customers_total_users_static_pie);
        centralReturningUserPieTextPercentage = (TextView) view.findViewById(R.id.analytics_customers_returning_users_counter_text);
        femaleUsersPieChartCenterText = (TextView) view.findViewById(R.id.analytics_customers_female_piechart_text);
        maleUsersPieChartCenterText = (TextView) view.findViewById(R.id.analytics_customers_male_piechart_text);
        buttonContainer = (LinearLayout) view.findViewById(R.id.analytics_bottom_menu_container);
        observableScrollView = (ObservableScrollView) view.findViewById(R.id.analytics_observable_scrollview_customers);
        // This fragment receives the scroll view's touch callbacks that show and hide the button
        // bar.
        observableScrollView.setScrollViewCallbacks(this);
        slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_out_bottom);
        slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_in_bottom);
        allDataButton = (Button) view.findViewById(R.id.analytics_all_data_button);
        allDataButton.setOnClickListener(this);
        lastWeekDataButton = (Button) view.findViewById(R.id.analytics_last_week_button);
        lastWeekDataButton.setOnClickListener(this);
        yesterdayDataButton = (Button) view.findViewById(R.id.analytics_yesterday_data_button);
        yesterdayDataButton.setOnClickListener(this);
        // Marks all data as the initial choice. The request made in onCreate passes null rather
        // than one of the time window constants used by the buttons.
        allDataButton.setSelected(true);
        // Each setUp call attaches whatever cached data exists, which is null on a first creation
        // before any response. The check below then fills in data that arrived earlier.
        setUpReturningUserPieChart(view);
        setUpGenderPieChart(view);
        setUpAgeBarChart(view);
        setUpDevicesPieChart(view);
        // Data fetched before this view was created, for example when the view is rebuilt, is
        // turned into chart data again and written to the views found above.
        if(analyticsCustomersItem != null){
            setDataInsideGraphs();
        }
    }

    /**
     * Method to associate data to device android pie-chart and define behavior
     * @param view - View object containing xml view were PieChart fragment is located
     */
    private void setUpDevicesPieChart(View view) {
        devicePieChart = (PieChart) view.findViewById(R.id.analytics_customers_device_piechart);
        devicePieChart.setDescription("");
        devicePieChart.setDrawYValues(true);
        devicePieChart.setDrawCenterText(false);
        devicePieChart.setDrawLegend(true);
        devicePieChart.setNoDataText(getResources().getString(R.string.no_chart_data_error));
        devicePieChart.setDrawHoleEnabled(false);
        devicePieChart.setDrawXValues(false);
        devicePieChart.setRotationEnabled(false);
        // Slices are labelled with their share of the total rather than the raw values from the
        // server.
        devicePieChart.setUsePercentValues(true);
        // devicePieChartData is null until the first response arrives. The chart then shows the
        // no-data text until setDevicePieChartData supplies data.
        devicePieChart.setData(devicePieChartData);
        devicePieChart.animateXY(ANIMATE_TIME, ANIMATE_TIME);

        // The legend is positioned only once data exists. Otherwise setDevicePieChartData positions it
        // when the data arrives.
        if(devicePieChartData != null){
            Legend legend = devicePieChart.getLegend();
            legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);
        }
    }

    /**
     * Method to associate data to demographical age bar-chart and define behavior
     * @param view - View object containing xml view were BarChart fragment is located
     */
    private void setUpAgeBarChart(View view) {
        ageBarChart = (BarChart) view.findViewById(R.id.analytics_customers_age_barchart);
        ageBarChart.setDrawYValues(true);
        ageBarChart.setDrawXLabels(true);
        ageBarChart.setNoDataText(getResources().getString(R.string.no_chart_data_error));
        XLabels xLabels = ageBarChart.getXLabels();
        xLabels.setPosition(XLabels.XLabelPosition.BOTTOM);
        xLabels.setSpaceBetweenLabels(0);
        xLabels.setAvoidFirstLastClipping(true);
        xLabels.setCenterXLabelText(false);
        YLabels yLabels = ageBarChart.getYLabels();
        yLabels.setTextColor(getResources().getColor(R.color.color_background_list));
        ageBarChart.setDrawValueAboveBar(true);
        ageBarChart.setDescription("");
        ageBarChart.set3DEnabled(false);
        ageBarChart.setDoubleTapToZoomEnabled(false);
        // The value axis is allowed to begin above zero rather than being forced to start at zero.
        ageBarChart.setStartAtZero(false);
        ageBarChart.setDrawBarShadow(false);
        ageBarChart.setDrawLegend(false);
        ageBarChart.setDrawYLabels(false);
        ageBarChart.setDrawGridBackground(false);
        ageBarChart.setDrawHorizontalGrid(true);
        ageBarChart.setDrawVerticalGrid(false);
        ageBarChart.setDrawBorder(false);
        ageBarChart.setPinchZoom(false);
        // This is the View rotation, so the whole chart, including its labels, is drawn turned by
        // 90 degrees.
        ageBarChart.setRotation(90);
        ageBarChart.setData(ageBarChartData);
        ageBarChart.animateXY(ANIMATE_TIME, ANIMATE_TIME);
    }

    /**
     * Method to associate data to demographical gender pie-chart and define behavior
     * @param view - View object containing xml view were PieChart fragment is located
     */
    private void setUpGenderPieChart(View view) {
        // Each gender pie reads only its own cached data field, so the two setups do not depend on
        // each other.
        setUpMalePieChart(view);
        setUpFemalePieChart(view);
    }


    /**
     * Method used to setUp the generic Female ChartPie behavior
     * @param view - View object containing xml view were PieChart fragment is located
     */
    private void setUpFemalePieChart(View view) {
        femaleUsersPieChart = (PieChart) view.findViewById(R.id.analytics_customers_female_piechart);
        femaleUsersPieChart.setHoleRadius(80f);
        femaleUsersPieChart.setTransparentCircleRadius(100f);
        femaleUsersPieChart.setDescription("");
        femaleUsersPieChart.setNoDataText(getResources().getString(R.string.no_chart_data_error));
        femaleUsersPieChart.setDrawYValues(false);
        femaleUsersPieChart.setDrawCenterText(false);
        femaleUsersPieChart.setDrawLegend(false);
        femaleUsersPieChart.setDrawHoleEnabled(true);
        femaleUsersPieChart.setDrawXValues(false);
        femaleUsersPieChart.setRotationEnabled(false);
        // With rotation disabled, this angle fixes where the first slice starts. The male and
        // returning-user pies use the same value, so all three rings line up alike.
        femaleUsersPieChart.setRotationAngle(-340);
        femaleUsersPieChart.setUsePercentValues(false);
        // The paint the chart returns here is recoloured in place to the primary text colour.
        Paint paintCenterText = femaleUsersPieChart.getPaint(14);
        paintCenterText.setColor(getResources().getColor(R.color.color_primary_text));
        femaleUsersPieChart.setData(femaleUsersPieChartData);
        femaleUsersPieChart.animateXY(ANIMATE_TIME, ANIMATE_TIME);
    }


    /**
     * Method used to setUp the generic male ChartPie behavior
     * @param view - View object containing xml view were PieChart fragment is located
     */
    private void setUpMalePieChart(View view) {
        // Configured the same way as the female and returning-user pies: a large hole leaving a
        // ring, no labels or legend, and raw values instead of percentages.
        maleUsersPieChart = (PieChart) view.findViewById(R.id.analytics_customers_male_piechart);
        maleUsersPieChart.setHoleRadius(80f);
        maleUsersPieChart.setTransparentCircleRadius(100f);
        maleUsersPieChart.setDescription("");
        maleUsersPieChart.setNoDataText(getResources().getString(R.string.no_chart_data_error));
        maleUsersPieChart.setDrawYValues(false);
        maleUsersPieChart.setDrawCenterText(false);
        maleUsersPieChart.setDrawLegend(false);
        maleUsersPieChart.setDrawHoleEnabled(true);
        maleUsersPieChart.setDrawXValues(false);
        maleUsersPieChart.setRotationEnabled(false);
        maleUsersPieChart.setRotationAngle(-340);
        maleUsersPieChart.setUsePercentValues(false);
        Paint paintCenterText = maleUsersPieChart.getPaint(14);
        paintCenterText.setColor(getResources().getColor(R.color.color_primary_text));
        maleUsersPieChart.setData(maleUsersPieChartData);
        maleUsersPieChart.animateXY(ANIMATE_TIME, ANIMATE_TIME);
    }


    /**
     * Method used to setUp the Returning Pie Chart
     * @param view - View object containing xml view were PieChart fragment is located
     */
    private void setUpReturningUserPieChart(View view) {
        // The percentage for this ring is shown by centralReturningUserPieTextPercentage, because
        // the chart's own centre text is switched off below.
        returningUserPieChart = (PieChart) view.findViewById(R.id.analytics_customers_returning_users_piechart);
        returningUserPieChart.setHoleRadius(80f);
        returningUserPieChart.setTransparentCircleRadius(100f);
        returningUserPieChart.setDescription("");
        returningUserPieChart.setNoDataText(getResources().getString(R.string.no_chart_data_error));
        returningUserPieChart.setDrawYValues(false);
        returningUserPieChart.setDrawCenterText(false);
        returningUserPieChart.setDrawLegend(false);
        returningUserPieChart.setDrawHoleEnabled(true);
        returningUserPieChart.setDrawXValues(false);
        returningUserPieChart.setRotationEnabled(false);
        returningUserPieChart.setRotationAngle(-340);
        returningUserPieChart.setUsePercentValues(false);
        Paint paintCenterText = returningUserPieChart.getPaint(14);
        paintCenterText.setColor(getResources().getColor(R.color.color_primary_text));
        returningUserPieChart.setData(returningUsersPieData);
        returningUserPieChart.animateXY(ANIMATE_TIME, ANIMATE_TIME);
    }

    /**
     * Method used to set the values (Objects inside the arrays values) for each chart available
     */
    private void setDataInsideGraphs() {
        // Every step reads analyticsCustomersItem, so it must be set first. Each step builds its
        // data or text and touches a view only if that view already exists.
        setStaticPieData();
        setReturningUsersPieData();
        setGenderPieChartData();
        setAgeBarChartData();
        setDevicePieChartData();
    }

    /**
     * Method used to calculate and set values to devices pie chart
     */
    private void setDevicePieChartData() {
        ArrayList<String> xVals = new ArrayList<String>();
        // Left as an empty map if parsing throws, so a JSONException gives a chart with no slices
        // instead of stopping the method.
        SortedMap<String, String> yData = new TreeMap<String, String>();
        ArrayList<Entry> yVals = new ArrayList<>();
        try{
            yData = analyticsCustomersItem.getAnalyticsCustomersDataObject().getSortedDatafromGraph(analyticsCustomersItem.getAnalyticsCustomersDataObject().getPercVisitsDeviceModel());
        }catch (JSONException e){
            e.printStackTrace();
        }
        // TreeMap keys come in sorted string order, so slice i and label i line up. For example,
        // {"a":"60","b":"40"} gives entries (60,0) and (40,1) with labels a and b. Float.valueOf
        // throws NumberFormatException on a value that is not a number.
        for(int i = 0; i < yData.size(); i++){
            String key = String.valueOf(yData.keySet().toArray()[i]);
            float value = Float.valueOf(yData.get(key));
            yVals.add(new Entry(value,i));
            xVals.add(key);
        }
        PieDataSet pieDataSet = new PieDataSet(yVals,null);
        // Seven colour resources are resolved through getResources(), which needs the fragment
        // attached. The callers of setDataInsideGraphs run either while attached or after checking
        // isAdded.
        ArrayList<Integer> colors = ColorTemplate.createColors(getResources(), new int[]{R.color.device_pie_1, R.color.device_pie_2, R.color.device_pie_3, R.color.device_pie_4, R.color.device_pie_5, R.color.device_pie_6, R.color.device_pie_7});
        pieDataSet.setColors(colors);
        // Cached even when the view is missing, so setUpDevicesPieChart can attach it later.
        devicePieChartData = new PieData(xVals,pieDataSet);
        if(devicePieChart != null) {
            devicePieChart.setData(devicePieChartData);
            devicePieChart.animateXY(ANIMATE_TIME,ANIMATE_TIME);
            Legend legend = devicePieChart.getLegend();
            // With fresh data the legend goes to the right of the chart. setUpDevicesPieChart uses
            // RIGHT_OF_CHART_CENTER when it finds cached data at setup.
            legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
        }
    }

    /**
     * Method used to set the AgeBarchart labels with the JSON received data, mapping each age range
     * to a shorter label (the under 20 range gets an empty label).
     */
    private void setAgeBarChartData() {
        ArrayList<String> xVals = new ArrayList<String>();
        // Holds the relabelled ranges. Being a TreeMap, it re-sorts them by the new labels.
        SortedMap<String, String> tempData = new TreeMap<String, String>();
        SortedMap<String, String> newLabelData = new TreeMap<String, String>();
        try{
            tempData = analyticsCustomersItem.getAnalyticsCustomersDataObject().getSortedDatafromGraph(analyticsCustomersItem.getAnalyticsCustomersDataObject().getUserAgeRange());
        }catch (JSONException e){
            e.printStackTrace();
        }
        // Only the five listed range keys are copied. Any other key from the server is dropped and
        // gets no bar.
        for(String keyValue : tempData.keySet()){
            switch(keyValue){
                // The empty label sorts before "20" in the TreeMap, so the under-20 bar still
                // comes first.
                case "<20":
                    newLabelData.put("",tempData.get(keyValue));
                    break;
                case "20-30":
                    newLabelData.put("20",tempData.get(keyValue));
                    break;
                case "30-40":
                    newLabelData.put("30",tempData.get(keyValue));
                    break;
                case "40-50":
                    newLabelData.put("40", tempData.get(keyValue));
                    break;
                case ">50":
                    newLabelData.put("50",tempData.get(keyValue));
                    break;
            }
        }
        // Example: {"20-30":"35","<20":"10",">50":"5"} becomes {"":"10","20":"35","50":"5"}, so
        // xVals is ["","20","50"].
        for(String xval : newLabelData.keySet()){
            xVals.add(xval);
        }
        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
        // Bar i takes the value of the i-th sorted label, so the example above gives the entries
        // (10,0), (35,1) and (5,2).
        for(int i = 0 ; i < xVals.size(); i++) {
            String key = (String) newLabelData.keySet().toArray()[i];
            Float tempValue = Float.valueOf(newLabelData.get(key));
            yVals1.add(new BarEntry(tempValue, i));
        }
        BarDataSet set1 = new BarDataSet(yVals1, "DataSet");
        // All bars share one colour, the accent colour.
        set1.setColor(getContext().getResources().getColor(R.color.color_primary_accent));
        ArrayList<BarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        // A single data set, cached for setUpAgeBarChart and pushed to the chart if it already
        // exists.
        ageBarChartData = new BarData(xVals, dataSets);
        if(ageBarChart != null) {
            ageBarChart.setData(ageBarChartData);
            ageBarChart.animateXY(ANIMATE_TIME, ANIMATE_TIME);
        }
    }

    /**
     * Method to set male and female values from the gender pie chart
     */
    private void setGenderPieChartData() {
        // An answer without the gender counters leaves them null, and the gender pies stay empty.
        if (analyticsCustomersItem.getAnalyticsCustomersDataObject().getGenderMalePerc() == null) return;
        // Male data is built before female. Each method also writes its own centre text.
        setMalePieChartData();
        setFemalePieChartData();
    }

    /**
     * Method to set data to female gender pie chart
     */
    private void setFemalePieChartData() {
        ArrayList<Entry> yValsVisits = new ArrayList<>(1);

        // The female pie's first slice is the male share and its second the female share. Server
        // values of 40 and 60 therefore give entries 40 and 60, drawn in the primary and secondary
        // colours.
        Float coVal = Float.valueOf(analyticsCustomersItem.getAnalyticsCustomersDataObject().getGenderMalePerc());
        yValsVisits.add(new Entry(coVal, 1));

        Float val = Float.valueOf(analyticsCustomersItem.getAnalyticsCustomersDataObject().getGenderFemalePerc());
        yValsVisits.add(new Entry((val), 2));

        ArrayList<String> xValsVisits = new ArrayList<>(2);
        xValsVisits.add(getActivity().getString(R.string.female_pie_chart_total_user_x_label));
        xValsVisits.add(getActivity().getString(R.string.female_pie_chart_female_users_x_label));

        // Labels are loaded from string resources through getActivity, which is non-null while the
        // fragment is attached.
        PieDataSet pieDataSet = new PieDataSet(yValsVisits, getActivity().getString(R.string.female_pie_chart_y_label));
        pieDataSet.setSliceSpace(0);
        pieDataSet.setColors(new int[]{R.color.color_pie_chart_primary, R.color.color_pie_chart_secondary}, getActivity());

        // The centre text is the raw female string plus "%". For "60" it reads "60%" followed by
        // the female word, with "60%" enlarged.
        if(femaleUsersPieChartCenterText != null) {
            femaleUsersPieChartCenterText.setText(createSpannableTextForStaticPie(analyticsCustomersItem.getAnalyticsCustomersDataObject().getGenderFemalePerc()+"%",getActivity().getString(R.string.generic_female_string)));
        }

        femaleUsersPieChartData = new PieData(xValsVisits, pieDataSet);
        if(femaleUsersPieChart != null) {
            femaleUsersPieChart.setData(femaleUsersPieChartData);
            femaleUsersPieChart.animateXY(ANIMATE_TIME,ANIMATE_TIME);
        }
    }

    /**
     * Method to set data to male gender pie chart
     */
    private void setMalePieChartData() {
        ArrayList<Entry> yValsVisits = new ArrayList<>(1);

        // Mirror of setFemalePieChartData: here the female share is the first slice and the male
        // share the second.
        Float coVal = Float.valueOf(analyticsCustomersItem.getAnalyticsCustomersDataObject().getGenderFemalePerc());
        yValsVisits.add(new Entry(coVal, 1));

        Float val = Float.valueOf(analyticsCustomersItem.getAnalyticsCustomersDataObject().getGenderMalePerc());
        yValsVisits.add(new Entry((val), 2));

        ArrayList<String> xValsVisits = new ArrayList<>(2);
        xValsVisits.add(getActivity().getString(R.string.male_pie_chart_total_users_x_label));
        xValsVisits.add(getActivity().getString(R.string.male_pie_chart_total_users_male_x_label));

        PieDataSet pieDataSet = new PieDataSet(yValsVisits, getActivity().getString(R.string.generic_gender_male_string));
        pieDataSet.setSliceSpace(0);
        pieDataSet.setColors(new int[]{R.color.color_pie_chart_primary, R.color.color_pie_chart_secondary}, getActivity());

        if(maleUsersPieChartCenterText != null) {
            maleUsersPieChartCenterText.setText(createSpannableTextForStaticPie(analyticsCustomersItem.getAnalyticsCustomersDataObject().getGenderMalePerc()+"%",getActivity().getString(R.string.generic_male_string)));
        }

        maleUsersPieChartData = new PieData(xValsVisits, pieDataSet);
        if(maleUsersPieChart != null) {
            maleUsersPieChart.setData(maleUsersPieChartData);
            maleUsersPieChart.animateXY(ANIMATE_TIME,ANIMATE_TIME);
        }
    }

    /**
     * Method used to set the values for the returning Pie chart
     */
    private void setReturningUsersPieData() {
        ArrayList<Entry> yValsVisits = new ArrayList<>(1);
        float valBase = 100f;
        // The server string is parsed as a percentage out of 100.
        Float val = Float.valueOf(analyticsCustomersItem.getAnalyticsCustomersDataObject().getCounterPercReturningUsers());
        // The first slice is the remainder. For "35" the entries are 65 and 35, so the second
        // colour fills 35 percent of the ring.
        yValsVisits.add(new Entry((valBase - val), 1));
        yValsVisits.add(new Entry((val), 2));

        ArrayList<String> xValsVisits = new ArrayList<>(2);
        xValsVisits.add(getActivity().getString(R.string.male_pie_chart_total_users_x_label));
        xValsVisits.add(getActivity().getString(R.string.percentage_returning_users));

        PieDataSet pieDataSet = new PieDataSet(yValsVisits, getActivity().getString(R.string.generic_returning_users_string));
        pieDataSet.setSliceSpace(0);
        pieDataSet.setColors(new int[]{R.color.color_pie_chart_primary, R.color.color_pie_chart_secondary}, getActivity());

        // The centre label uses the raw server string, not the parsed float, so its formatting is
        // kept exactly as received. Before onViewCreated the label is null and is filled there.
        if(centralReturningUserPieTextPercentage != null) {
            centralReturningUserPieTextPercentage.setText(createSpannableTextForStaticPie(analyticsCustomersItem.getAnalyticsCustomersDataObject().getCounterPercReturningUsers()+"%",getActivity().getString(R.string.generic_returning_visitors_string)));
        }

        returningUsersPieData = new PieData(xValsVisits, pieDataSet);
        if(returningUserPieChart != null) {
            returningUserPieChart.setData(returningUsersPieData);
            returningUserPieChart.animateXY(ANIMATE_TIME,ANIMATE_TIME);
        }
    }

    /**
     * Method used to set the registered users counter text shown in the static pie
     */
    private void setStaticPieData() {
        if (usersCounterStaticPie != null) {
            // Stays null when the server sent no registered-user count. setText then clears any
            // earlier counter instead of leaving a stale one.
            Spannable userCounterTxt = null;
            if (analyticsCustomersItem.getAnalyticsCustomersDataObject().getCounterRegisteredUsers() != null) {
                userCounterTxt = createSpannableTextForStaticPie(analyticsCustomersItem.getAnalyticsCustomersDataObject().getCounterRegisteredUsers(),getActivity().getString(R.string.generic_user_string));
            }
            usersCounterStaticPie.setText(userCounterTxt);
        }
    }

    /**
     * Method that receives the number in the string format and creates the spannable format with the number in a bigger text size
     * @param stringCounter - String value to be shown with bigger text size
     * @param subText - Subtext appended after the counter (i.e. subText = %ReturnUsers)
     * @return  Spannable - String with the counter in bigger text-size
     */
    private Spannable createSpannableTextForStaticPie(String stringCounter, String subText) {
        Spannable spannableText = new SpannableString(stringCounter + subText);
        // Only the counter part is enlarged 2.4 times. For "12%" and "users" the text is
        // "12%users" and the span covers indices 0 to 3. The counter must not be null because its
        // length is taken; setStaticPieData checks this before calling.
        spannableText.setSpan(new RelativeSizeSpan(2.4f), 0, stringCounter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableText;
    }

    /**
     * The layout is inflated with attachToRoot false, because the fragment manager adds the
     * returned view to the container itself. onViewCreated then looks up the child views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_customers_analytics, container, false);
        return root;
    }

    /**
     * Method to define the behavior when buttons are cliked to select the time window of information
     */
    @Override
    public void onClick(View v) {
        // The status comes from the task about to be replaced, before any new task is created.
        AsyncTask.Status status = analyticsCustomersItemAsyncTask.getStatus();
        switch (v.getId()){
            case R.id.analytics_all_data_button:
                allDataButton.setSelected(true);
                yesterdayDataButton.setSelected(false);
                lastWeekDataButton.setSelected(false);
                // Cancelling an unfinished task means its onPostExecute is not called. The
                // previous window's result therefore cannot arrive after the new choice and
                // overwrite it.
                if (status != AsyncTask.Status.FINISHED) {
                    analyticsCustomersItemAsyncTask.cancel(true);
                }
                analyticsCustomersItemAsyncTask = null;
                // The three buttons' tasks differ only in the time window constant, and each
                // routes its result to showPeriodData.
                analyticsCustomersItemAsyncTask = new AnalyticsCustomersServerTask(getActivity(), Constants.AnalyticsTimeWindow.TOTAL){
                    @Override
                    protected void onPostExecute(AnalyticsCustomersItem analyticsCustomersItem) {
                        super.onPostExecute(analyticsCustomersItem);
                        // The result is applied only if showPeriodData accepts it; otherwise the
                        // charts keep their current data.
                        showPeriodData(analyticsCustomersItem);
                    }
                }.execute(actualToken);
                break;
            case R.id.analytics_last_week_button:
                allDataButton.setSelected(false);
                yesterdayDataButton.setSelected(false);
                lastWeekDataButton.setSelected(true);
                if (status != AsyncTask.Status.FINISHED) {
                    analyticsCustomersItemAsyncTask.cancel(true);
                }
                analyticsCustomersItemAsyncTask = null;
                // Same sequence as the all-data case, using the WEEK window.
                analyticsCustomersItemAsyncTask = new AnalyticsCustomersServerTask(getActivity(), Constants.AnalyticsTimeWindow.WEEK){
                    @Override
                    protected void onPostExecute(AnalyticsCustomersItem analyticsCustomersItem) {
                        super.onPostExecute(analyticsCustomersItem);
                        showPeriodData(analyticsCustomersItem);
                    }
                }.execute(actualToken);
                break;
            case R.id.analytics_yesterday_data_button:
                allDataButton.setSelected(false);
                yesterdayDataButton.setSelected(true);
                lastWeekDataButton.setSelected(false);
                if (status != AsyncTask.Status.FINISHED) {
                    analyticsCustomersItemAsyncTask.cancel(true);
                }
                analyticsCustomersItemAsyncTask = null;
                // Same sequence as the all-data case, using the YESTERDAY window.
                analyticsCustomersItemAsyncTask = new AnalyticsCustomersServerTask(getActivity(), Constants.AnalyticsTimeWindow.YESTERDAY) {
                    @Override
                    protected void onPostExecute(AnalyticsCustomersItem analyticsCustomersItem) {
                        super.onPostExecute(analyticsCustomersItem);
                        showPeriodData(analyticsCustomersItem);
                    }
                }.execute(actualToken);
                break;
        }
    }

    /**
     * Shows a time window's result. As for the request made in onCreate, only an "OK" result is
     * applied, and only while the fragment is attached.
     */
    private void showPeriodData(AnalyticsCustomersItem analyticsCustomersItem) {
        if ("OK".equals(analyticsCustomersItem.getResultField()) && isAdded()) {
            this.analyticsCustomersItem = analyticsCustomersItem;
            setDataInsideGraphs();
            // Charts are redrawn after their data is replaced.
            invalidateGraphs();
        }
    }

    /**
     * Dereferences every chart view, so it relies on onViewCreated having run.
     */
    private void invalidateGraphs() {
        ageBarChart.invalidate();
        devicePieChart.invalidate();
        femaleUsersPieChart.invalidate();
        maleUsersPieChart.invalidate();
        returningUserPieChart.invalidate();
    }

    /**
     * Scroll position is not used; the button bar reacts only to touch down and touch up.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {
        // A touch brings the button bar back with the slide-up animation. This happens only if the
        // bar is hidden, so repeated touches do not restart the animation.
        if(buttonContainer != null) {
            if (buttonContainer.getVisibility() != View.VISIBLE) {
                buttonContainer.startAnimation(slideUp);
                buttonContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // A null state leaves the bar as it is.
        if(scrollState != null){
            if(buttonContainer.getVisibility() == View.VISIBLE){
                // Only a gesture ending in ScrollState.UP hides the bar. INVISIBLE keeps its
                // layout space, so the content above does not shift.
                if(scrollState.equals(ScrollState.UP)){
                    buttonContainer.startAnimation(slideDown);
                    buttonContainer.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
