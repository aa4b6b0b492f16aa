/*
 * Shows a visitors dashboard: a line chart of daily new versus returning users and a pie chart
 * with counters for the returning-user share and daily visits. onCreate starts three background
 * tasks with the shared token, and their onPostExecute callbacks store results in fields and build
 * chart data. onViewCreated separately finds the views and configures the charts. Because a task
 * may finish before or after the views exist, the builders push data to a chart only when it is
 * non-null, and the view setup applies whatever chart data has been built by then. The line chart
 * is built only from the returning-users callback and reads the new-users result stored earlier.
 */
package com.torrivia.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torrivia.R;
import com.torrivia.model.network.HomeCountersData;
import com.torrivia.model.network.LinearGraphData;
import com.torrivia.model.task.HomeCountersDataTask;
import com.torrivia.model.task.VisitsFragmentNewUsersDataTask;
import com.torrivia.model.task.VisitsReturningUsersDataTask;
import com.torrivia.ui.views.CircularStaticPie;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Home tab with the visitors statistics; it is the first tab of the home pager.
 */
public class VisitorsHomeFragment extends Fragment {
    private static final String TAG = VisitorsHomeFragment.class.getSimpleName();
    /**
     * Read in onCreate from the arguments bundle, where newInstance keeps it, so each instance
     * keeps its own token, also when it is recreated.
     */
    private String actualToken;
    private LineChart lineChart;
    /**
     * Stays null until the counters task succeeds; setUpAveragePieCharts applies it if it already
     * exists when the view is built.
     */
    private PieData pieData;
    private PieChart returningUsersPieChart;
    private LineData lineData;
    /**
     * Formatted day labels forming the shared x axis of both lines.
     */
    private ArrayList<String> xLineValues;
    /**
     * The days of those labels, in the same order; set by generateXValue.
     */
    private ArrayList<Date> xLineDays;
    /**
     * Set only when the task result's error field is not KO; otherwise it stays null.
     */
    private LinearGraphData returningUsersGraphData;
    private LinearGraphData newUsersGraphData;
    private CircularStaticPie staticPie;
    private TextView percReturningUsers;
    private TextView returningDeltaPerc;
    private TextView visits_delta_perc;
    /**
     * Counters result, read by both the pie builder and addDataInStaticPie.
     */
    private HomeCountersData homeCountersData;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment VisitorsHomeFragment.
     */
    public static VisitorsHomeFragment newInstance(String token) {
        VisitorsHomeFragment fragment = new VisitorsHomeFragment();
        Bundle args = new Bundle();
        args.putString("token", token);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actualToken = getArguments().getString("token");

        //We retrieve needed Data for graphs:
        // 1) User new
        // 2) User returning
        // 3) Home Counters data (averages)
        VisitsFragmentNewUsersDataTask newUsersDataTask = new VisitsFragmentNewUsersDataTask(getActivity()) {
            @Override
            protected void onPostExecute(LinearGraphData linearGraphData) {
                super.onPostExecute(linearGraphData);
                // A result whose error field is KO, compared ignoring case, is dropped; this
                // callback draws nothing itself.
                if (!"KO".equalsIgnoreCase(linearGraphData.getErrorField())) {
                    newUsersGraphData = linearGraphData;
                }
            }
        };

        newUsersDataTask.execute(actualToken);

        VisitsReturningUsersDataTask returningUsersDataTask = new VisitsReturningUsersDataTask(getActivity()) {
            @Override
            protected void onPostExecute(LinearGraphData linearGraphData) {
                super.onPostExecute(linearGraphData);
                if (!"KO".equalsIgnoreCase(linearGraphData.getErrorField())) {
                    returningUsersGraphData = linearGraphData;
                    try {
                        // Assumes the new-users result has already arrived; if it has not,
                        // generateXValue returns an empty list and the chart receives empty data
                        // sets.
                        generateDataSetsForLinearGraph();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Error parsing data for linear graph");
                        Toast.makeText(getActivity(), getActivity().getString(R.string.parsing_data_for_graph_toast_error), Toast.LENGTH_LONG).show();
                    } catch (NullPointerException e) {
                        // Missing data or views while building are swallowed here, so the callback
                        // continues without drawing.
                        e.printStackTrace();
                    }
                }
            }
        };

        returningUsersDataTask.execute(actualToken);

        HomeCountersDataTask loadHomeCountersData = new HomeCountersDataTask(getActivity()) {
            @Override
            protected void onPostExecute(HomeCountersData homeCountersData_received) {
                super.onPostExecute(homeCountersData_received);
                // On KO the charts are left untouched and only a toast reports the failure, while
                // the fragment is still attached to its activity.
                if (!"KO".equalsIgnoreCase(homeCountersData_received.getErrorField())) {
                    homeCountersData = homeCountersData_received;

                    try {
                        generateDataSetsForPieChart();
                    } catch (NullPointerException e) {
                        // Execution continues after this catch, so the counters are still saved
                        // when chart building threw.
                        e.printStackTrace();
                    }
                    saveCustomersFragmentData(homeCountersData_received);
                } else if (isAdded()) {
                    Log.e(TAG, "Error parsing data for pie graph");
                    Toast.makeText(getActivity(), getActivity().getString(R.string.parsing_data_for_graph_toast_error), Toast.LENGTH_LONG).show();
                }
            }
        };

        loadHomeCountersData.execute(actualToken);

    }

