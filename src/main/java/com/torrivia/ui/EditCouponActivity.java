/*
 * An Android screen for editing an existing coupon. It takes the coupon's fields from the
 * launching Intent and shows them in a form, converting the stored yyyyMMdd dates to dd/MM/yyyy.
 * The user can pick a new picture from the gallery or the camera and set dates with picker
 * dialogs. onActivityResult stores the picture's local path in picturePath, which the save step
 * reads to build a Base64 image. Saving checks that every text field is filled, then posts
 * everything with EditCouponRequest on an AsyncTask, shows a toast and returns to CouponActivity.
 */
package com.torrivia.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.torrivia.R;
import com.torrivia.Utils.Constants;
import com.torrivia.Utils.Helper;
import com.torrivia.Utils.ObscuredSharedPref;
import com.torrivia.controller.exception.TorriViaException;
import com.torrivia.controller.network.EditCouponRequest;
import com.torrivia.ui.fragment.DatePickerFragment;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the popup-menu listener so that onMenuItemClick handles the gallery/camera choice
 * made from the photo button.
 */
public class EditCouponActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {


    private static final String TAG = "EditCouponActivity";
    
    private Toolbar toolbar;
    /**
     * Auth token read in onCreate and passed to EditCouponRequest; it is null when nothing is
     * stored under "AuthToken".
     */
    private String actualToken;


    /**
     * Coupon values copied from the Intent extras; they all stay null when the Intent has no "id"
     * extra.
     */
    private String nameCoupon;
    private String descriptionCoupon;
    private String idCoupon;
    private String startDateCoupon;
    private String stopDateCoupon;
    private String numberCoupon;
    private String photoUriCoupon;
    private Constants.NewCouponParent parentType;

