package com.torrivia;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.torrivia.Utils.Constants;
import com.torrivia.controller.network.CampaignListServerRequest;
import com.torrivia.model.network.CampaignSummaryItem;
import com.torrivia.model.network.CouponDetailGraphData;
import com.torrivia.stub.StubServer;
import com.torrivia.ui.BasicActivity;
import com.torrivia.ui.CouponActivity;
import com.torrivia.ui.CouponDetailActivity;
import com.torrivia.ui.EditCouponActivity;
import com.torrivia.ui.LoginActivity;
import com.torrivia.ui.NewCouponActivity;
import com.torrivia.ui.adapters.CampaignListAdapter;
import com.torrivia.ui.fragment.CampaignFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The campaign card, the coupon list, the coupon detail, deleting a coupon.
 * Seed of "demo": coupons 1 "2x1 Cappuccino" (100, 6 downloaded, days -20..+10) and 2 "Free croissant"
 * active, 3 "Summer -20%" and 4 "Happy hour" expired; 15 of 210 coupons downloaded (7%).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // room for every row of the list
public class CampaignCouponTest extends AppTestSupport {
    private static final List<String> SEEDED = asList("Active coupons", "2x1 Cappuccino", "Free croissant",
            "Expired coupons", "Summer -20%", "Happy hour");
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signedIn() throws Exception {
        signIn(app, USER, PASSWORD);
    }

