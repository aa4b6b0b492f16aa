/*
 * Tests the new and the edit coupon forms against the stub server, signed in before each test. A
 * test fills the fields, picks dates through the date dialog, and adds a picture from the gallery
 * or from a faked camera. It saves from the menu, then reads either the list screen or the
 * server's coupon list through the app's request. Invalid forms must show the fill-in dialog and
 * send nothing, and a failed save must show the error toast and leave the server's data as seeded.
 * The list and popup helpers come from CampaignCouponTest.
 */
package com.torrivia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.torrivia.Utils.Constants;
import com.torrivia.controller.network.CouponListServerRequest;
import com.torrivia.model.network.CouponList;
import com.torrivia.stub.StubServer;
import com.torrivia.ui.CouponActivity;
import com.torrivia.ui.EditCouponActivity;
import com.torrivia.ui.NewCouponActivity;
import com.torrivia.ui.adapters.CouponListAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.torrivia.CampaignCouponTest.couponList;
import static com.torrivia.CampaignCouponTest.popup;
import static com.torrivia.CampaignCouponTest.titles;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The new and the edit coupon forms, their checks, and a failed save. Seed of "demo":
 * coupon 1 "2x1 Cappuccino" (100, 6 downloaded, days -20..+10) and 2 "Free croissant" active, 3 and 4 expired.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // room for every row of the list