    /**
     * Saves the new users averages in the activity preferences.
     */
    private void saveCustomersFragmentData(HomeCountersData homeCountersData_received) {

        try {
            // Writes to the activity's own preferences file from getPreferences, not the shared
            // file the container reads the token from; commit writes synchronously.
            SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();

            // Values are stored exactly as the strings the counters object returns, with no
            // parsing.
            String avgNumNewUsers = homeCountersData_received.getCounterDataObject().getAvgNumNewUsers();
            editor.putString("averageNumberNewUsers", avgNumNewUsers);

            String avgNumNewUsersPercIncrement = homeCountersData_received.getCounterDataObject().getAvgNumNewUsersPercIncrement();
            editor.putString("averageNumberNewUsersPercentageIncrement", avgNumNewUsersPercIncrement);
            editor.commit();
        } catch (NullPointerException e) {
            // If the counter object is null the exception is raised before commit, so nothing is
            // written.
            e.printStackTrace();
        }
    }

    /**
     * We generate the proportion of new users / returning users for the pie chart.
     */
    private void generateDataSetsForPieChart() {

        /**
         * YValues
         */

        ArrayList<Entry> yValsVisits = new ArrayList<>();

        // The returning share is treated as a percentage: a value of "35" gives slices of 65 and
        // 35, the second for returning users; a non-numeric string makes Float.valueOf throw
        // NumberFormatException.
        Float val = Float.valueOf(homeCountersData.getCounterDataObject().getAvgNumVisitsReturningUsers());
        yValsVisits.add(new Entry((100 - val), 1));
        yValsVisits.add(new Entry(val, 2));

        /**
         * XValues
         */

        ArrayList<String> xValsVisits = new ArrayList<>();
        // Labels pair with the entries in order: first the complementary slice, then returning
        // users.
        xValsVisits.add(getActivity().getString(R.string.male_pie_chart_total_users_male_x_label));
        xValsVisits.add(getActivity().getString(R.string.percentage_returning_users));


        PieDataSet pieDataSet = new PieDataSet(yValsVisits, getActivity().getString(R.string.generic_returning_users_string));
        pieDataSet.setSliceSpace(0f);
        // Colors are given as resource ids together with a context, from which the data set
        // resolves them.
        pieDataSet.setColors(new int[]{R.color.color_pie_chart_primary, R.color.color_pie_chart_secondary}, getActivity());

        pieData = new PieData(xValsVisits, pieDataSet);

        // Applied only when the view already exists; when the view is built later it picks up
        // pieData and fills the counter texts with addDataInStaticPie.
        if (returningUsersPieChart != null) {
            returningUsersPieChart.setData(pieData);
            addDataInStaticPie();
        }
    }