    private EditText titleEdit;
    private EditText descrEdit;
    private TextView startDateEdit;
    private TextView endDateEdit;
    private ImageButton photoButton;
    private EditText numberCouponEdit;
    private PopupMenu popupMenu;
    /**
     * Local file path of the newly chosen picture; null means no new picture, and the save then
     * sends an empty string as the image. Only onActivityResult sets it.
     */
    private String picturePath;
    private ImageView couponImage;
    private ImageButton editCouponImageEditButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_coupon);
        // Order matters: the extras must be read before the setText calls below, and
        // initializeViews must run before addPopUpToImageButton, which attaches the popup to
        // photoButton.
        retrieveTokenFromPref();
        setupToolbar();
        getIntentAndFillFields();
        initializeViews();
        addPopUpToImageButton();

        // Turns off Picasso debug logging and the coloured source indicators.
        Picasso.with(this).setLoggingEnabled(false);
        Picasso.with(this).setIndicatorsEnabled(false);

        // Only the empty string skips loading the current image; any other value is handed to
        // Picasso as the image location.
        if (!"".equalsIgnoreCase(photoUriCoupon)) {
            Picasso.with(this).load(photoUriCoupon).fit().into(couponImage);
        }

        titleEdit.setText(nameCoupon);
        descrEdit.setText(descriptionCoupon);
        numberCouponEdit.setText(numberCoupon);

        // These stay null if either date fails to parse, because both are assigned only after both
        // parses succeed. A TextView given null shows empty text, so the save-time check then
        // blocks saving until the user picks both dates.
        String startDateToShow = null;
        String stopDateToShow = null;


        try {
            // Converts from the yyyyMMdd form held in the extras to the dd/MM/yyyy form shown in
            // the form.
            Date startDateCoupon = new SimpleDateFormat("yyyyMMdd").parse(this.startDateCoupon);
            Date stopDateCoupon = new SimpleDateFormat("yyyyMMdd").parse(this.stopDateCoupon);

            startDateToShow = new SimpleDateFormat("dd/MM/yyyy").format(startDateCoupon);
            stopDateToShow = new SimpleDateFormat("dd/MM/yyyy").format(stopDateCoupon);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        startDateEdit.setText(startDateToShow);
        endDateEdit.setText(stopDateToShow);
    }

    private void initializeViews() {
        
        couponImage = (ImageView) findViewById(R.id.edit_coupon_qr_image);
        editCouponImageEditButton = (ImageButton) findViewById(R.id.check_coupon_scan_qr_button);
        titleEdit = (EditText) findViewById(R.id.edit_coupon_edit_title);
        descrEdit = (EditText) findViewById(R.id.edit_coupon_edit_description);
        numberCouponEdit = (EditText) findViewById(R.id.edit_coupon_number_coupons);
        photoButton = (ImageButton) findViewById(R.id.edit_coupon_scan_qr_button);
        startDateEdit = (TextView) findViewById(R.id.edit_coupon_edit_start_date);
        // Each tap builds a new DatePickerFragment, and its callback writes the chosen date into
        // this field.
        startDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment startDatePickerFragment = new DatePickerFragment();
                startDatePickerFragment.setOnDateSetListener(new DatePickerFragment.OnDateSetListener() {
                    @Override
                    public void onDateSetted(DatePicker view, int year, int month, int day) {
                        // The field holds the dd/MM/yyyy text, and that shown text is what the
                        // save step sends as the date.
                        String dateToSend = formatDate(year, month, day);
                        startDateEdit.setText(dateToSend);
                    }
                });
                startDatePickerFragment.show(getFragmentManager(),"DatePickerStart");

            }
        });

        endDateEdit = (TextView) findViewById(R.id.edit_coupon_edit_end_date);
        endDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DatePickerFragment endDatePickerFragment = new DatePickerFragment();
                endDatePickerFragment.setOnDateSetListener(new DatePickerFragment.OnDateSetListener() {
                    @Override
                    public void onDateSetted(DatePicker view, int year, int month, int day) {
                        String dateToSend = formatDate(year, month, day);
                        endDateEdit.setText(dateToSend);
                    }
                });
                endDatePickerFragment.show(getFragmentManager(),"DatePickerEnd");
            }
        });
    }

    private void getIntentAndFillFields() {
        // parentType is optional and stays null when it is absent.
        if (getIntent().getSerializableExtra("parentType") != null) {
            parentType = (Constants.NewCouponParent) getIntent().getSerializableExtra("parentType");
        }

        // The coupon fields are loaded only when an id is present, so every field belongs to the
        // same coupon.
        if (getIntent().getStringExtra("id") != null) {
            idCoupon = getIntent().getStringExtra("id");
            nameCoupon = getIntent().getStringExtra("name");
            descriptionCoupon = getIntent().getStringExtra("description");
            photoUriCoupon = getIntent().getStringExtra("photoUri");

            // After this the Intent no longer carries the image location, so any later read of
            // that extra returns null.
            getIntent().removeExtra("photoUri");
            startDateCoupon = getIntent().getStringExtra("startDate");
            stopDateCoupon = getIntent().getStringExtra("stopDate");
            numberCoupon = getIntent().getStringExtra("numberCoupons");
        }
    }

    private void retrieveTokenFromPref() {
        // Reads from the private "SharedPreferences" file through the ObscuredSharedPref wrapper.
        ObscuredSharedPref pref = new ObscuredSharedPref(this, getSharedPreferences("SharedPreferences", MODE_PRIVATE));
        actualToken = pref.getString("AuthToken", null);
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_edit_coupon);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setTitle(R.string.title_activity_edit_coupon);
        }
        // Replaces the Up arrow with a close icon; pressing it goes through the discard
        // confirmation, not straight back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.close);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_coupon, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save and home items are handled here; the rest go to the superclass, whose
        // return value is passed on.
        boolean done = true;
        int id = item.getItemId();

        if (id == R.id.edit_coupon_save) {
            saveDataAndSendDataToServer();
        } else if (id == android.R.id.home) {
            // Home asks for confirmation before leaving, so unsaved edits are not dropped by one
            // tap.
            showDialogConfirmation();
        } else {
            done = super.onOptionsItemSelected(item);
        }
        return done;
    }

    private void showDialogConfirmation() {
        AlertDialog dialog = createConfirmationDialog();
        dialog.show();
    }

    /**
     * Confirming starts CouponActivity and finishes this screen without saving; cancelling only
     * dismisses the dialog and keeps the edits.
     */
    private AlertDialog createConfirmationDialog() {
        return new AlertDialog.Builder(this).setTitle(R.string.confirm_dialog_delete_coupon_title)
                .setMessage(getString(R.string.confirm_dialog_delete_coupon_message))
                .setPositiveButton(R.string.confirm_dialog_delete_coupon_confirm_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startParentActivity();
                                finish();
                            }
                        })
                .setNegativeButton(R.string.confirm_dialog_delete_coupon_cancel_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .create();
    }

    private void startParentActivity() {
        Intent intent = new Intent(this, CouponActivity.class);
        startActivity(intent);
    }


    private void saveDataAndSendDataToServer() {
        // Every value is trimmed, so a field holding only spaces counts as empty in
        // fieldsAreNotSet.
        final String nameToSend = titleEdit.getText().toString().trim();
        final String descrToSend = descrEdit.getText().toString().trim();
        final String numberToSend = numberCouponEdit.getText().toString().trim();
        final String startDateToSend = startDateEdit.getText().toString().trim();
        final String endDateToSend = endDateEdit.getText().toString().trim();

        boolean fieldNotSet = fieldsAreNotSet(nameToSend, descrToSend, numberToSend, startDateToSend, endDateToSend);
        if (fieldNotSet) {
            AlertDialog alertDialog = new AlertDialog.Builder(EditCouponActivity.this)

                    .setTitle(R.string.alert_dialog_fill_allfields_title)
                    .setMessage(R.string.alert_dialog_fill_allfields_message)

                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();

            alertDialog.show();
        } else {
            String pictureBase64;

            // Converts the chosen file only when a new picture was picked; otherwise an empty
            // string is sent.
            if (picturePath != null) {
                pictureBase64 = Helper.convertImageToBase64String(picturePath);
            } else {
                pictureBase64 = "";
            }

            // A final copy is needed because the anonymous AsyncTask below captures it.
            final String finalPictureBase64 = pictureBase64;

            //pass everything to the server in an external thread
            new AsyncTask<Void, Void, JSONObject>() {

                @Override
                protected JSONObject doInBackground(Void... params) {
                    // Runs off the UI thread. It uses the final locals and the fields idCoupon and
                    // actualToken, and builds the request body before starting it.
                    JSONObject jsonResponse = null;
                    EditCouponRequest editCouponRequest = new EditCouponRequest(actualToken,
                            idCoupon, nameToSend, descrToSend, numberToSend, finalPictureBase64,
                            startDateToSend, endDateToSend);
                    editCouponRequest.setMethod("POST");
                    editCouponRequest.setRequestBody();
                    try {
                        // A TorriViaException leaves the response null, which onPostExecute
                        // reports as a save error.
                        jsonResponse = editCouponRequest.startRequest();
                    } catch (TorriViaException e) {
                        e.printStackTrace();
                    }

                    return jsonResponse;
                }

                @Override
                protected void onPostExecute(JSONObject jsonObject) {
                    super.onPostExecute(jsonObject);

                    // result stays null when the request gave no response or the JSON has no
                    // "result" key; getString throws JSONException on a missing key, which is
                    // caught here.
                    String result = null;
                    try {
                        if (jsonObject != null) {
                            result = jsonObject.getString("result");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The comparison ignores case, and a null result falls into the error branch.
                    if ("OK".equalsIgnoreCase(result)) {
                        Toast.makeText(EditCouponActivity.this, getString(R.string.config_signin_data_saved),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(EditCouponActivity.this, getString(R.string.config_singin_error_saving_data),
                                Toast.LENGTH_LONG).show();
                    }
                    Log.d(TAG, "Server Response: " + jsonObject);
                    // Navigation back to CouponActivity happens after both the success and the
                    // error toast.
                    NavUtils.navigateUpTo(EditCouponActivity.this, new Intent(EditCouponActivity.this, CouponActivity.class));
                }
            }.execute();

        }
    }

    private boolean fieldsAreNotSet(String nameToSend, String descriptionToSend, String couponNumberToSend,
                                    String startDateToSend, String endDateToSend) {

        // equalsIgnoreCase("") is true only for the empty string, so the method returns true as
        // soon as any of the five values is empty.
        if (startDateToSend.equalsIgnoreCase("") ||
                endDateToSend.equalsIgnoreCase("") ||
                nameToSend.equalsIgnoreCase("") ||
                descriptionToSend.equalsIgnoreCase("") ||
                couponNumberToSend.equalsIgnoreCase("")) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * The month is zero-based, as DatePicker gives it and Calendar expects, so day 5 and month 2
     * become "05/03/" followed by the year. The current time of day is kept in the Calendar, but
     * the pattern drops it.
     */
    private String formatDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        Date dateToFormat = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        return simpleDateFormat.format(dateToFormat);
    }

    private void addPopUpToImageButton() {
        popupMenu = new PopupMenu(this, photoButton);
        popupMenu.getMenuInflater().inflate(R.menu.add_image_menu, popupMenu.getMenu());

        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });

        // The activity itself is the listener, so menu clicks arrive in onMenuItemClick.
        popupMenu.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean done = true;
        // Returns false for unknown items so the click is not marked as handled.
        switch (item.getItemId()) {
            case R.id.add_from_gallery:
                createIntentAndWaitForGallery();
                break;
            case R.id.add_from_photo:
                createIntentAndWaitForTheCamera();
                break;
            default

                    :
                done = false;
        }
        return done;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A gallery result needs the returned Intent for its URI. A camera result does not use it,
        // because the camera writes to the file created in createImageFile, whose path was saved
        // in the preferences.
        if (requestCode == Constants.RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            picturePath = retrievePhotoFromGallery(data);
        } else if (requestCode == Constants.TAKE_PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
            picturePath = Helper.getPhotoPathFromPref(this);
        }
        // Nothing to show if nothing was ever picked; a cancelled pick shows the earlier picture.
        if (picturePath == null) {
            return;
        }
        FileOutputStream out = null;
        try {

                // Rotate the picture according to its EXIF orientation before showing it
                ExifInterface ei = new ExifInterface(picturePath);
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                // Only a 90-degree orientation rewrites the file. The bitmap is rotated, saved as
                // a new JPEG at quality 90, and picturePath is pointed at that copy so the upload
                // is upright. A 180-degree orientation is rotated only on screen, and any other
                // value is shown as it is.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        Bitmap tempBmp = BitmapFactory.decodeFile(picturePath);
                        Matrix matrix = new Matrix();
                        matrix.setRotate(90);
                        tempBmp = Bitmap.createBitmap(tempBmp, 0, 0, tempBmp.getWidth(), tempBmp.getHeight(), matrix, true);
                            File file =  createAndRetrieveFilePath();
                            out = new FileOutputStream(file);
                            tempBmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.flush();
                            out.close();
                        picturePath = file.getAbsolutePath();
                        Picasso.with(this).load("file://" + picturePath).fit().into(couponImage);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        Picasso.with(this).load("file://" + picturePath).rotate(180).fit().into(couponImage);
                        break;
                    default:
                        Picasso.with(this).load("file://" + picturePath).fit().into(couponImage);
                        break;
                }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after every result, including gallery picks and cancels, so a stale camera path is
        // not picked up by a later result.
        Helper.clearPhotoPath(this);

    }

    @NonNull
    private File createAndRetrieveFilePath() throws IOException {
        // File.createTempFile adds its own characters between the prefix and ".jpg", so two files
        // made in the same second still get different names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The rotated copy goes in the root of external storage, unlike camera files, which go in
        // the public Pictures directory.
        File storageDir = Environment.getExternalStorageDirectory();
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    private String retrievePhotoFromGallery(Intent data) {
        // The path comes from Helper.getPath for the content URI the gallery returned.
        return Helper.getPath(this, data.getData());
    }


    private void createIntentAndWaitForTheCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can take pictures, nothing happens and no message is shown.
        if (intent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // photoFile stays null after this failure, so the camera is not started.
                    Toast.makeText(this, R.string.error_with_camera_toast, Toast.LENGTH_LONG).show();
                }
            if (photoFile != null) {
                // The camera writes the full-size picture into this file, and onActivityResult
                // reads its path back from the preferences.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(intent, Constants.TAKE_PHOTO_REQUEST_CODE);
            }
        }
    }


    private void createIntentAndWaitForGallery() {
        Intent intent = new Intent(
                Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // The result arrives in onActivityResult under RESULT_LOAD_IMAGE.
        startActivityForResult(intent, Constants.RESULT_LOAD_IMAGE);
    }

    private File createImageFile() throws IOException {
        // Uses the default locale, unlike createAndRetrieveFilePath, which passes
        // Locale.getDefault() explicitly.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path so the camera result can be picked up in onActivityResult; the
        // picture chosen before stays until the camera returns one
        Helper.savePhotoPathToPref(this, image.getAbsolutePath());
        return image;

    }
}
