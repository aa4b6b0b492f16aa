/*
 * Collects a new coupon (name, description, count, start and end date, optional picture) and posts
 * it with the stored auth token. onCreate reads AuthToken from the obscured preferences written at
 * sign-in, wires a popup on the image button whose items launch the gallery picker or the camera,
 * and sets up two date fields that each open a DatePickerFragment and show the picked date as
 * dd/MM/yyyy. Both picture sources report back through onActivityResult, which records the file
 * path in mCurrentPhotoPath and previews it with Picasso. The save action checks that every field
 * is filled, encodes the picture as Base64, sends the request on an AsyncTask, toasts the outcome
 * and navigates up, while the up button goes to a screen chosen by the parentType extra.
 */
package com.torrivia.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrivia.R;
import com.torrivia.Utils.Constants;
import com.torrivia.Utils.Helper;
import com.torrivia.Utils.ObscuredSharedPref;
import com.torrivia.controller.exception.TorriViaException;
import com.torrivia.controller.network.NewCouponRequest;
import com.torrivia.ui.fragment.DatePickerFragment;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NewCouponActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener
{
    
    private static final String TAG = NewCouponActivity.class.getSimpleName();
    private Toolbar toolbar;
    /**
     * Read once in onCreate and passed unchanged into each NewCouponRequest; it is null if no
     * token was stored under AuthToken.
     */
    private String actualToken;
    private EditText couponNameText;
    private EditText couponDescText;
    private EditText couponNumberText;
    private ImageButton addImageButton;
    /**
     * Path of the file created for the camera, set before the camera starts; onActivityResult
     * copies it into mCurrentPhotoPath only after a successful capture.
     */
    private String picturePath;
    

    /**
     * Built once in addPopUpToImageButton and anchored to the image button; its item selections
     * are handled by this class's onMenuItemClick.
     */
    private PopupMenu popupMenu;
    
    
    /**
     * Tells from which activity the NewCouponActivity has been called
     */
    private Constants.NewCouponParent parentType;
    
    
    private ImageView backgroundPhotoImageView;
    private RelativeLayout imageContainer;
    private String mCurrentPhotoPath;
    private TextView couponStartDateText;
    private TextView couponEndDateText;

    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_new_coupon);

        // The token is captured into the request only from actualToken, so this read must happen
        // before any save.
        retrieveTokenFromPref();
        //        Image views
        backgroundPhotoImageView = (ImageView) findViewById(R.id.new_coupon_qr_image);
        imageContainer = (RelativeLayout) findViewById(R.id.new_coupon_relative_image_container);
        addImageButton = (ImageButton) findViewById(R.id.new_coupon_scan_qr_button);
        
        // The popup is anchored to addImageButton, so it is built after the lookup above.
        addPopUpToImageButton();
        setupToolbar();

        //      retreive starting position from intent
        if (getIntent().getSerializableExtra("parentType") != null)
        {
            // Without this extra parentType stays null and the up button falls back to
            // navigateUpFromSameTask.
            parentType = (Constants.NewCouponParent) getIntent().getSerializableExtra("parentType");

        }

        initializeViews();


    }

    private void initializeViews()
    {
//        Initialize edit text in xml for the text entered and add listeners
        couponNameText = (EditText) findViewById(R.id.new_coupon_edit_title);
        couponDescText = (EditText) findViewById(R.id.new_coupon_edit_description);
        couponNumberText = (EditText) findViewById(R.id.new_coupon_number_coupons);
        couponStartDateText = (TextView) findViewById(R.id.new_coupon_edit_start_date);
        couponStartDateText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
//                Start a new dialog
                DatePickerFragment startDatePickerFragment = new DatePickerFragment();
                // Each click creates a new fragment and listener, so the latest pick overwrites
                // the text; the start and end fields are filled independently.
                startDatePickerFragment.setOnDateSetListener(new DatePickerFragment.OnDateSetListener()
                {
                    @Override
                    public void onDateSetted(DatePicker view, int year, int month, int day)
                    {
                        final String dateToSend = formatDate(year, month, day);
                        couponStartDateText.setText(dateToSend);

                    }
                });
                startDatePickerFragment.show(getFragmentManager(), "DatePickerStart");
            }
        });

        couponEndDateText = (TextView) findViewById(R.id.new_coupon_edit_end_date);
        couponEndDateText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same flow as the start date, written to the end date field under a separate
                // fragment tag.
                DatePickerFragment endDatePickerFragment = new DatePickerFragment();
                endDatePickerFragment.setOnDateSetListener(new DatePickerFragment.OnDateSetListener()
                {
                    @Override
                    public void onDateSetted(DatePicker view, int year, int month, int day)
                    {
                        final String dateToSend = formatDate(year, month, day);
                        couponEndDateText.setText(dateToSend);

                    }
                });
                endDatePickerFragment.show(getFragmentManager(), "DatePickerEnd");
            }
        });

    }

    /**
     * Returns a date formatted as dd/MM/yyyy
     * @param year chosen
     * @param month chosen
     * @param day chosen
     * @return date in format
     */
    private String formatDate(int year, int month, int day)
    {
        // Calendar.set keeps the current time of day, but only the date is formatted. The month is
        // zero-based as the DatePicker supplies it, so month 0 with day 5 formats as 05/01
        // followed by the four-digit year; the pattern uses the default locale.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        Date dateToFormat = calendar.getTime();
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

        return simpleDateFormat.format(dateToFormat);

    }

    /**
     * Adds a pop up to the image floating button
     */
    private void addPopUpToImageButton()
    {
        // The menu is inflated once here; the click listener only shows it, and selections reach
        // onMenuItemClick through setOnMenuItemClickListener(this).
        popupMenu = new PopupMenu(this, addImageButton);
        popupMenu.getMenuInflater().inflate(R.menu.add_image_menu, popupMenu.getMenu());
        addImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popupMenu.show();
            }
        });
        popupMenu.setOnMenuItemClickListener(this);
    }

    /**
     * Sets up the toolbar
     */
    private void setupToolbar()
    {

        toolbar = (Toolbar) findViewById(R.id.toolbar_new_coupon);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }
        // With the close icon as the up indicator, tapping it raises android.R.id.home, which
        // onOptionsItemSelected handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.close);
        getSupportActionBar().setTitle(getString(R.string.new_coupon_activity_title));

    }

    /**
     * Gets the authToken from the shared preferences
     */
    private void retrieveTokenFromPref()
    {
        final SharedPreferences encryptedPref = new ObscuredSharedPref(this, getSharedPreferences("SharedPreferences", Context
                .MODE_PRIVATE));
        // Reads through the same wrapper and file name LoginActivity writes with, so the stored
        // token can be read back; null is returned when the key is absent.
        actualToken = encryptedPref.getString("AuthToken", null);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_coupon, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Save and home both fall through to return true; any other item is passed to the
        // superclass.
        if (id == R.id.action_save)
        {
            collectDataAndSendToServer();
        }
        else if (id == android.R.id.home)
        {
            //            If received a specific parent, return to that, else to the declared parent
            if (parentType == null)
            {
                NavUtils.navigateUpFromSameTask(this);
            }
            else switch (parentType)
            {
                // Campaign and quick-action parents go up to BasicActivity with a fragmentPosition
                // extra set to the campaigns or home position constant; the coupon list parent is
                // reached with a plain startActivity instead of up navigation.
                case CAMPAIGN_LIST:
                    Intent upIntent = new Intent(this, BasicActivity.class);
                    upIntent.putExtra("fragmentPosition", Constants.MENU_CAMPAIGNS_POSITION);
                    NavUtils.navigateUpTo(this, upIntent);
                    break;
                case COUPON_LIST:
                    Intent intent = new Intent(this, CouponActivity.class);
                    startActivity(intent);
                    break;
                case QUICK_ACTION:
                    Intent homeIntent = new Intent(this, BasicActivity.class);
                    homeIntent.putExtra("fragmentPosition", Constants.MENU_HOME_POSITION);
                    NavUtils.navigateUpTo(this, homeIntent);
                    break;
            }
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    
    /**
     * Collects data from the fields, check if valids and send them to the server
     */
    private void collectDataAndSendToServer()
    {
        // Name, description and count are trimmed so whitespace-only input counts as empty; the
        // two date texts are taken as displayed.
        final String nameToSend = couponNameText.getText().toString().trim();
        final String descriptionToSend = couponDescText.getText().toString().trim();
        final String couponNumberToSend = couponNumberText.getText().toString().trim();
        final String startDateToSend = couponStartDateText.getText().toString();
        final String endDateToSend = couponEndDateText.getText().toString();

        if (fieldsAreNotSet(nameToSend, descriptionToSend, couponNumberToSend, startDateToSend, endDateToSend))
        {
//          Show alert to fill all fields
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.alert_dialog_fill_allfields_title))
                    .setMessage(getString(R.string.alert_dialog_fill_allfields_message))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }
        else
        {
            // The picture is encoded here on the calling thread before the task starts, and sent
            // as an empty string when no picture was chosen.
            final String pictureBase64ToSend;

//        Retreiving picture to send to the server
            if (mCurrentPhotoPath != null)
            {
                pictureBase64ToSend = Helper.convertImageToBase64String(mCurrentPhotoPath);
            }
            else
            {
                pictureBase64ToSend = "";
            }

            // doInBackground sends the request and returns its JSON or null, and onPostExecute
            // reads the result field on the main thread.
            new AsyncTask<Void, Void, JSONObject>()
            {
                @Override
                protected JSONObject doInBackground(Void... params)
                {
                    JSONObject jsonObject = null;
                    NewCouponRequest newCouponRequest = new NewCouponRequest(actualToken, nameToSend, descriptionToSend,
                            couponNumberToSend, pictureBase64ToSend, startDateToSend, endDateToSend);
                    // Method and body are set before startRequest; an exception is only printed,
                    // and the null return reaches onPostExecute as a failed save.
                    newCouponRequest.setMethod("POST");
                    newCouponRequest.setRequestBody();
                    try
                    {
                        jsonObject = newCouponRequest.startRequest();
                    } catch (TorriViaException e)
                    {
                        e.printStackTrace();
                    }
                    return jsonObject;
                }

                @Override
                protected void onPostExecute(JSONObject jsonObject)
                {
                    super.onPostExecute(jsonObject);
                    String result = null;
                    try
                    {
                        // No response when the request failed
                        if (jsonObject != null)
                        {
                            result = jsonObject.getString("result");
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // Only a result of OK, ignoring case, counts as saved; a null object, a
                    // missing result key or any other value shows the error toast. In both cases
                    // the activity then navigates up, leaving this screen.
                    if ("OK".equalsIgnoreCase(result))
                    {
                        Toast.makeText(NewCouponActivity.this, getString(R.string.config_signin_data_saved), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(NewCouponActivity.this, getString(R.string.config_singin_error_saving_data), Toast.LENGTH_LONG)
                                .show();
                    }
                    NavUtils.navigateUpFromSameTask(NewCouponActivity.this);
                    Log.d(TAG, "Server Response: " + jsonObject);
                }
            }.execute();
        }
    }

    /**
     * Checks if all the fields has been set to make the request
     * @return true if some fields are empty
     */
    private boolean fieldsAreNotSet(String nameToSend, String descriptionToSend, String couponNumberToSend, String startDateToSend, String
            endDateToSend)
    {
        // equalsIgnoreCase("") matches only the empty string, so this is true when any of the five
        // values is empty; a name of three spaces, trimmed to empty, makes it true.
        return startDateToSend.equalsIgnoreCase("") || endDateToSend.equalsIgnoreCase("") || nameToSend.equalsIgnoreCase("") || descriptionToSend
                .equalsIgnoreCase("") || couponNumberToSend.equalsIgnoreCase("");
    }

    
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // Returning false for unknown items tells the popup they were not handled.
        switch (item.getItemId())
        {
            case R.id.add_from_gallery:
                createIntentAndWaitForGallery();
                break;
            case R.id.add_from_photo:
                createIntentAndWaitForTheCamera();
                break;
            default:
                return false;
        }
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Picasso.with returns a shared instance, so these two settings apply to every later load,
        // not only this preview.
        Picasso.with(this).setLoggingEnabled(false);
        Picasso.with(this).setIndicatorsEnabled(false);

        // Gallery results need RESULT_OK and non-null data; a cancelled pick leaves the previous
        // picture in place.
        if (requestCode == Constants.RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null)
        {
            mCurrentPhotoPath = retrievePhotoFromGallery(data);
            if (mCurrentPhotoPath == null)
            {
                Toast.makeText(this, R.string.add_photo_error, Toast.LENGTH_SHORT).show();
            }
            else
            {
                if (!mCurrentPhotoPath.contains("file://"))
                {
                    mCurrentPhotoPath = "file://" + mCurrentPhotoPath;
                }
                Picasso.with(this).load(mCurrentPhotoPath).fit().centerInside().placeholder(R.drawable.ic_coupon_image_placeholder).into
                        (backgroundPhotoImageView);

            }
        }
        else if (requestCode == Constants.TAKE_PHOTO_REQUEST_CODE && resultCode == RESULT_OK)
        {
            // The camera writes to the file named in EXTRA_OUTPUT, so the path recorded in
            // createImageFile is the captured photo; the preview adds the scheme but the stored
            // path stays without it.
            mCurrentPhotoPath = picturePath;
            if (mCurrentPhotoPath != null)
            {
                Picasso.with(this).load("file://" + mCurrentPhotoPath).fit().centerInside().placeholder(R.drawable.ic_coupon_image_placeholder).into
                        (backgroundPhotoImageView);
            }
        }

    }

    /**
     * Returns the path of the photo selected from the gallery
     *
     * @param data intent
     * @return path of the photo
     */
    private String retrievePhotoFromGallery(Intent data)
    {
        // The picker's URI is handed to Helper.getPath; a null result makes onActivityResult show
        // the add_photo_error toast.
        final String path = Helper.getPath(this, data.getData());
        return path;
    }

    /**
     * Creates the intent to take a picture with the camera
     */
    private void createIntentAndWaitForTheCamera()
    {
        // resolveActivity guards against devices with no camera app; if the file cannot be created
        // the toast shows and the camera is not started.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null)
        {
            // Create the File where the photo should go
            File photoFile = null;
            try
            {
                photoFile = createImageFile();
            }
            catch (IOException ex)
            {
                // Error occurred while creating the File
                Toast.makeText(this, getString(R.string.error_with_camera_toast), Toast.LENGTH_LONG).show();

            }
            // Continue only if the File was successfully created
            if (photoFile != null)
            {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, Constants.TAKE_PHOTO_REQUEST_CODE);
            }
        }
    }

    private void createIntentAndWaitForGallery()
    {
        // The chosen image from the external images collection comes back in onActivityResult
        // under RESULT_LOAD_IMAGE.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, Constants.RESULT_LOAD_IMAGE);
    }

//    Used to start the camera and to save the image taken

    /**
     * To create the file used from the camera
     */
    private File createImageFile() throws IOException
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile adds a unique part between this prefix and .jpg, so two photos taken in
        // the same second still get different files in the public Pictures directory.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        // Save the path to load the picture once taken; a cancelled camera keeps the earlier one

        picturePath = image.getAbsolutePath();
        return image;
    }

}