public class CouponFormTest extends AppTestSupport {
    /**
     * FORM is the dd/MM/yyyy display of the forms; SENT is the compact yyyyMMdd that the coupon
     * data carries.
     */
    private static final DateTimeFormatter FORM = DateTimeFormatter.ofPattern("dd/MM/yyyy"), SENT = DateTimeFormatter.BASIC_ISO_DATE;
    /**
     * Picture bytes written for both the gallery and the camera answers, so the saved photo uris
     * end in .png.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set when the test instance is built, so every expected date in one test uses the same day.
     */
    private final LocalDate today = LocalDate.now();
    /**
     * A fresh folder for each test holds the gallery file.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void signedIn() throws Exception {
        signIn(app, USER, PASSWORD);
    }

    @Test
    public void newCouponWithAGalleryPictureIsSavedAndListed() throws Exception {
        ActivityController<CouponActivity> list = couponList();
        list.get().findViewById(R.id.coupon_list_add_new_button).performClick();
        Intent add = nextActivity(list.get());
        assertEquals(NewCouponActivity.class.getName(), add.getComponent().getClassName());
        NewCouponActivity form = Robolectric.buildActivity(NewCouponActivity.class, add).setup().get();
        fill(form, "Free tea");
        // A filled new form shows the dates that fill() picked: today, and 30 days later.
        assertEquals(asList(today.format(FORM), today.plusDays(30).format(FORM)), asList(
                text(form, R.id.new_coupon_edit_start_date), text(form, R.id.new_coupon_edit_end_date)));
        form.findViewById(R.id.new_coupon_scan_qr_button).performClick();
        Intent pick = popupItem(form, R.id.add_from_gallery);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = folder.newFile("tea.png");
        Files.write(picture.toPath(), PNG);
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Save is a menu item, so it is clicked through the shadow's menu rather than found as a
        // view.
        shadowOf(form).clickMenuItem(R.id.action_save);
        waitForToast(form.getString(R.string.config_signin_data_saved));
        list.pause().resume(); // back on the list, which reads it again
        RecyclerView rows = list.get().findViewById(R.id.coupon_details_cardview);
        waitUntil(() -> titles(rows).equals(asList("Active coupons", "2x1 Cappuccino", "Free croissant", "Free tea",
                "Expired coupons", "Summer -20%", "Happy hour")));
        // Index 3 is the new coupon: the header at 0, the two seeded active coupons, then Free
        // tea.
        CouponList.CouponListDataObject tea = ((CouponListAdapter) rows.getAdapter()).getItem(3);
        // Remaining is total minus downloaded: 30 - 0 = 30.
        assertEquals(asList("Tea time", "30", "0", "30", today.format(SENT), today.plusDays(30).format(SENT)),
                asList(tea.getDescription(), tea.getNumberCoupons(), tea.getNumberCouponsDownloaded(),
                        tea.getNumberCouponsRemaining(), tea.getStartDate(), tea.getStopDate()));
        assertTrue(tea.getPhotoUri(), tea.getPhotoUri().endsWith(".png")); // the picked PNG reached the stand-in
    }

    @Test
    public void newAndEditFormsTakeTheCameraPictureWhichACancelledCameraKeeps() throws Exception {
        // Registers a camera activity for the image capture action so the form's capture intent
        // resolves.
        ComponentName camera = new ComponentName("org.camera", "org.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        // Puts MediaScanner under the media store authority so that the scan of the camera's
        // target file gets an answer.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // Creates the public pictures directory so the file written at the capture's output path
        // has a parent.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        EditCouponActivity edit = editForm(couponList().get());
        // A taken picture followed by a cancelled camera: the save must still send the first
        // picture.
        camera(edit, R.id.edit_coupon_scan_qr_button, Activity.RESULT_OK);
        camera(edit, R.id.edit_coupon_scan_qr_button, Activity.RESULT_CANCELED);
        shadowOf(edit).clickMenuItem(R.id.edit_coupon_save);
        waitForToast(edit.getString(R.string.config_signin_data_saved));
        String photo = coupons().get(0).getPhotoUri();
        assertTrue(photo, photo.contains("/coupon-1-")); // replaced the seeded /coupon-1.png

        NewCouponActivity form = newCouponForm();
        fill(form, "Free tea");
        camera(form, R.id.new_coupon_scan_qr_button, Activity.RESULT_OK);
        camera(form, R.id.new_coupon_scan_qr_button, Activity.RESULT_CANCELED);
        // Clears the edit form's saved toast so the wait below sees the new form's toast.
        ShadowToast.reset();
        shadowOf(form).clickMenuItem(R.id.action_save);
        waitForToast(form.getString(R.string.config_signin_data_saved));
        // Index 4 is the new coupon, after the four seeded ones.
        photo = coupons().get(4).getPhotoUri();
        assertTrue(photo, photo.endsWith(".png"));
    }

    @Test
    public void newCouponStartedWithoutAParentHandlesItsCloseButton() {
        // No parentType extra. clickMenuItem returns true only when the Up item is handled, so the
        // form must cope with having no parent.
        NewCouponActivity form = Robolectric.buildActivity(NewCouponActivity.class, new Intent(app, NewCouponActivity.class)).setup().get();
        assertTrue(shadowOf(form).clickMenuItem(android.R.id.home));
    }

    @Test
    public void editCouponIsPrefilledAndItsChangesAreListed() {
        ActivityController<CouponActivity> list = couponList();
        EditCouponActivity form = editForm(list.get());
        // Coupon 1's seeded values, with dates relative to today as listed in the class comment.
        assertEquals(asList("2x1 Cappuccino", "Mornings only", "100", today.minusDays(20).format(FORM), today.plusDays(10).format(FORM)),
                asList(text(form, R.id.edit_coupon_edit_title), text(form, R.id.edit_coupon_edit_description),
                        text(form, R.id.edit_coupon_number_coupons), text(form, R.id.edit_coupon_edit_start_date),
                        text(form, R.id.edit_coupon_edit_end_date)));
        type(form, R.id.edit_coupon_edit_title, "2x1 Espresso");
        type(form, R.id.edit_coupon_number_coupons, "120");
        // An end date of yesterday moves the coupon into the expired section.
        pickDate(form, R.id.edit_coupon_edit_end_date, today.minusDays(1));
        shadowOf(form).clickMenuItem(R.id.edit_coupon_save);
        waitForToast(form.getString(R.string.config_signin_data_saved));
        list.pause().resume();
        RecyclerView rows = list.get().findViewById(R.id.coupon_details_cardview);
        // it ended yesterday now, so it is listed with the expired ones
        waitUntil(() -> titles(rows).equals(asList("Active coupons", "Free croissant", "Expired coupons",
                "2x1 Espresso", "Summer -20%", "Happy hour")));
        CouponList.CouponListDataObject edited = ((CouponListAdapter) rows.getAdapter()).getItem(3);
        // Remaining is recomputed from the new total: 120 - 6 = 114.
        assertEquals(asList("120", "6", "114", today.minusDays(1).format(SENT)), asList(edited.getNumberCoupons(),
                edited.getNumberCouponsDownloaded(), edited.getNumberCouponsRemaining(), edited.getStopDate()));
    }

    @Test
    public void formsRefuseAnEmptyFieldAndSendNothing() throws Exception {
        NewCouponActivity form = newCouponForm();
        // A form with nothing entered is refused.
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertRefused();
        // A title of spaces counts as empty.
        fill(form, "   ");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertRefused();
        fill(form, "Free tea");
        // A cleared end date is refused as well.
        type(form, R.id.new_coupon_edit_end_date, "");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertRefused();
        EditCouponActivity edit = editForm(couponList().get());
        // The edit form refuses a description that is a single space.
        type(edit, R.id.edit_coupon_edit_description, " ");
        shadowOf(edit).clickMenuItem(R.id.edit_coupon_save);
        assertRefused();
        // Runs anything still pending; no toast at all means no save was sent, neither a success
        // nor an error.
        shadowOf(getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        List<CouponList.CouponListDataObject> coupons = coupons();
        // Still four coupons, and coupon 1's description is unchanged.
        assertEquals(asList(4, "Mornings only"), asList(coupons.size(), coupons.get(0).getDescription()));
    }

    @Test
    public void failedSaveShowsTheErrorToastAndChangesNothing() throws Exception {
        NewCouponActivity form = newCouponForm();
        fill(form, "Free tea");
        // The server is down only for the new form's save.
        StubServer.setDown(true);
        shadowOf(form).clickMenuItem(R.id.action_save);
        waitForToast(form.getString(R.string.config_singin_error_saving_data));
        StubServer.setDown(false);
        EditCouponActivity edit = editForm(couponList().get());
        type(edit, R.id.edit_coupon_edit_title, "2x1 Espresso");
        StubServer.expireTokens(); // the save's answer is KO/ERR003, and saves are not retried
        ShadowToast.reset();
        shadowOf(edit).clickMenuItem(R.id.edit_coupon_save);
        waitForToast(form.getString(R.string.config_singin_error_saving_data));
        // Coupons cannot be read with the expired token, so the test signs in again first.
        signIn(app, USER, PASSWORD);
        List<CouponList.CouponListDataObject> coupons = coupons();
        // No coupon was added, and coupon 1 keeps its old name.
        assertEquals(asList(4, "2x1 Cappuccino"), asList(coupons.size(), coupons.get(0).getName()));
    }

    /** The form as the coupon list's add button starts it. */
    private NewCouponActivity newCouponForm() {
        // parentType COUPON_LIST marks the coupon list as the caller.
        return Robolectric.buildActivity(NewCouponActivity.class, new Intent(app, NewCouponActivity.class)
                .putExtra("parentType", Constants.NewCouponParent.COUPON_LIST)).setup().get();
    }