    @Test
    public void campaignCardShowsItsCountersAndOpensTheCouponListAndANewCoupon() throws Exception {
        BasicActivity home = campaigns();
        RecyclerView rows = home.findViewById(R.id.campaign_list_cardview);
        row(rows, 0);
        CampaignListServerRequest request = new CampaignListServerRequest(prefs(app).getString("AuthToken", null));
        request.setMethod("POST");
        request.setRequestBody();
        ((CampaignListAdapter) rows.getAdapter()).setListItems(new CampaignSummaryItem(request.startRequest())); // new data, same row
        View card = row(rows, 0);
        assertEquals("2 active campaigns", text(card, R.id.campaign_list_first_counter_text));
        assertEquals("15 coupons downloaded", text(card, R.id.campaign_list_others_counters_text));
        card.performClick();
        Intent list = nextActivity(home);
        assertEquals(CouponActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(asList(15, 2, 7), asList(list.getIntExtra("CouponDownloaded", -1),
                list.getIntExtra("ActiveCampaign", -1), list.getIntExtra("CouponDownloadedPercentage", -1)));
        card.findViewById(R.id.campaign_list_icon_add_button).performClick();
        Intent add = nextActivity(home);
        assertEquals(NewCouponActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(Constants.NewCouponParent.CAMPAIGN_LIST, add.getSerializableExtra("parentType"));
    }

    @Test
    public void campaignCardBuiltAfterTheFetchOrAgainFromTheBackStackStillOpensTheCouponList() throws Exception {
        ActivityController<BasicActivity> controller = Robolectric.buildActivity(BasicActivity.class, new Intent(app,
                BasicActivity.class).putExtra("fragmentPosition", 3)).create();
        finishTasks(); // the fetch ends before the view is made
        BasicActivity home = controller.start().postCreate(null).resume().visible().get();
        row(home.findViewById(R.id.campaign_list_cardview), 0).performClick();
        assertEquals(CouponActivity.class.getName(), nextActivity(home).getComponent().getClassName());
        openDrawerItem(home, 5);
        FragmentManager screens = home.getSupportFragmentManager();
        do screens.popBackStackImmediate(); while (!(screens.findFragmentById(R.id.container) instanceof CampaignFragment));
        row(home.findViewById(R.id.campaign_list_cardview), 0).performClick();
        assertEquals(CouponActivity.class.getName(), nextActivity(home).getComponent().getClassName());
    }

    @Test
    public void failedReloginOnTheCampaignsOpensLogin() throws Exception {
        prefs(app).edit().putString("Password", "wrong").commit();
        StubServer.expireTokens();
        BasicActivity home = campaigns();
        finishTasks();
        assertEquals(LoginActivity.class.getName(), nextActivity(home).getComponent().getClassName());
    }

    @Test
    public void couponListShowsCountersAndSectionsAndItsRowsOpenTheDetailAndTheEditor() {
        CouponActivity list = couponList().get();
        RecyclerView rows = list.findViewById(R.id.coupon_details_cardview);
        assertTrue(texts(list).containsAll(asList("15\ndownloaded", "2\nactive campaigns")));
        assertEquals(SEEDED, titles(rows));
        assertEquals("Mornings only,  10 days left", text(row(rows, 1), R.id.coupon_detail_subtext));
        row(rows, 2).performClick();
        Intent detail = nextActivity(list);
        assertEquals(CouponDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(asList("2", "Free croissant", "50", "3", "47"), asList(detail.getStringExtra("id"), detail.getStringExtra("name"),
                detail.getStringExtra("numberCoupons"), detail.getStringExtra("numberCouponsDownloaded"),
                detail.getStringExtra("numberCouponsRemaining")));
        Intent edit = popup(list, 4, R.id.edit_coupon);
        assertEquals(EditCouponActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(asList("3", "Summer -20%", "40"), asList(edit.getStringExtra("id"), edit.getStringExtra("name"),
                edit.getStringExtra("numberCoupons")));
        // read as EditCouponActivity reads it
        assertEquals(Constants.NewCouponParent.COUPON_LIST, edit.getSerializableExtra("parentType"));
    }

    @Test
    public void detailShowsTheCouponAndItsDownloadChartAndOpensTheEditor() {
        CouponDetailActivity detail = detail(couponList().get(), 1);
        DateTimeFormatter shown = DateTimeFormatter.ofPattern("d MMM, yyyy");
        LocalDate today = LocalDate.now();
        String checked = detail.getIntent().getStringExtra("numberCouponsChecked");
        assertTrue(texts(detail).containsAll(asList("2x1 Cappuccino", "Mornings only", "100", "6", "94", checked,
                today.minusDays(20).format(shown) + " - " + today.plusDays(10).format(shown))));
        LineChart chart = detail.findViewById(R.id.new_returning_coupon_detail_graph);
        waitUntil(() -> chart.getData() != null);
        assertEquals(21, chart.getData().getXVals().size()); // day -20 up to today
        assertEquals(today.minusDays(20).format(DateTimeFormatter.ofPattern("dd MMM")), chart.getData().getXVals().get(0));
        assertEquals(6, sum(chart.getData().getDataSets().get(0)));
        assertEquals(Integer.parseInt(checked), sum(chart.getData().getDataSets().get(1)));
        shadowOf(detail).clickMenuItem(R.id.toolbar_coupon_detail_edit);
        Intent edit = nextActivity(detail);
        assertEquals(EditCouponActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(asList("1", "2x1 Cappuccino", today.minusDays(20).format(DateTimeFormatter.BASIC_ISO_DATE)),
                asList(edit.getStringExtra("id"), edit.getStringExtra("name"), edit.getStringExtra("startDate")));
        assertEquals(Constants.NewCouponParent.COUPON_LIST, edit.getSerializableExtra("parentType"));
    }

    /** An answer without the downloaded series still gives both series, that one empty. */
    @Test
    public void detailGraphWithoutASeriesStillParses() throws Exception {
        CouponDetailGraphData graph = new CouponDetailGraphData(new JSONObject(
                "{\"result\":\"OK\",\"data\":{\"checked\":{\"20240105\":\"1\"}}}"));
        assertEquals(0, graph.getDownloadedDataObject().getParsedGraphData().size());
        assertEquals(1, graph.getCheckedDataObject().getParsedGraphData().size());
    }

    @Test
    public void detailOpenedWithOnlyAnIdShowsTheCouponFromTheServer() {
        CouponDetailActivity detail = Robolectric.buildActivity(CouponDetailActivity.class,
                new Intent(app, CouponDetailActivity.class).putExtra("id", "2")).setup().get(); // no photo
        DateTimeFormatter shown = DateTimeFormatter.ofPattern("d MMM, yyyy");
        LocalDate today = LocalDate.now();
        waitUntil(() -> texts(detail).contains("With any coffee"));
        assertTrue(texts(detail).containsAll(asList("Free croissant", "50", "3", "47",
                today.minusDays(5).format(shown) + " - " + today.plusDays(25).format(shown))));
        assertEquals("Free croissant", detail.<Toolbar>findViewById(R.id.toolbar_coupon_detail).getTitle());
        shadowOf(detail).clickMenuItem(R.id.toolbar_coupon_detail_edit);
        assertEquals(today.minusDays(5).format(DateTimeFormatter.BASIC_ISO_DATE), nextActivity(detail).getStringExtra("startDate"));
    }

    @Test
    public void deleteFromThePopupRemovesTheCouponAndAFailedOneKeepsIt() {
        CouponActivity list = couponList().get();
        RecyclerView rows = list.findViewById(R.id.coupon_details_cardview);
        StubServer.setDown(true);
        popup(list, 1, R.id.delete_coupon);
        waitForToast(list.getString(R.string.config_singin_error_saving_data));
        StubServer.setDown(false);
        popup(list, 1, R.id.delete_coupon);
        waitForToast(list.getString(R.string.config_signin_coupon_deleted));
        waitUntil(() -> titles(rows).equals(without("2x1 Cappuccino")));
    }

    @Test
    public void deleteFromTheDetailToolbarRemovesTheCoupon() {
        ActivityController<CouponActivity> listController = couponList();
        CouponActivity list = listController.get();
        CouponDetailActivity detail = detail(list, 2);
        shadowOf(detail).clickMenuItem(R.id.toolbar_coupon_detail_delete);
        waitForToast(list.getString(R.string.config_signin_coupon_deleted));
        assertTrue(detail.isFinishing());
        listController.pause().resume();
        waitUntil(() -> titles(list.findViewById(R.id.coupon_details_cardview)).equals(without("Free croissant")));
    }

    /** The Campaigns screen (position 3), with the intent the coupon list's up button builds. */
    private static BasicActivity campaigns() {
        return Robolectric.buildActivity(BasicActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                BasicActivity.class).putExtra("fragmentPosition", 3)).setup().get();
    }

    /** The coupon list as the campaign card opens it, with its rows shown (also used by CouponFormTest). */
    static ActivityController<CouponActivity> couponList() {
        BasicActivity home = campaigns();
        row(home.findViewById(R.id.campaign_list_cardview), 0).performClick();
        ActivityController<CouponActivity> list = Robolectric.buildActivity(CouponActivity.class, nextActivity(home)).setup();
        waitUntil(() -> titles(list.get().findViewById(R.id.coupon_details_cardview)).size() == SEEDED.size());
        return list;
    }

    private static CouponDetailActivity detail(CouponActivity list, int position) {
        row(list.findViewById(R.id.coupon_details_cardview), position).performClick();
        return Robolectric.buildActivity(CouponDetailActivity.class, nextActivity(list)).setup().get();
    }

    /** Opens the row's popup and picks the item; returns the started activity's intent, if any. */
    static Intent popup(CouponActivity list, int position, int item) {
        row(list.findViewById(R.id.coupon_details_cardview), position).findViewById(R.id.coupon_detail_context_menu_img).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        return shadowOf(list).getNextStartedActivity();
    }

    static View row(RecyclerView rows, int position) {
        waitUntil(() -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Header or coupon title of each shown row, in order. */
    static List<String> titles(RecyclerView rows) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView header = rows.getChildAt(i).findViewById(R.id.coupon_list_header_text);
            out.add(header.getVisibility() == View.VISIBLE ? header.getText().toString()
                    : text(rows.getChildAt(i), R.id.coupon_detail_maintext));
        }
        return out;
    }

    private static List<String> without(String title) {
        List<String> out = new ArrayList<>(SEEDED);
        out.remove(title);
        return out;
    }

    private static int sum(DataSet<? extends Entry> set) {
        float sum = 0;
        for (Entry e : set.getYVals()) sum += e.getVal();
        return Math.round(sum);
    }
}