    /**
     * Fills the counters shown next to the pie charts.
     */
    private void addDataInStaticPie() {
        // Counter strings are shown as received, with a percent sign appended and every delta
        // prefixed with a plus.
        percReturningUsers.setText(homeCountersData.getCounterDataObject().getAvgNumVisitsReturningUsers() + "%");
        returningDeltaPerc.setText("+" + homeCountersData.getCounterDataObject().getAvgNumVisitsReturningUsersPercInc() + "%");

        staticPie.setMainValueText(homeCountersData.getCounterDataObject().getAvgNumVisits());
        visits_delta_perc.setText("+" + homeCountersData.getCounterDataObject().getAvgNumVisitsPercDelta() + "%");

        // Redraws the custom pie so the new main value appears.
        staticPie.invalidate();
        returningUsersPieChart.animateXY(2000, 2000);
    }

    /**
     * Here are the 2 lines that represents:
     * 1.) - The actual Daily New Users numerosity of the logged user's scope
     * 2.) - The actual Daily Returning Users numerosity of the logged user's scope
     */
    private void generateDataSetsForLinearGraph() throws ParseException {
        // Rebuilt from both results on every call, so the labels always reflect the latest stored
        // data.
        xLineValues = generateXValue();

        ArrayList<Entry> newUsers = new ArrayList<>();
        ArrayList<Entry> returningCustomers = new ArrayList<>();

        for (int i = 0; i < xLineValues.size(); i++) {
            // Both values are looked up by the i-th merged day, the day of the i-th label; a day
            // missing from one result gives no entries.
            Date day = xLineDays.get(i);

            String valNewUsers = newUsersGraphData.getGraphDataObject().getParsedGraphData().get(day);
            String valreturningUsers = returningUsersGraphData.getGraphDataObject().getParsedGraphData().get(day);

            if (valNewUsers != null && valreturningUsers != null) {
                Entry newUser, returningUsers;
                // Both entries use the same index i, so the two lines share one x label per day.
                newUser = new Entry(Float.valueOf(valNewUsers), i);
                returningUsers = new Entry(Float.valueOf(valreturningUsers), i);
                newUsers.add(newUser);
                returningCustomers.add(returningUsers);
            }
        }

        LineDataSet setNewUsers = new LineDataSet(newUsers, getActivity().getString(R.string.static_pie_new_users_x_label_text));
        int newUsersColor = getResources().getColor(R.color.color_line_chart_primary);
        setNewUsers.setFillColor(newUsersColor);

        LineDataSet setReturningCustomer = new LineDataSet(returningCustomers, getActivity().getString(R.string.generic_returning_customers_graph_string));

        int returningColor = getResources().getColor(R.color.color_line_chart_secondary);
        setReturningCustomer.setFillColor(returningColor);

        ArrayList<LineDataSet> lineDataSets = new ArrayList<>();
        lineDataSets.add(setNewUsers);
        lineDataSets.add(setReturningCustomer);

        // Both lines get the same style: filled area, no point markers and a 2-pixel line.
        for (LineDataSet set : lineDataSets) {
            set.setDrawFilled(true);
            set.setDrawCircles(false);
            set.setLineWidth(2.0f);
        }

        lineData = new LineData(xLineValues, lineDataSets);
        if (lineChart != null) {
            lineChart.setData(lineData);
            lineChart.animateXY(2000, 2000);
        }

    }

    /**
     * Merges the days of both results into one sorted list of labels and returns an empty list
     * when either result is still missing.
     */
    private ArrayList<String> generateXValue() throws ParseException {
        // The TreeSet removes days present in both sources and sorts them ascending: day sets
        // {2,3} and {3,4} merge to 2,3,4, giving three labels.
        SortedSet<Date> sortedDays = new TreeSet<>();
        ArrayList<Date> mergedXValues = new ArrayList<>();
        ArrayList<String> dayLabels = new ArrayList<>();

        // The pattern uses the default locale for month names, so the fifth of March gives "05
        // Mar" in English.
        SimpleDateFormat format = new SimpleDateFormat("dd MMM");

        if (newUsersGraphData != null && returningUsersGraphData !=null){
            for (Date day :newUsersGraphData.getGraphDataObject().getParsedGraphData().keySet()){
                sortedDays.add(day);
            }

            for (Date day : returningUsersGraphData.getGraphDataObject().getParsedGraphData().keySet()){
                sortedDays.add(day);
            }
        }

        for (Date s : sortedDays) {
            mergedXValues.add(s);
        }
        xLineDays = mergedXValues;

        // Each label is formatted in the same sorted order, so label positions match the merged
        // day order.
        for (Date date : mergedXValues) {
            dayLabels.add(format.format(date));
        }

        return dayLabels;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visitors_home, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both setups run after the view is inflated, so the findViewById calls inside them can
        // resolve.
        setupLineChart(view);
        setUpAveragePieCharts(view);
    }

