package com.torrivia.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torrivia.R;
import com.torrivia.Utils.Constants;
import com.torrivia.Utils.ObscuredSharedPref;
import com.torrivia.controller.exception.TorriViaException;
import com.torrivia.controller.network.CheckQrCouponRequest;
import com.torrivia.controller.network.LoginServerRequest;
import com.torrivia.model.network.LoginJSONResponse;
import com.torrivia.model.network.QrScanCheckResult;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In case the business fails to scan the coupon it can then be manually checked
 * by putting a user-token
 */
public class CheckCouponActivity extends AppCompatActivity implements View.OnClickListener{

	/* Debugging */
	@SuppressWarnings("unused")
	private static final String TAG = CheckCouponActivity.class.getSimpleName();
	/**
	 * Request code that IntentIntegrator uses for its scan intent, so onActivityResult matches
	 * scan results here.
	 */
	public static final int REQUEST_CODE_QRCODE = IntentIntegrator.REQUEST_CODE;

	private Button checkCodeButton;
	private FloatingActionButton scanButton;
	private EditText qrText;
	private String actualToken;
	private Toolbar toolbar;
	/**
	 * Up target when no fragmentPosition extra arrives; 1 is the home fragment in BasicActivity.
	 */
	private int parentFragmentPosition = Constants.MENU_HOME_POSITION; //Default is Home fragment

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_check_coupon);
		// Getting token id from shared preference
		retrieveTokenFromPref();
		// Setup action bar.
		setupToolbar();
		// -1 means the extra was absent, keeping the default.
		if (getIntent().getIntExtra("fragmentPosition", -1) != -1) {
			parentFragmentPosition = getIntent().getIntExtra("fragmentPosition", -1);
		}
		// Specify the FloatingActionButton to trigger QR scan intent
		scanButton = (FloatingActionButton) findViewById(R.id.check_coupon_scan_qr_button);
		scanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IntentIntegrator integrator = new IntentIntegrator(
						CheckCouponActivity.this);
				integrator.initiateScan();
			}
		});
		// Handling manual insert
		qrText = (EditText) findViewById(R.id.check_coupon_edit_text);
		checkCodeButton = (Button) findViewById(R.id.check_coupon_edit_text_button);
		checkCodeButton.setOnClickListener(this);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_QRCODE: {
			IntentResult scanResult = IntentIntegrator.parseActivityResult(
					requestCode, resultCode, data);
			// Contents are null when the scan is cancelled, so the text field is left unchanged.
			if (scanResult.getContents() != null) {
				qrText.setText(scanResult.getContents());
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Initiating toolbar
	 */
	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar_check_coupon);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.check_coupon);
		}
	}

	/**
	 * Retrieve token from obscured sharedpreference in the class
	 */
	private void retrieveTokenFromPref() {
		SharedPreferences preferences = new ObscuredSharedPref(CheckCouponActivity.this, getSharedPreferences("SharedPreferences",Context.MODE_PRIVATE));
		actualToken = preferences.getString("AuthToken", null);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home: //Up button pressed
			Intent upIntent = new Intent(CheckCouponActivity.this,BasicActivity.class);
			upIntent.putExtra("fragmentPosition",parentFragmentPosition);
			// Up goes to BasicActivity with the caller's fragment position so it reopens the same
			// fragment.
			NavUtils.navigateUpTo(this, upIntent);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.check_coupon_edit_text_button:
			// Blank input is skipped; the text is trimmed only after this check, so whitespace
			// alone is still sent.
			if (!"".equalsIgnoreCase(qrText.getText().toString())) {
				String qrToCheck = qrText.getText().toString().trim();
				QrScanCheckResultAsyncTask result = new QrScanCheckResultAsyncTask(
						qrToCheck);
				result.execute();
			}
			break;
		}

	}

	/**
	 * AsyncTask for handling the QR scan result
	 */
	private class QrScanCheckResultAsyncTask extends
			AsyncTask<Void, Void, QrScanCheckResult> {
		private final String qrToCheck;

		public QrScanCheckResultAsyncTask(String qrToCheck) {
			this.qrToCheck = qrToCheck;
		}

		@Override
		protected QrScanCheckResult doInBackground(Void... params) {
			QrScanCheckResult qrScanCheckResult = null;
			CheckQrCouponRequest checkQrCouponRequest = new CheckQrCouponRequest(actualToken,qrToCheck);
			// The method and body must be set before startRequest.
			checkQrCouponRequest.setMethod("POST");
			checkQrCouponRequest.setRequestBody();
			try {
				JSONObject responseJsonObject = checkQrCouponRequest.startRequest();
				qrScanCheckResult = new QrScanCheckResult(responseJsonObject);
				// ERR003 marks an expired token; one silent re-login and retry is attempted, never
				// more.
				if (qrScanCheckResult.getErrorField().equalsIgnoreCase("ERR003")) { //Our token expired - try to re-login
					//Getting username and password from shared pref
					SharedPreferences preference = new ObscuredSharedPref(CheckCouponActivity.this,getSharedPreferences("SharedPreferences", MODE_PRIVATE));
					String username = preference.getString("Username", "");
					String password = preference.getString("Password", "");
					// Non-short-circuit OR: the login is tried when either the username or the
					// password is non-empty.
					if (!"".equalsIgnoreCase(username) | !"".equalsIgnoreCase(password)) { //In case we have login information
						LoginServerRequest loginServerRequest = new LoginServerRequest(username, password);
						loginServerRequest.setMethod("POST");
						loginServerRequest.setRequestBody();
						JSONObject jsonResponseLogin = loginServerRequest.startRequest();
						try {
							// Only an OK login result stores the new token and repeats the check;
							// otherwise the ERR003 result stays.
							if (jsonResponseLogin.getString("result").equalsIgnoreCase("OK")) {
								//Re-login successful
								LoginJSONResponse response = new LoginJSONResponse(jsonResponseLogin);
								saveCredentials(response); //Save the new retrieved token
								//Initiate new check request, with the new token
								checkQrCouponRequest = new CheckQrCouponRequest(response.getDataObject().getToken(), qrToCheck);
								checkQrCouponRequest.setMethod("POST");
								checkQrCouponRequest.setRequestBody();
								responseJsonObject = checkQrCouponRequest.startRequest();
								qrScanCheckResult = new QrScanCheckResult(responseJsonObject);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (TorriViaException e) {
				e.printStackTrace();
			}
			// Null when the first request throws; onPostExecute then shows the connection error.
			return qrScanCheckResult;
		}

		@Override
		protected void onPostExecute(QrScanCheckResult serverResult) {
			super.onPostExecute(serverResult);
			Intent intent = new Intent(CheckCouponActivity.this,ScannedCouponResultActivity.class);
			// Null when the request failed. Still ERR003 after the retry: the user is sent to log
			// in again, and this activity stays on the back stack.
			if (serverResult == null) { //The request failed
				Toast.makeText(CheckCouponActivity.this,
						getString(R.string.task_cancel_generic_error),
						Toast.LENGTH_LONG).show();
			} else if ("KO".equalsIgnoreCase(serverResult.getResultField()) && serverResult.getErrorField().equalsIgnoreCase("ERR003")) { //Invalid token error
				Toast.makeText(CheckCouponActivity.this,
						getString(R.string.network_error_invalid_token),
						Toast.LENGTH_LONG).show();
				Intent loginIntent = new Intent(CheckCouponActivity.this,
						LoginActivity.class);
				startActivity(loginIntent);
			} else if ("OK".equalsIgnoreCase(serverResult.getResultField())) { //The coupon is valid, send result to ScannedCouponResultActivity
				intent.putExtra("activityTitle", getString(R.string.check_coupon_valid_title));
				intent.putExtra("name", serverResult.getScannedResultData().getName());
				intent.putExtra("description",serverResult.getScannedResultData().getDescription());
				intent.putExtra("photoUri", serverResult.getScannedResultData().getPhotoUri());
				// The checked code is passed as the coupon id for the result screen.
				intent.putExtra("couponId", qrToCheck);
				intent.putExtra("isValid", true);
				startActivity(intent);
			} else { //Coupon not valid (any other error as well)
				intent.putExtra("activityTitle",getString(R.string.check_coupon_invalid_title));
				intent.putExtra("isValid", false);
				startActivity(intent);
			}
		}
	}

	/**
	 * Save new retrieved auth token (used during auth failure)
	 */
	private void saveCredentials(LoginJSONResponse response) {
		SharedPreferences obscuredPrefs = new ObscuredSharedPref(CheckCouponActivity.this,getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE));
		// Save new token, and use it for the next checks too
		obscuredPrefs.edit().putString("AuthToken",response.getDataObject().getToken()).apply();
		actualToken = response.getDataObject().getToken();
	}
}
