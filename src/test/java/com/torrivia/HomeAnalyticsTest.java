/*
 * Checks the signed-in home pages and the Analytics screen against the seeded data that StubServer
 * returns. Each test starts from the signed-in home activity built in signedInHome. It reads the
 * pager pages through page(0) and page(1), waits until their charts or texts are filled, and then
 * compares them. Chart contents are turned into strings by values(), and text that custom views
 * paint is read by drawn(). Some tests swap the AsyncTask executor for a list, so they can choose
 * when each request runs and what the server's day is at that moment.
 */
package com.torrivia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.torrivia.Utils.Constants;
import com.torrivia.controller.network.AnalyticsVisitsServerRequest;
import com.torrivia.model.network.AnalyticsCustomersItem;
import com.torrivia.model.network.AnalyticsVisitsItem;
import com.torrivia.model.network.LinearGraphData;
import com.torrivia.stub.StubServer;
import com.torrivia.ui.BasicActivity;
import com.torrivia.ui.fragment.CustomersHomeFragment;
import com.torrivia.ui.fragment.VisitorsHomeFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Home and Analytics tabs, their charts and the analytics time windows. */
@RunWith(RobolectricTestRunner.class)
public class HomeAnalyticsTest extends AppTestSupport {
    /**
     * The activity opened by signedInHome; every test and the page() helper read their fragments
     * through it.
     */
    private BasicActivity home;

    /**
     * Runs before each test, so each test begins signed in with USER and on a freshly opened home
     * screen.
     */
    @Before
    public void signedInHome() throws Exception {
        signIn(RuntimeEnvironment.getApplication(), USER, PASSWORD);
        home = openHome();
    }

    /** The seed's counts for the 7 days before today (and the 7 before those, for the changes). */
    @Test
    public void homeShowsTheLastWeekOfVisitsAndCustomers() {
        // Page 0 holds the visits charts and page 1 the customers charts, on the home pager and
        // also on the Analytics pager.
        View visits = page(0).getView(), customers = page(1).getView();
        Chart<?> line = visits.findViewById(R.id.new_returning_users_graph), newUsers = customers.findViewById(R.id.new_users_customers_graph);
        // Both requests finish in the background, so nothing can be checked until each chart has
        // data.
        waitUntil(() -> line.getData() != null && newUsers.getData() != null);
        List<String> days = new ArrayList<>();
        Calendar day = Calendar.getInstance();
        // Steps back 8 days and adds one day before each label, so the labels run from today−7 to
        // today−1; if today is the 10th, they are 03 to 09.
        day.add(Calendar.DAY_OF_MONTH, -8);
        for (int i = 0; i < 7; i++) {
            day.add(Calendar.DAY_OF_MONTH, 1);
            days.add(new SimpleDateFormat("dd MMM").format(day.getTime()));
        }
        assertEquals(days, line.getData().getXVals());
        // The first set holds new visits and the second returning visits: 27 new and 36 returning,
        // 63 in all.
        assertEquals("[[4, 7, 5, 3, 4, 2, 2], [3, 2, 10, 2, 5, 7, 7]]", values(line.getData()).toString());
        // 36 returning out of 63 visits gives 57.1%. The two deltas compare against the week
        // before, which this test does not show.
        assertEquals(Arrays.asList("57.1%", "+25.3%", "+186.4%"), Arrays.asList(text(visits, R.id.percentage_returning_users),
                text(visits, R.id.returning_users_delta_perc), text(visits, R.id.visits_per_day_delta_perc)));
        // The pie's two slices are 27/63 = 42.9 and 36/63 = 57.1.
        assertEquals("[[42.9, 57.1]]", values(((Chart<?>) visits.findViewById(R.id.visits_returning_users_percentage)).getData()).toString());
        // 63 visits over 7 days gives an average of 9 per day, which the view draws as text.
        assertEquals(Arrays.asList("9"), drawn(visits.findViewById(R.id.visits_per_day_average)));
        assertEquals(days, newUsers.getData().getXVals());
        assertEquals("[[0, 4, 3, 3, 0, 1, 1]]", values(newUsers.getData()).toString());
        // 12 new users over 7 days gives 12/7 ≈ 1.7.
        assertEquals(Arrays.asList("1.7", "New users"), drawn(customers.findViewById(R.id.new_users_number_pie_text)));
        assertEquals("+50%", text(customers, R.id.new_users_users_delta_perc));
    }

