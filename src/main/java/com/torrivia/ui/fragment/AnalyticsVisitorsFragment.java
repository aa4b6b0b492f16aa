/*
 * Shows visitor analytics: a returning-users pie chart, two counter labels, and bar charts of the
 * busiest days and hours. onCreate starts a server task with the token from the fragment's
 * arguments. An accepted result is stored in analyticsVisitsItem and drawn by setDataInsideGraphs.
 * The result may arrive before or after the view exists, so each chart setter always builds its
 * data object but only applies it to views that are not null. The setUp methods and onViewCreated
 * apply whatever data has already arrived. The three window buttons cancel the running task and
 * start a new one whose result goes through showPeriodData. The scroll callbacks slide the bottom
 * button bar in and out.
 */
package com.torrivia.ui.fragment;

import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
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
import com.torrivia.model.network.AnalyticsVisitsItem;
import com.torrivia.model.task.AnalyticsVisitsServerTask;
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
import com.github.mikephil.charting.utils.XLabels;

import java.util.ArrayList;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONException;

public class AnalyticsVisitorsFragment extends Fragment implements ObservableScrollViewCallbacks, View.OnClickListener {
    private static final String TAG = AnalyticsVisitorsFragment.class.getSimpleName();

    private PieChart returningUsersPieChart;
    private PieData pieData;

    private TextView centralReturningUserPieTextPercentage;

    private TextView totalVisitStaticPie;
    private TextView visitDurationStaticPie;

    private BarChart busyDayBarChart;
    private BarData busyDayBarData;
    private BarChart busyHourBarChart;

    private BarData busyHourBarData;
    /**
     * Duration in milliseconds for both axes of every animateXY call.
     */
    private final int ANIMATE_TIME = 1000;
    /**
     * The one running server task; onClick cancels it before replacing it, so only the latest
     * request can deliver a result.
     */
    private AsyncTask analyticsVisitsItemAsyncTask;
    private String actualToken;
    /**
     * The last accepted result; it stays null until a result with "OK" arrives.
     */
    private AnalyticsVisitsItem analyticsVisitsItem;

    private Button yesterdayDataButton;
    private Button lastWeekDataButton;
    private Button allDataButton;
    private ObservableScrollView observableScrollView;
    private LinearLayout buttonContainer;
    /**
     * Loaded in onViewCreated and used by the scroll callbacks to hide and show buttonContainer.
     */
    Animation slideDown;
    Animation slideUp;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment AnalyticsVisitorsFragment.
     */
    public static AnalyticsVisitorsFragment newInstance(String token) {
        AnalyticsVisitorsFragment fragment = new AnalyticsVisitorsFragment();
        Bundle bundle = new Bundle();
        // onCreate reads the token back under the same "token" key; fragment arguments are
        // restored when the fragment is recreated.
        bundle.putString("token", token);
        fragment.setArguments(bundle);
        return fragment;
    }