    /** The form as the coupon list's popup "edit" starts it for coupon 1. */
    private static EditCouponActivity editForm(CouponActivity list) {
        // popup from CampaignCouponTest returns the intent that row 1's edit item started, and the
        // form is built from it.
        return Robolectric.buildActivity(EditCouponActivity.class, popup(list, 1, R.id.edit_coupon)).setup().get();
    }

    private void fill(NewCouponActivity form, String title) {
        type(form, R.id.new_coupon_edit_title, title);
        type(form, R.id.new_coupon_edit_description, "Tea time");
        type(form, R.id.new_coupon_number_coupons, "30");
        pickDate(form, R.id.new_coupon_edit_start_date, today);
        pickDate(form, R.id.new_coupon_edit_end_date, today.plusDays(30));
    }

    /** Taps the date field and sets the date in the DatePickerFragment's dialog. */
    private static void pickDate(Activity form, int field, LocalDate date) {
        // The dialog appears through posted work, hence the idle before reading it. updateDate
        // takes a zero-based month, so month 3 is passed as 2. The positive button sets the field,
        // and the last idle runs what it posts.
        form.findViewById(field).performClick();
        shadowOf(getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Picks the item of the latest popup menu; returns the intent it started. */
    private static Intent popupItem(Activity activity, int item) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the listener directly, since the shadowed popup is not on screen to be clicked.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the camera from the form's picture popup and answers it; a taken picture is a PNG. */
    private static void camera(Activity form, int button, int result) throws Exception {
        form.findViewById(button).performClick();
        Intent capture = popupItem(form, R.id.add_from_photo);
        if (result == Activity.RESULT_OK) {
            // Writes the picture where the camera would, at the EXTRA_OUTPUT path the form chose;
            // a cancel writes nothing.
            Files.write(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), PNG);
        }
        // No result data, since the picture travels only through the output file.
        shadowOf(form).receiveResult(capture, result, null);
    }

    private static void assertRefused() {
        // A refusal shows this alert; its button dismisses it so the next refusal shows a fresh
        // dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please fill in all the fields.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The coupons the stand-in lists, read through the app's request. */
    private List<CouponList.CouponListDataObject> coupons() throws Exception {
        // Builds the app's list request with the stored token and parses the answer with the app's
        // model.
        CouponListServerRequest request = new CouponListServerRequest(prefs(app).getString("AuthToken", null));
        request.setMethod("POST");
        request.setRequestBody();
        return new CouponList(app, request.startRequest()).getCouponListDataObjectList();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The device's media store: with the app's targetSdk 22 the platform has it scan the camera's
     * target file before the capture intent leaves; it answers with the file's own Uri.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers every call with the path in arg turned into a file Uri under EXTRA_STREAM,
         * whatever the method and extras are.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * Only call is answered; every other operation returns nothing or zero.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