    @Test
    public void analyticsButtonsChooseTheTimeWindow() {
        openAnalytics();
        View visits = page(0).getView(), customers = page(1).getView();
        // Per window: visits, minutes, returning %, registered users. "Yesterday" is sent as timeWindow=today,
        // which the stand-in counts as the day before today; any other name would count all days.
        String[][] windows = {{null, "103", "40", "46", "24"}, {"week", "63", "41", "57", "12"},
                {"yesterday", "9", "43", "78", "1"}, {"all", "103", "40", "46", "24"}};
        // A 0 means no click, so the first row checks the first load, which matches the "all" row.
        // The first column is the assertion message, so it is null for that row.
        int[] buttons = {0, R.id.analytics_last_week_button, R.id.analytics_yesterday_data_button, R.id.analytics_all_data_button};
        for (int w = 0; w < windows.length; w++) {
            // Both pages have their own set of window buttons, and each one has to be clicked.
            if (buttons[w] != 0) {
                visits.findViewById(buttons[w]).performClick();
                customers.findViewById(buttons[w]).performClick();
            }
            String[] shown = windows[w];
            // The week row matches the home week: 63 visits, 36/63 ≈ 57% returning, and the 12 new
            // users. The yesterday row matches the last day: 2 new plus 7 returning is 9, 7/9 ≈
            // 78%, and 1 user.
            waitUntil(() -> text(visits, R.id.analytics_total_visits_static_pie).equals(shown[1] + "\ntotal visits")
                    && text(customers, R.id.analytics_customers_total_users_static_pie).equals(shown[4] + "\nusers"));
            assertEquals(shown[0], shown[2] + "\nminutes", text(visits, R.id.analytics_visits_duration_static_pie));
            assertEquals(shown[0], shown[3] + "%\nreturning visitors", text(visits, R.id.analytics_visits_returning_users_counter_text));
        }
    }

    @Test
    public void busyDayBarsGoFromMondayToSunday() throws Exception {
        openAnalytics();
        View visits = page(0).getView();
        BarChart busyDay = visits.findViewById(R.id.analytics_visits_busy_day_barchart);
        waitUntil(() -> busyDay.getData() != null);
        // The stand-in's answer for the first load's window; which weekday has which count depends on today.
        AnalyticsVisitsServerRequest request = new AnalyticsVisitsServerRequest(prefs(home).getString("AuthToken", null), Constants.AnalyticsTimeWindow.TOTAL);
        request.setMethod("POST");
        request.setRequestBody();
        AnalyticsVisitsItem answer = new AnalyticsVisitsItem(request.startRequest());
        // The expected list takes the busy-day map's values in iteration order, so the test needs
        // the chart's entries to follow that same order, Monday first.
        List<String> expected = new ArrayList<>(answer.getAnalyticsVisitsDataObject().getBusyDayGraphObject().values());
        assertEquals(Arrays.asList("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"), busyDay.getData().getXVals());
        assertEquals(Arrays.asList(expected), values(busyDay.getData()));
    }

