/*
 * Drives the coupon check screen under Robolectric against the stub server, after a sign-in before
 * each test. A code is typed into the edit field or returned by a faked barcode scanner, and the
 * check button is pressed. The result activity the check started is then built from its intent,
 * and its texts are compared. Each check is read back through result(), which takes the next
 * started activity, so every press needs its own result() call. The second test expires the
 * server's tokens first and follows the stored AuthToken as it is renewed and then kept.
 */
package com.torrivia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.torrivia.stub.StubServer;
import com.torrivia.ui.CheckCouponActivity;
import com.torrivia.ui.ScannedCouponResultActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** A coupon code, typed or scanned, is checked and the valid or invalid result is shown. */
@RunWith(RobolectricTestRunner.class)
public class CheckCouponTest extends AppTestSupport {

    /**
     * Runs before each test so that prefs hold an AuthToken for the check requests; the token test
     * reads this one as the old token.
     */
    @Before
    public void server() throws Exception {
        signIn(RuntimeEnvironment.getApplication(), USER, PASSWORD);
    }

    @Test
    public void typedOrScannedCodeIsCheckedOnce() {
        CheckCouponActivity check = openCheck();
        ((TextView) check.findViewById(R.id.check_coupon_edit_text)).setText(" CAP004 ");
        check.findViewById(R.id.check_coupon_edit_text_button).performClick();
        // result() takes the started activity, so each later press must start a new one for its
        // own assertion.
        assertEquals(Arrays.asList("Valid coupon", "CAP004", "Valid", "2x1 Cappuccino", "Mornings only"), texts(result(check)));

        // Registers an activity for the SCAN action with the default category so the scan button's
        // implicit intent resolves and the shadow records it.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(check.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(check.getPackageManager()).addIntentFilterForActivity(scanner, filter);
        check.findViewById(R.id.check_coupon_scan_qr_button).performClick();
        Intent scan = shadowOf(check).getNextStartedActivity();
        // Answers the scan as a QR result; the check screen puts CRO002 into the field, which the
        // next press then checks.
        shadowOf(check).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "CRO002").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        check.findViewById(R.id.check_coupon_edit_text_button).performClick();
        assertEquals(Arrays.asList("Valid coupon", "CRO002", "Valid", "Free croissant", "With any coffee"), texts(result(check)));

        // Checking the same field content again reports it invalid, which is the "checked once"
        // rule the test is named for.
        check.findViewById(R.id.check_coupon_edit_text_button).performClick();
        assertEquals(Arrays.asList("Invalid coupon", "Not valid"), texts(result(check)));

        // With the server down the check fails and shows the generic error toast instead of
        // starting a result screen.
        StubServer.setDown(true);
        check.findViewById(R.id.check_coupon_edit_text_button).performClick();
        waitForToast(check.getString(R.string.task_cancel_generic_error));
    }

    @Test
    public void expiredTokenCheckRetriesWithTheNewToken() {
        // Read before expiry; it is the token stored by the sign-in in server().
        String old = prefs(RuntimeEnvironment.getApplication()).getString("AuthToken", null);
        // Makes the server reject the current tokens, so a result can only appear if the check
        // renews its token and retries.
        StubServer.expireTokens();
        CheckCouponActivity check = openCheck();
        ((TextView) check.findViewById(R.id.check_coupon_edit_text)).setText("CAP005");
        check.findViewById(R.id.check_coupon_edit_text_button).performClick();
        assertEquals("2x1 Cappuccino", result(check).<TextView>findViewById(R.id.scanned_coupon_title).getText().toString());
        // Defaulting to old makes the following assertNotEquals fail if the key were gone.
        String renewed = prefs(check).getString("AuthToken", old);
        assertNotEquals(old, renewed);
        check.findViewById(R.id.check_coupon_edit_text_button).performClick(); // a later check uses the new token
        result(check);
        // The token is still the renewed one, so the later check needed no further renewal.
        assertEquals(renewed, prefs(check).getString("AuthToken", null));
    }

    /** Opens the check screen as the quick-actions drawer does. */
    private static CheckCouponActivity openCheck() {
        // Carries the same fragmentPosition extra as the drawer's launch.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckCouponActivity.class).putExtra("fragmentPosition", 1);
        return Robolectric.buildActivity(CheckCouponActivity.class, intent).setup().get();
    }

    /** Opens the result screen the check started. */
    private static ScannedCouponResultActivity result(Activity check) {
        Intent intent = nextActivity(check);
        // Fails at once if the check started something else, such as the scanner. The result
        // screen is then built from that same intent so that it sees the check's extras.
        assertEquals(ScannedCouponResultActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ScannedCouponResultActivity.class, intent).setup().get();
    }
}
