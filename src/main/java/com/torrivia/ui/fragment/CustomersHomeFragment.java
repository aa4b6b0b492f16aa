/*
 * Shows new-user statistics for a token: a filled line chart of new users per day, and a circular
 * pie with an average count beside a percentage-increment text. onCreate starts
 * CustomersNewUserDataTask. When its result is not "KO", it builds the chart data, reads both
 * averages from the activity's preferences and refreshes the pie. The result can arrive before or
 * after onCreateView, so each side checks what the other has made: generateDataSetsForLinearGraph
 * applies the data only if the chart exists, and setupLineChart applies lineData if it was already
 * built. Until data arrives, the pie shows "--".
 */
package com.torrivia.ui.fragment;

import android.content.Context;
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
import com.torrivia.model.network.LinearGraphData;
import com.torrivia.model.task.CustomersNewUserDataTask;
import com.torrivia.ui.views.CircularStaticPie;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CustomersHomeFragment extends Fragment {
   private static final String TAG = CustomersHomeFragment.class.getSimpleName();
   /**
    * Read in onCreate from the arguments bundle, where newInstance keeps it, so each instance
    * keeps its own token, also when it is recreated.
    */
   private String actualToken;

   /**
    * "--" is a placeholder until getParametersFromSharedPref finds a stored value.
    */
   private String averageNumberNewUsers;
   private String averageNumberNewUsersPercentageIncrement;

   private LinearGraphData newUsersGraphData;

   //Line chart
   private LineData lineData;
   private LineChart lineChart;
   /**
    * Date labels in the key order of the parsed map. Index i here matches entry x-index i in the
    * data set.
    */
   private ArrayList<String> xLineValues;

   //Line chart pie
   private CircularStaticPie staticPie;
   private TextView deltaPercText;

   /**
    * Use this factory method to create a new instance of
    * this fragment using the provided parameters.
    *
    * @param token the actual token to login
    * @return A new instance of fragment CustomersHomeFragment.
    */
   public static CustomersHomeFragment newInstance(final String token) {
      CustomersHomeFragment fragment = new CustomersHomeFragment();
      Bundle args = new Bundle();
      args.putString("token", token);
      fragment.setArguments(args);
      return fragment;

   }

   public CustomersHomeFragment() {
      averageNumberNewUsers = "--";
      averageNumberNewUsersPercentageIncrement = "--";
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      actualToken = getArguments().getString("token");

      CustomersNewUserDataTask newUserDataTask = new CustomersNewUserDataTask(getActivity()) {
         @Override
         protected void onPostExecute(final LinearGraphData linearGraphData) {
            super.onPostExecute(linearGraphData);
            // Anything other than "KO" in any case, including a null error field, is taken as
            // success.
            if (!"KO".equalsIgnoreCase(linearGraphData.getErrorField())) {
               newUsersGraphData = linearGraphData;
               try {
                  generateDataSetsForLinearGraph();
                  getParametersFromSharedPref();
                  // If the result arrives before onCreateView, staticPie is still null and the
                  // NullPointerException is caught below. The averages are already read by then,
                  // so the fillStaticPieView call in onCreateView shows them.
                  fillStaticPieView();
               } catch (ParseException e) {
                  Log.e(TAG, "Error parsing data for pie graph");
                  Toast.makeText(getActivity(), R.string.parsing_data_for_graph_toast_error, Toast.LENGTH_LONG)
                          .show();
               } catch (NullPointerException e) {
                  e.printStackTrace();
               }
            }
         }
      };
      newUserDataTask.execute(actualToken);
   }

   /**
    * Reads from the activity's own private preferences, which this class only reads. A missing key
    * falls back to "--".
    */
   private void getParametersFromSharedPref() {
      averageNumberNewUsers =
              getActivity().getPreferences(Context.MODE_PRIVATE).getString("averageNumberNewUsers", null);
      averageNumberNewUsersPercentageIncrement = getActivity().getPreferences(Context.MODE_PRIVATE)
              .getString("averageNumberNewUsersPercentageIncrement", null);
      if (averageNumberNewUsers == null) {
         averageNumberNewUsers = "--";
      }
      if (averageNumberNewUsersPercentageIncrement == null) {
         averageNumberNewUsersPercentageIncrement = "--";
      }
   }

   /**
    * Walks the same map key set that generateXValue used for the labels. For each index it takes
    * the i-th key, converting the key set to an array on every pass, and its value, and makes one
    * entry at x = i. The labels and points line up only if the map's iteration order stays the
    * same between the two walks.
    */
   private void generateDataSetsForLinearGraph() throws ParseException {
      xLineValues = generateXValue();

      ArrayList<Entry> newUsers = new ArrayList<>();

      Entry newUser;

      for (int i = 0; i < xLineValues.size(); i++) {

         Date keyNewUsers = (Date) newUsersGraphData.getGraphDataObject()
                 .getParsedGraphData()
                 .keySet()
                 .toArray()[i];

         Float valNewUsers = Float.valueOf(newUsersGraphData.getGraphDataObject()
                 .getParsedGraphData()
                 .get(keyNewUsers));

         if (!valNewUsers.equals(null)) {
            newUser = new Entry(valNewUsers.floatValue(), i);
            newUsers.add(newUser);
         }
      }

      LineDataSet setNewUsers = new LineDataSet(newUsers, getActivity().getString(R.string.static_pie_new_users_x_label_text));
      setNewUsers.setFillColor(getResources().getColor(R.color.color_line_chart_primary));
      setNewUsers.setDrawFilled(true);
      setNewUsers.setDrawCircles(false);
      setNewUsers.setLineWidth(1f);

      ArrayList<LineDataSet> lineDataSets = new ArrayList<>();
      lineDataSets.add(setNewUsers);

      // Pairs the date labels with the single data set. If the view does not exist yet,
      // setupLineChart applies this later.
      lineData = new LineData(xLineValues, lineDataSets);
      if (lineChart != null) {
         lineChart.setData(lineData);
         // Animates both axes over 2000 ms.
         lineChart.animateXY(2000, 2000);
      }

   }

   /**
    * Labels use "dd MMM" in the default locale, so 5 March shows as "05 Mar" in English. The list
    * is empty when no data has arrived.
    */
   private ArrayList<String> generateXValue() throws ParseException {
      ArrayList<String> xValues = new ArrayList<>();

      final SimpleDateFormat format = new SimpleDateFormat("dd MMM");

      if (newUsersGraphData != null) {
         for (final Date day : newUsersGraphData.getGraphDataObject().getParsedGraphData().keySet()) {
            xValues.add(format.format(day));
         }
      }

      return xValues;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      // Inflate the layout for this fragment
      View root = inflater.inflate(R.layout.fragment_customers_home, container, false);

      setupLineChart(root);

      setUpPieChart(root);
      fillStaticPieView();

      return root;
   }

   @Override
   public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      // Forces a redraw of the pie and the delta text once the view hierarchy exists.
      staticPie.invalidate();
      deltaPercText.invalidate();
   }

   private void setUpPieChart(final View root) {
      this.staticPie = (CircularStaticPie) root.findViewById(R.id.new_users_number_pie_text);
      this.deltaPercText = (TextView) root.findViewById(R.id.new_users_users_delta_perc);
   }

   private void fillStaticPieView() {

      staticPie.setMainValueText(averageNumberNewUsers);
      staticPie.setSecondaryText(getActivity().getString(R.string.static_pie_new_users_x_label_text));

      // A "+" sign is always put in front. An increment of "12.5" shows as "+12.5%", and before
      // any data it shows as "+--%".
      deltaPercText.setText("+" + averageNumberNewUsersPercentageIncrement + "%");

      staticPie.invalidate();
      deltaPercText.invalidate();
   }

   /**
    * When the task has not yet finished, lineData is still null and the chart shows the no-data
    * text. Touch and drag stay on while scaling and double-tap zoom are off, so the chart can be
    * panned but not zoomed.
    */
   private void setupLineChart(View view) {
      //new users line chart
      lineChart = (LineChart) view.findViewById(R.id.new_users_customers_graph);

      lineChart.setStartAtZero(true);
      lineChart.setDrawYValues(false);
      lineChart.setNoDataText(getResources().getString(R.string.no_chart_data_error));
      XLabels xLabels = lineChart.getXLabels();
      xLabels.setPosition(XLabels.XLabelPosition.BOTTOM);
      YLabels yLabels = lineChart.getYLabels();
      yLabels.setFormatter(new ValueFormatter() {
         @Override
         public String getFormattedValue(float value) {
            // Truncates Y labels to whole numbers, so 3.7 shows as "3".
            return String.valueOf((int) value);
         }
      });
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
      lineChart.setData(lineData);//set the data to line chart
      lineChart.animateXY(2000, 2000);
   }

}
