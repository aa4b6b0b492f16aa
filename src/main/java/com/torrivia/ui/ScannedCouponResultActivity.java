/*
 * Shows the outcome of a scanned coupon built only from intent extras: an optional title, the
 * coupon id, an isValid flag and, for valid coupons, name, description and a photo URI. onCreate
 * installs the toolbar, looks up the views, then styles the header and texts for a valid or an
 * invalid coupon; without extras the activity finishes at once.
 */
package com.torrivia.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrivia.R;
import com.squareup.picasso.Picasso;

public class ScannedCouponResultActivity extends AppCompatActivity
{
    
    private static final String TAG = ScannedCouponResultActivity.class.getSimpleName();
    private Toolbar toolbar;
    private TextView validityText;
    private TextView couponNumber;
    private RelativeLayout headerContainer;
    private RelativeLayout imageContainer;
    private LinearLayout detailTextContainer;
    private ImageView imageView;
    private TextView couponName;
    private TextView couponDescription;
    private String actualToken;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanned_coupon_result);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // The toolbar is installed first because the title below is set on the support action bar
        // it provides.
        setupToolbar();
        if (getIntent().getExtras() != null)
        {

//            Set title only if available
            final String activityTitle = getIntent().getExtras().getString("activityTitle");
            if (activityTitle != null)
            {
                getSupportActionBar().setTitle(activityTitle);
            }
            // Views must be looked up before couponNumber and the valid or invalid setup touch
            // them.
            initializeViews();
//            checks if couponId is present
            final String couponId = getIntent().getExtras().getString("couponId");
            if (couponId != null)
            {
                couponNumber.setText(couponId);
            }

            // getBoolean returns false when isValid is missing, so a missing flag shows the
            // invalid layout.
            if (getIntent().getExtras().getBoolean("isValid"))
            {
                setUiForValidCoupon();
            }
            else
            {
                setUiForInvalidCoupon();
            }
            
            
        }
        else
        {
            // With no extras there is nothing to show, so the activity closes.
            finish();
        }
        
        
    }
    
    private void setUiForInvalidCoupon()
    {
//        set title and show invalid text
        headerContainer.setBackgroundColor(getResources().getColor(R.color.scanned_qr_invalid));
        // The invalid layout keeps only the header with the id and validity text; the image and
        // detail containers are removed from layout with GONE.
        validityText.setText(getString(R.string.scanned_text_validity_invalid));
        
//        Hide Views that are not used
        imageContainer.setVisibility(View.GONE);
        detailTextContainer.setVisibility(View.GONE);
    }
    
    private void setUiForValidCoupon()
    {
//        get Text and photo to display
        final String name = getIntent().getExtras().getString("name");
        final String description = getIntent().getExtras().getString("description");
        final String photoUri = getIntent().getExtras().getString("photoUri");
        
//        Show valid text
        headerContainer.setBackgroundColor(getResources().getColor(R.color.scanned_qr_valid));
        validityText.setText(getString(R.string.scanned_text_validity_valid));
        
//        Shows coupon photo if present
        if (!"".equalsIgnoreCase(photoUri) && !"OK".equalsIgnoreCase(photoUri))
        {
            // The photo is skipped when the extra is empty or equals OK ignoring case, leaving the
            // image view as the layout declares it.
            Picasso.with(this).load(photoUri).fit().centerInside().into(imageView);
            
        }
        
        // A missing extra gives null, which TextView.setText shows as empty text.
        couponName.setText(name);
        couponDescription.setText(description);
    }


    private void initializeViews()
    {
        headerContainer = (RelativeLayout) findViewById(R.id.scanned_coupon_relative_upper_container);
        imageContainer = (RelativeLayout) findViewById(R.id.scanned_coupon_relative_image_container);
        detailTextContainer = (LinearLayout) findViewById(R.id.scanned_coupon_text_container);
        
        couponNumber = (TextView) findViewById(R.id.scanned_qr_code_text);
        validityText = (TextView) findViewById(R.id.scanned_is_valid_text);
        imageView = (ImageView) findViewById(R.id.scanned_coupon_qr_image);
        couponName = (TextView) findViewById(R.id.scanned_coupon_title);
        couponDescription = (TextView) findViewById(R.id.scanned_coupon_description);
    }
    private void setupToolbar()
    {

        toolbar = (Toolbar) findViewById(R.id.toolbar_scanned_coupon);

        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }
        // Enables the up arrow; this class has no onOptionsItemSelected, so the home item is left
        // to the superclass.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    }
    
}