    /**
     * Here we setup the returning users pie chart.
     */
    private void setUpAveragePieCharts(View view) {
        initializePieViewsAndText(view);

        // An 80 percent hole leaves a thin ring, and the transparent circle is set to the full
        // radius.
        returningUsersPieChart.setHoleRadius(80f);
        returningUsersPieChart.setTransparentCircleRadius(100f);

        returningUsersPieChart.setDescription("");

        returningUsersPieChart.setDrawYValues(false);
        returningUsersPieChart.setDrawCenterText(false);

        returningUsersPieChart.setDrawLegend(false);
        returningUsersPieChart.setDrawHoleEnabled(true);
        returningUsersPieChart.setNoDataText(getResources().getString(R.string.no_chart_data_error));


        returningUsersPieChart.setDrawXValues(false);
        // The ring is fixed at the given angle because user rotation is turned off.
        returningUsersPieChart.setRotationEnabled(false);
        returningUsersPieChart.setRotationAngle(-340f);

        returningUsersPieChart.setUsePercentValues(false);

        // 14 selects the center text paint
        Paint paintCenterText = returningUsersPieChart.getPaint(14);
        paintCenterText.setColor(getResources().getColor(R.color.color_primary_text));

        // pieData is still null here if the counters task has not finished, in which case the
        // chart shows the no-data text set above until the callback supplies data.
        returningUsersPieChart.setData(pieData);
        if (pieData != null) {
            addDataInStaticPie();
        }
        returningUsersPieChart.animateXY(2500, 2500);

    }

    private void initializePieViewsAndText(View view) {
        returningUsersPieChart = (PieChart) view.findViewById(R.id.visits_returning_users_percentage);
        staticPie = (CircularStaticPie) view.findViewById(R.id.visits_per_day_average);
        percReturningUsers = (TextView) view.findViewById(R.id.percentage_returning_users);
        returningDeltaPerc = (TextView) view.findViewById(R.id.returning_users_delta_perc);
        visits_delta_perc = (TextView) view.findViewById(R.id.visits_per_day_delta_perc);
    }

    private void setupLineChart(View view) {
        lineChart = (LineChart) view.findViewById(R.id.new_returning_users_graph);
        // Keeps the y axis anchored at zero, so small counts are not exaggerated.
        lineChart.setStartAtZero(true);
        lineChart.setDrawYValues(false);

        lineChart.setNoDataText(getResources().getString(R.string.no_chart_data_error));

        XLabels xLabels = lineChart.getXLabels();
        xLabels.setPosition(XLabels.XLabelPosition.BOTTOM);

        YLabels yLabels = lineChart.getYLabels();


        yLabels.setFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // The cast truncates toward zero, so an axis value of 12.7 is labelled "12".
                return String.valueOf((int) value);
            }
        });

        lineChart.setDrawBorder(false);

        lineChart.setDrawLegend(false);
        lineChart.setHighlightEnabled(false);

        // no description text
        lineChart.setDescription("");
        lineChart.setTouchEnabled(true);

        // enable dragging, disable scaling
        lineChart.setDragEnabled(true);
        // The chart can be dragged but not scaled or zoomed by double tap.
        lineChart.setScaleEnabled(false);
        lineChart.setDrawGridBackground(false);
        lineChart.setDrawVerticalGrid(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        // lineData is null when the tasks have not finished yet; the returning-users callback sets
        // and animates the data later once the chart field exists.
        lineChart.setData(lineData);
        lineChart.animateXY(2000, 2000);
    }
}