    /** Answers without the gender counters or a line graph still parse; hours without a leading zero sort as numbers. */
    @Test
    public void answersParseWithoutOptionalBlocksAndHoursSortAsNumbers() throws Exception {
        AnalyticsCustomersItem customers = new AnalyticsCustomersItem(new JSONObject(
                "{\"result\":\"OK\",\"data\":{\"graphUsersAgeRange\":{\"25-34\":\"5\"}}}"));
        assertNull(customers.getAnalyticsCustomersDataObject().getGenderMalePerc());
        assertEquals("5", customers.getAnalyticsCustomersDataObject().getUserAgeRange().getString("25-34"));
        LinearGraphData graph = new LinearGraphData(new JSONObject("{\"result\":\"OK\",\"data\":{}}"),
                Constants.LinearGraphRequestType.VISITS_NEW_USERS);
        assertEquals(0, graph.getGraphDataObject().getParsedGraphData().size());
        AnalyticsVisitsItem visits = new AnalyticsVisitsItem(new JSONObject(
                "{\"result\":\"OK\",\"data\":{\"graphBusyHour\":{\"10\":\"4\",\"2\":\"1\",\"9\":\"3\",\"0\":\"2\"}}}"));
        // Sorted as strings the keys would give 0, 10, 2, 9. The parser has to give numeric order
        // instead.
        assertEquals(Arrays.asList("0", "2", "9", "10"),
                new ArrayList<>(visits.getAnalyticsVisitsDataObject().getBusyHourGraphObject().keySet()));
    }

    /** New and returning visits asked for on both sides of midnight cover partly different days. */
    @Test
    public void visitsLinesPairTheirValuesByDay() {
        List<Runnable> held = new ArrayList<>();
        // Requests are queued here rather than run, so the test can run them itself in order.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        VisitorsHomeFragment visits = VisitorsHomeFragment.newInstance(prefs(home).getString("AuthToken", null));
        home.getSupportFragmentManager().beginTransaction().replace(R.id.container, visits).commitNow();
        held.get(0).run(); // new visits, the 7 days before today
        // The server's day moves forward between the two requests, so the returning-visits request
        // covers a window shifted by one day.
        StubServer.nextDay();
        held.get(1).run(); // returning visits, the 7 days up to today
        waitUntil(() -> true);
        ChartData<?> line = ((Chart<?>) visits.getView().findViewById(R.id.new_returning_users_graph)).getData();
        // The two 7-day windows together cover 8 distinct day labels.
        assertEquals(8, line.getXVals().size());
        // Compared with the home test's lines, each set is missing its first value and holds 6
        // entries.
        assertEquals("[[7, 5, 3, 4, 2, 2], [2, 10, 2, 5, 7, 7]]", values(line).toString());
    }

    /** Each home page asks with the token it was made with, though pages for another account are made after it. */
    @Test
    public void homePagesKeepTheirOwnToken() throws Exception {
        String token = prefs(home).getString("AuthToken", null);
        VisitorsHomeFragment visits = VisitorsHomeFragment.newInstance(token);
        CustomersHomeFragment customers = CustomersHomeFragment.newInstance(token);
        // Logging in as another account gives a second token. The pages made with it are never
        // attached; they exist only to follow the first pages.
        String other = login("bistro", "bistro123").getDataObject().getToken();
        VisitorsHomeFragment.newInstance(other);
        CustomersHomeFragment.newInstance(other);
        home.getSupportFragmentManager().beginTransaction().replace(R.id.container, visits).add(R.id.container, customers).commitNow();
        Chart<?> line = visits.getView().findViewById(R.id.new_returning_users_graph), newUsers = customers.getView().findViewById(R.id.new_users_customers_graph);
        waitUntil(() -> line.getData() != null && newUsers.getData() != null);
        // These are the signed-in account's seed values, so the attached pages must still use the
        // first token.
        assertEquals("[[4, 7, 5, 3, 4, 2, 2], [3, 2, 10, 2, 5, 7, 7]]", values(line.getData()).toString());
        assertEquals("[[0, 4, 3, 3, 0, 1, 1]]", values(newUsers.getData()).toString());
    }