    public AnalyticsVisitorsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments the token stays null, and the task below is still executed with
            // it.
            actualToken = getArguments().getString("token");
        }

        // The first load passes null as the time window, while each button in onClick passes an
        // explicit window.
        analyticsVisitsItemAsyncTask = new AnalyticsVisitsServerTask(getActivity(), null) {
            @Override
            protected void onPostExecute(AnalyticsVisitsItem analyticsVisitsItem) {
                super.onPostExecute(analyticsVisitsItem);

                // A null result would throw here; data is only taken over when the result field
                // equals "OK" and the fragment is still attached to its activity.
                if ("OK".equals(analyticsVisitsItem.getResultField()) && isAdded()) {
                    AnalyticsVisitorsFragment.this.analyticsVisitsItem = analyticsVisitsItem;
                    setDataInsideGraphs();
                }
            }
        }.execute(actualToken);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_visitors_analytics, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        totalVisitStaticPie = (TextView) view.findViewById(R.id.analytics_total_visits_static_pie);
        visitDurationStaticPie = (TextView) view.findViewById(R.id.analytics_visits_duration_static_pie);

        centralReturningUserPieTextPercentage = (TextView) view.findViewById(R.id.analytics_visits_returning_users_counter_text);

        buttonContainer = (LinearLayout) view.findViewById(R.id.analytics_bottom_menu_container);
        observableScrollView = (ObservableScrollView) view.findViewById(R.id.analytics_observable_scrollview);
        observableScrollView.setScrollViewCallbacks(this);
        slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_out_bottom);
        slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_in_bottom);
        allDataButton = (Button) view.findViewById(R.id.analytics_all_data_button);
        allDataButton.setOnClickListener(this);
        lastWeekDataButton = (Button) view.findViewById(R.id.analytics_last_week_button);
        lastWeekDataButton.setOnClickListener(this);
        yesterdayDataButton = (Button) view.findViewById(R.id.analytics_yesterday_data_button);
        yesterdayDataButton.setOnClickListener(this);
        // The all-data button starts out selected; the other two are left unselected.
        allDataButton.setSelected(true);


        // These calls apply the pie and bar data fields, which are still null unless a result
        // arrived before the view was created.
        setupPieChart(view);

        setUpHourBarChart(view);

        setUpDayBarChart(view);

        // Covers a result that came back before the view existed. At that time the counter labels
        // were null and were skipped, so they are filled now.
        if (analyticsVisitsItem != null) {
            setDataInsideGraphs();
        }
    }

    /**
     * Each bar chart sits in its own try block, so a JSONException or NullPointerException in one
     * chart still lets the other be drawn. The counters and the pie are not guarded.
     */
    private void setDataInsideGraphs() {
        setStaticPieData();
        setPieChartData();

        try {
            if (analyticsVisitsItem.getAnalyticsVisitsDataObject().getBusyDayGraphObject() != null) {
                setDayBarChartData();
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }


        try {
            if (analyticsVisitsItem.getAnalyticsVisitsDataObject().getBusyHourGraphObject() != null) {
                setHourBarChartData();
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Labels come from the sorted map keys through getAcron. Values are looked up by day index
     * rather than by those keys, so the map must cover days 1..n without gaps.
     */
    private void setDayBarChartData() {
        ArrayList<String> xVals = new ArrayList<String>();

        SortedMap<Constants.DayOfWeek, String> tempData = new TreeMap<Constants.DayOfWeek, String>();
        SortedSet<String> set = new TreeSet<String>();

        try {
            // If the getter throws, tempData stays the empty TreeMap, which gives a chart with no
            // labels and no bars.
            tempData = analyticsVisitsItem.getAnalyticsVisitsDataObject().getBusyDayGraphObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (Constants.DayOfWeek xval : tempData.keySet()) {
            xVals.add(xval.getAcron());
        }

        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
        for (int i = 0; i < xVals.size(); i++) {
            String key = tempData.keySet().toArray()[i].toString();
            // Bar i stands for day i + 1 (days are numbered from 1); a day missing from the map
            // gives null and Float.valueOf throws.
            Float tempValue = Float.valueOf(tempData.get(Constants.DayOfWeek.fromIndex(i + 1)));
            // The x index i pairs this entry with label i. For example, the entry at i = 0 gets
            // the value of day 1 and the first sorted label.
            yVals1.add(new BarEntry(tempValue, i));
        }


        BarDataSet set1 = new BarDataSet(yVals1, "DataSet");
        set1.setBarSpacePercent(15f);
        set1.setColor(getContext().getResources().getColor(R.color.color_primary_accent));
        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(set1);

        // A missing day makes the loop above throw a NullPointerException before this point.
        // setDataInsideGraphs catches it, and the chart keeps its earlier data.
        busyDayBarData = new BarData(xVals, dataSets);

        // Before onViewCreated the chart is null; the data stays in busyDayBarData, and
        // setUpDayBarChart applies it.
        if (busyDayBarChart != null) {
            busyDayBarChart.setData(busyDayBarData);
            busyDayBarChart.animateXY(ANIMATE_TIME, ANIMATE_TIME);
        }
    }

    /**
     * Hour labels are the String keys of the map, in numeric hour order; for example "9" comes
     * before "10".
     */
    private void setHourBarChartData() {
        ArrayList<String> xVals = new ArrayList<String>();

        SortedMap<String, String> tempData = new TreeMap<String, String>();

        try {
            // A failure here leaves tempData as an empty map, so the hour chart gets empty data
            // rather than stopping.
            tempData = analyticsVisitsItem.getAnalyticsVisitsDataObject().getBusyHourGraphObject();

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        // Labels keep the map's key order, and bar i below takes the value of the i-th key.
        for (String xval : tempData.keySet()) {
            xVals.add(xval);
        }

        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

        for (int i = 0; i < xVals.size(); i++) {
            String key = tempData.keySet().toArray()[i].toString();
            // Values must be numeric strings; for example, "12" becomes a bar of height 12.
            Float tempValue = Float.valueOf(tempData.get(key));

            yVals1.add(new BarEntry(tempValue, i));
        }
        BarDataSet set1 = new BarDataSet(yVals1, "DataSet");
        set1.setBarSpacePercent(15f);
        set1.setColor(getContext().getResources().getColor(R.color.color_primary_accent));
        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(set1);

        busyHourBarData = new BarData(xVals, dataSets);


        if (busyHourBarChart != null) {
            busyHourBarChart.setData(busyHourBarData);
            busyHourBarChart.animateXY(ANIMATE_TIME, ANIMATE_TIME);
        }
    }


    private void setUpDayBarChart(View view) {
        busyDayBarChart = (BarChart) view.findViewById(R.id.analytics_visits_busy_day_barchart);
        busyDayBarChart.setDrawYValues(false);
        busyDayBarChart.setDrawXLabels(true);
        // This text is shown while busyDayBarData is null, which is the case until a result has
        // been processed.
        busyDayBarChart.setNoDataText(getResources().getString(R.string.no_chart_data_error));

        XLabels xLabels = busyDayBarChart.getXLabels();
        xLabels.setPosition(XLabels.XLabelPosition.BOTTOM);
        xLabels.setAvoidFirstLastClipping(false);
        xLabels.setCenterXLabelText(true);

        busyDayBarChart.setDrawValueAboveBar(false);
        busyDayBarChart.setDescription("");
        busyDayBarChart.set3DEnabled(false);
        busyDayBarChart.setDoubleTapToZoomEnabled(false);
        busyDayBarChart.setPinchZoom(false);
        busyDayBarChart.setDrawBarShadow(false);
        busyDayBarChart.setDrawLegend(false);
        busyDayBarChart.setDrawYLabels(false);
        busyDayBarChart.setDrawGridBackground(false);
        busyDayBarChart.setDrawHorizontalGrid(false);
        busyDayBarChart.setDrawVerticalGrid(false);
        busyDayBarChart.setDrawBorder(false);

        // Applies data that arrived before the view; if none has arrived, the no-data text stays.
        busyDayBarChart.setData(busyDayBarData);
        busyDayBarChart.animateXY(ANIMATE_TIME, ANIMATE_TIME);

    }

    private void setUpHourBarChart(View view) {
        busyHourBarChart = (BarChart) view.findViewById(R.id.analytics_visits_busy_hour_barchart);

        busyHourBarChart.setDrawYValues(false);
        busyHourBarChart.setDrawXLabels(true);
        busyHourBarChart.setNoDataText(getResources().getString(R.string.no_chart_data_error));

        XLabels xLabels = busyHourBarChart.getXLabels();
        xLabels.setPosition(XLabels.XLabelPosition.BOTTOM);
        xLabels.setSpaceBetweenLabels(0);
        xLabels.setTextSize(8f);
        xLabels.setAvoidFirstLastClipping(false);
        xLabels.setCenterXLabelText(true);

        busyHourBarChart.setDrawValueAboveBar(false);
        busyHourBarChart.setDescription("");
        busyHourBarChart.set3DEnabled(false);
        busyHourBarChart.setDoubleTapToZoomEnabled(false);
        busyHourBarChart.setDrawBarShadow(false);
        busyHourBarChart.setDrawLegend(false);
        busyHourBarChart.setDrawYLabels(false);
        busyHourBarChart.setDrawGridBackground(false);
        busyHourBarChart.setDrawHorizontalGrid(false);
        busyHourBarChart.setDrawVerticalGrid(false);
        busyHourBarChart.setDrawBorder(false);
        busyHourBarChart.setPinchZoom(false);
        // As with the day chart, this applies data that was built before the view existed, or
        // null.
        busyHourBarChart.setData(busyHourBarData);
        busyHourBarChart.animateXY(ANIMATE_TIME, ANIMATE_TIME);
    }

    private void setPieChartData() {
        ArrayList<Entry> yValsVisits = new ArrayList<Entry>(1);
        // The returning-users counter is read as a percentage, and the other slice is its
        // complement. For example, "30" gives slices of 70 and 30. A value above 100 makes the
        // first slice negative.
        Float val = Float.valueOf(analyticsVisitsItem.getAnalyticsVisitsDataObject().getReturningUsersCounter());
        float valBase = 100f - val;

        yValsVisits.add(new Entry(valBase, 1));
        yValsVisits.add(new Entry(val, 2));

        ArrayList<String> xValsVisits = new ArrayList<String>(2);

        xValsVisits.add(getActivity().getString(R.string.male_pie_chart_total_users_x_label));
        xValsVisits.add(getActivity().getString(R.string.percentage_returning_users));

        PieDataSet pieDataSet = new PieDataSet(yValsVisits, getActivity().getString(R.string.generic_returning_users_string));
        pieDataSet.setSliceSpace(0f);
        // This overload resolves the two color resource ids through the activity.
        pieDataSet.setColors(new int[]{R.color.color_pie_chart_primary, R.color.color_pie_chart_secondary}, getActivity());

        // The center label shows the raw counter with a percent sign, such as "30%", above the
        // subtext; before onViewCreated the label is null and is filled there.
        if (centralReturningUserPieTextPercentage != null) {
            centralReturningUserPieTextPercentage.setText(createSpannableTextForStaticPie(analyticsVisitsItem.getAnalyticsVisitsDataObject().getReturningUsersCounter() + "%", getActivity().getString(R.string.generic_returning_visitors_string)));
        }

        // Built even when the chart is null; setupPieChart later applies this field.
        pieData = new PieData(xValsVisits, pieDataSet);

        if (returningUsersPieChart != null) {
            returningUsersPieChart.setData(pieData);
            returningUsersPieChart.animateXY(ANIMATE_TIME, ANIMATE_TIME);
        }
    }

    private void setStaticPieData() {
        // The two counter labels are looked up together in onViewCreated, so checking one of them
        // for null tells whether the view exists.
        if (analyticsVisitsItem.getAnalyticsVisitsDataObject() != null && totalVisitStaticPie != null) {
            Spannable totalVisitsSpanTxt = createSpannableTextForStaticPie(analyticsVisitsItem.getAnalyticsVisitsDataObject().getVisitsCounter(), getActivity().getString(R.string.generic_total_visits_graph_string));
            totalVisitStaticPie.setText(totalVisitsSpanTxt);

            Spannable visitDurationSpanTxt = createSpannableTextForStaticPie(analyticsVisitsItem.getAnalyticsVisitsDataObject().getVisitsDurationCounter(), getActivity().getString(R.string.generic_minutes_strings));
            visitDurationStaticPie.setText(visitDurationSpanTxt);
        }
    }

    private Spannable createSpannableTextForStaticPie(String stringCounter, String subText) {
        // The counter and the subtext are joined with no separator; only the counter part is
        // enlarged by the span below.
        Spannable spannableText = new SpannableString(stringCounter + subText);

        // The span covers only the counter characters. For "120" followed by a subtext, characters
        // 0 to 3 are drawn at 2.4 times the size and the subtext at normal size.
        spannableText.setSpan(new RelativeSizeSpan(2.4f), 0, stringCounter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableText;
    }

    private void setupPieChart(View view) {
        returningUsersPieChart = (PieChart) view.findViewById(R.id.analytics_visits_returning_users_piechart);

        returningUsersPieChart.setNoDataText(getResources().getString(R.string.no_chart_data_error));

        // The chart's own center text is switched off below; the percentage is shown instead by
        // the separate centralReturningUserPieTextPercentage label.
        returningUsersPieChart.setHoleRadius(80f);
        returningUsersPieChart.setTransparentCircleRadius(100f);
        returningUsersPieChart.setDescription("");
        returningUsersPieChart.setDrawYValues(false);
        returningUsersPieChart.setDrawCenterText(false);
        returningUsersPieChart.setDrawLegend(false);
        returningUsersPieChart.setDrawHoleEnabled(true);
        returningUsersPieChart.setDrawXValues(false);
        returningUsersPieChart.setRotationEnabled(false);
        returningUsersPieChart.setRotationAngle(-340);
        returningUsersPieChart.setUsePercentValues(false);

        // 14 selects the chart's center text paint
        Paint paintCenterText = returningUsersPieChart.getPaint(14);
        paintCenterText.setColor(getResources().getColor(R.color.color_primary_text));

        // pieData is null here unless a result was processed before the view was created.
        returningUsersPieChart.setData(pieData);
        returningUsersPieChart.animateXY(ANIMATE_TIME, ANIMATE_TIME);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Only logs; the button bar reacts to the down and up/cancel events instead.
        Log.d(TAG, "onScrollChanged, scrollY: " + scrollY + "  firstScroll: " + firstScroll + " dragging: " + dragging);
    }

    @Override
    public void onDownMotionEvent() {

        // The visibility check keeps the slide-in animation from replaying while the bar is
        // already shown.
        if (buttonContainer != null && buttonContainer.getVisibility() != View.VISIBLE) {
            buttonContainer.startAnimation(slideUp);
            buttonContainer.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

        // Hides the bar only when the gesture ends in ScrollState.UP. Any other state, or a bar
        // that is already hidden, leaves it as it is.
        if (scrollState != null && buttonContainer.getVisibility() == View.VISIBLE) {
            if (scrollState.equals(ScrollState.UP)) {
                buttonContainer.startAnimation(slideDown);
                // INVISIBLE rather than GONE keeps the bar's space in the layout.
                buttonContainer.setVisibility(View.INVISIBLE);

            }
        }

    }

    @Override
    public void onClick(View v) {
        // Read once before the switch; it describes the task that is about to be replaced.
        AsyncTask.Status status = analyticsVisitsItemAsyncTask.getStatus();

        switch (v.getId()) {
            case R.id.analytics_all_data_button:
                allDataButton.setSelected(true);
                yesterdayDataButton.setSelected(false);
                lastWeekDataButton.setSelected(false);
                if (status != AsyncTask.Status.FINISHED) {
                    // A task cancelled through AsyncTask does not reach onPostExecute, so a
                    // slower, older request cannot overwrite the newly chosen window.
                    analyticsVisitsItemAsyncTask.cancel(true);
                }

                analyticsVisitsItemAsyncTask = null;

                // The three cases differ only in which button is selected and which time window
                // the task receives.
                analyticsVisitsItemAsyncTask = new AnalyticsVisitsServerTask(getActivity(), Constants.AnalyticsTimeWindow.TOTAL) {
                    @Override
                    protected void onPostExecute(AnalyticsVisitsItem analyticsVisitsItem) {
                        super.onPostExecute(analyticsVisitsItem);
                        showPeriodData(analyticsVisitsItem);
                    }
                }.execute(actualToken);

                break;

            case R.id.analytics_last_week_button:
                allDataButton.setSelected(false);
                yesterdayDataButton.setSelected(false);
                lastWeekDataButton.setSelected(true);
                if (status != AsyncTask.Status.FINISHED) {
                    analyticsVisitsItemAsyncTask.cancel(true);
                }

                analyticsVisitsItemAsyncTask = null;

                analyticsVisitsItemAsyncTask = new AnalyticsVisitsServerTask(getActivity(), Constants.AnalyticsTimeWindow.WEEK) {
                    @Override
                    protected void onPostExecute(AnalyticsVisitsItem analyticsVisitsItem) {
                        super.onPostExecute(analyticsVisitsItem);
                        showPeriodData(analyticsVisitsItem);
                    }
                }.execute(actualToken);

                break;

            case R.id.analytics_yesterday_data_button:
                allDataButton.setSelected(false);
                yesterdayDataButton.setSelected(true);
                lastWeekDataButton.setSelected(false);
                if (status != AsyncTask.Status.FINISHED) {
                    analyticsVisitsItemAsyncTask.cancel(true);
                }

                analyticsVisitsItemAsyncTask = null;

                analyticsVisitsItemAsyncTask = new AnalyticsVisitsServerTask(getActivity(), Constants.AnalyticsTimeWindow.YESTERDAY) {
                    @Override
                    protected void onPostExecute(AnalyticsVisitsItem analyticsVisitsItem) {
                        super.onPostExecute(analyticsVisitsItem);
                        showPeriodData(analyticsVisitsItem);
                    }
                }.execute(actualToken);
                break;

        }

    }

    /**
     * Shows a time window's result. As for the first load, only an "OK" result replaces the saved
     * item, and only while the fragment is attached.
     */
    private void showPeriodData(AnalyticsVisitsItem analyticsVisitsItem) {
        // A rejected result leaves the previous data and charts unchanged, even though the button
        // selection has already switched.
        if ("OK".equals(analyticsVisitsItem.getResultField()) && isAdded()) {
            this.analyticsVisitsItem = analyticsVisitsItem;
            setDataInsideGraphs();
            invalidateGraphs();
        }
    }

    private void invalidateGraphs() {
        // Requests a redraw of all three charts after setDataInsideGraphs has replaced their data.
        busyDayBarChart.invalidate();
        busyHourBarChart.invalidate();
        returningUsersPieChart.invalidate();
    }
}