    /** The pages' views are rebuilt when their screen comes back from the back stack: they show the loaded data again. */
    @Test
    public void pagesShowTheirDataAgainWhenTheirViewsAreRebuilt() {
        View homeVisits = page(0).getView();
        waitUntil(() -> text(homeVisits, R.id.percentage_returning_users).length() > 0);
        openAnalytics();
        View visits = page(0).getView(), customers = page(1).getView();
        waitUntil(() -> text(visits, R.id.analytics_total_visits_static_pie).length() > 0
                && text(customers, R.id.analytics_customers_total_users_static_pie).length() > 0);
        // Drawer item 3 puts a new screen on the back stack. Each pop then rebuilds the views of
        // the screen below it.
        openDrawerItem(home, 3);
        home.getSupportFragmentManager().popBackStackImmediate();
        waitUntil(() -> true);
        // These are the all-window values from the first Analytics load, drawn again after the
        // views are rebuilt.
        assertTrue(texts(home).containsAll(Arrays.asList("103\ntotal visits", "46%\nreturning visitors", "24\nusers")));
        home.getSupportFragmentManager().popBackStackImmediate();
        waitUntil(() -> true);
        // These are the home week values, including the customers page's +50%.
        assertTrue(texts(home).containsAll(Arrays.asList("57.1%", "+25.3%", "+186.4%", "+50%")));
    }

    /** Analytics closed before its answers arrive: the late answers crash nothing. */
    @Test
    public void analyticsClosedBeforeItsDataArrivesCrashesNothing() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // Position 2 is the same index the drawer uses for Analytics.
        ActivityController<BasicActivity> analytics = Robolectric.buildActivity(BasicActivity.class,
                new Intent(home.getIntent()).putExtra("fragmentPosition", 2)).setup();
        waitUntil(() -> true);
        analytics.pause().stop().destroy();
        // Both Analytics requests were queued and are still waiting when the activity is
        // destroyed.
        assertEquals(2, held.size());
        // Running them now delivers their answers to a destroyed screen. The test passes as long
        // as nothing throws.
        for (Runnable task : held) task.run();
        waitUntil(() -> true);
    }

    /** A period whose request fails (expired token, changed password) leaves the shown data. */
    @Test
    public void aFailedPeriodRequestKeepsTheShownData() {
        openAnalytics();
        View visits = page(0).getView(), customers = page(1).getView();
        waitUntil(() -> text(visits, R.id.analytics_total_visits_static_pie).length() > 0
                && text(customers, R.id.analytics_customers_total_users_static_pie).length() > 0);
        StubServer.expireTokens();
        // Changing the stored password as well as expiring tokens means a fresh login cannot
        // replace the expired token either.
        prefs(home).edit().putString("Password", "changed").apply();
        visits.findViewById(R.id.analytics_last_week_button).performClick();
        customers.findViewById(R.id.analytics_last_week_button).performClick();
        nextActivity(home);
        nextActivity(home);
        // These are still the all-window figures from the first load, not the week figures the
        // clicks asked for.
        assertEquals("103\ntotal visits", text(visits, R.id.analytics_total_visits_static_pie));
        assertEquals("24\nusers", text(customers, R.id.analytics_customers_total_users_static_pie));
    }

    /**
     * Expects the container's fragment to hold a ViewPager with id viewpager and a
     * FragmentStatePagerAdapter; any other layout throws here.
     */
    private Fragment page(int index) {
        Fragment content = home.getSupportFragmentManager().findFragmentById(R.id.container);
        ViewPager pager = content.getView().findViewById(R.id.viewpager);
        return ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(index);
    }

    private void openAnalytics() {
        openDrawerItem(home, 2);
    }

    /** The entries' values of each data set, e.g. [[1, 2.5], [3]]. */
    private static List<List<String>> values(ChartData<?> data) {
        List<List<String>> sets = new ArrayList<>();
        for (DataSet<?> set : data.getDataSets()) {
            List<String> vals = new ArrayList<>();
            // Whole values print as integers, such as 4.0 as "4". Other values print with one
            // decimal, such as 42.857 as "42.9".
            for (Entry e : set.getYVals()) vals.add(e.getVal() == (int) e.getVal() ? String.valueOf((int) e.getVal()) : String.format("%.1f", e.getVal()));
            sets.add(vals);
        }
        return sets;
    }

    /** The texts a custom view draws. */
    private static List<String> drawn(View view) {
        // A 200×200 bitmap canvas records each text the view draws, in draw order, through
        // Robolectric's ShadowCanvas.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) out.add(shadow.getDrawnTextEvent(i).text);
        return out;
    }
}
