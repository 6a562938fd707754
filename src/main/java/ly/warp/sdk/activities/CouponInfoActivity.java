package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.Couponset;

import app.config.CampaignStore;

/**
 * Shows one coupon passed in the "coupon" intent extra, with its couponset details, expiry date,
 * logo and an EAN-13 barcode built from the coupon code.
 */
public class CouponInfoActivity extends Activity implements View.OnClickListener {

    private ImageView backButton;
    private ImageView logoImage;
    private ImageView barcodeImage;

    private TextView titleText;
    private TextView nameText;
    private TextView descriptionText;
    private TextView dateText;
    private TextView termsValue;
    private TextView fullBarcodeText;

    private LinearLayout giftItLayout;
    private LinearLayout shopsLayout;
    private LinearLayout showBarcodeLayout;
    private LinearLayout barcodeContainer;
    private LinearLayout termsLayout;

    private boolean barcodeVisible = false;
    private boolean termsVisible = false;

    private Coupon coupon;
    private Couponset couponset;

    // Bind the received coupon
    private void bindCoupon() {
        // Set title and name
        titleText.setText(coupon.getCoupon());
        nameText.setText(coupon.getName());

        // Find the corresponding couponset
        if (CampaignStore.getCouponsets() != null && CampaignStore.getCouponsets().size() > 0) {
            for (Couponset couponset : CampaignStore.getCouponsets()) {
                // Compares by the couponset's uuid first, so a couponset with a null uuid in the
                // store throws here. The loop variable shadows the field, so the field is set only
                // on a match.
                if (couponset.getUuid().equals(coupon.getCouponsetUuid())) {
                    this.couponset = couponset;
                    break;
                }
            }
        }

        // If we found the couponset then set the short description
        if (couponset != null) {
            // If no couponset matches, the description and terms keep their layout defaults, and
            // the shops screen later receives a null "couponset" extra.
            descriptionText.setText(couponset.getShortDescription());

            // The terms can be HTML so we need to format them
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // FROM_HTML_MODE_COMPACT requires API 24 (N). Older devices take the
                // single-argument overload below.
                termsValue.setText(Html.fromHtml(couponset.getTerms(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                termsValue.setText(Html.fromHtml(couponset.getTerms()));
            }
        }

        // Date format for parsing
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // Stays null when the date cannot be parsed, and then no date is shown
        Date d = null;

        try {
            // A null expiration throws outside this catch, because only ParseException is caught.
            d = parser.parse(coupon.getExpiration());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Date format to display the date correctly
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

        // Set the date text in the layout using the String.format method of Java
        dateText.setText(String.format(getResources().getString(R.string.cos_mycoupon_date), d != null ? dateFormat.format(d) : ""));

        // If the coupon image is not empty then use it
        if (!TextUtils.isEmpty(coupon.getImage())) {
            Glide.with(this).load(coupon.getImage()).diskCacheStrategy(DiskCacheStrategy.DATA).into(logoImage);
        } else {
            // If the coupon has no image, use the default one
            Glide.with(this).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(logoImage);
        }

        backButton.setOnClickListener(this);
        giftItLayout.setOnClickListener(this);
        shopsLayout.setOnClickListener(this);
        showBarcodeLayout.setOnClickListener(this);
        termsLayout.setOnClickListener(this);

        // Pad the code with zeros up to 12 digits
        String mCode = coupon.getCoupon();
        // Pads the code on the right up to 12 digits. For example, "12345" becomes "123450000000".
        // A code of 12 or more characters gives zero or a negative count and stays unchanged.
        int zeros = 12 - coupon.getCoupon().length();

        for (int i = 0; i < zeros; i++) {
            mCode = mCode + "0";
        }

        // EAN13Writer takes 12 digits and adds the check digit itself, or takes 13 digits
        // including the check digit. Any other length or a non-digit makes encode throw, and the
        // catch then hides the barcode.
        showBarcode(mCode);
    }

    // Generate and show the barcode
    private void showBarcode(String code) {
        EAN13Writer writer = new EAN13Writer();

        try {
            // Encode the code into a binary matrix
            BitMatrix bm = writer.encode(code, BarcodeFormat.EAN_13, 1024, 512);

            int w = bm.getWidth(), h = bm.getHeight();

            // Setup an image
            Bitmap imageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

            // Loop through the matrix and put the values into pixels
            for (int i = 0; i < w; i++) {
                for (int j = 0; j < h; j++) {
                    // Calling setPixel once per pixel is slow for about half a million pixels, and
                    // it runs on the UI thread during onCreate.
                    imageBitmap.setPixel(i, j, bm.get(i, j) ? Color.BLACK : Color.WHITE);
                }
            }

            barcodeImage.setImageBitmap(imageBitmap);
            fullBarcodeText.setText(code);

        } catch (Exception e) {
            e.printStackTrace();
            barcodeImage.setVisibility(View.GONE);
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_info);

        // Retrieve the coupon from the intent
        coupon = (Coupon) getIntent().getSerializableExtra("coupon");

        // Setup the layout components
        backButton = findViewById(R.id.iv_coupon_info_back);
        giftItLayout = findViewById(R.id.ll_gift_it);

        titleText = findViewById(R.id.textView16);
        nameText = findViewById(R.id.textView13);
        descriptionText = findViewById(R.id.textView14);
        dateText = findViewById(R.id.textView17);
        logoImage = findViewById(R.id.imageView6);
        barcodeImage = findViewById(R.id.iv_barcode);

        shopsLayout = findViewById(R.id.ll_shops);
        showBarcodeLayout = findViewById(R.id.ll_show_barcode);
        barcodeContainer = findViewById(R.id.ll_barcode_container_items);
        termsLayout = findViewById(R.id.ll_terms_inner);
        termsValue = findViewById(R.id.tv_terms_value);

        fullBarcodeText = findViewById(R.id.tv_full_barcode);

        // Bind the coupon object
        bindCoupon();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so ViewPump can intercept inflation for every view in this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {

        // Function to handle click events

        if (v.getId() == R.id.iv_coupon_info_back) {
            // Return to previous activity
            onBackPressed();
        } else if (v.getId() == R.id.ll_gift_it) {

            // Pass the coupon object of this activity to the next one
            Intent intent = new Intent(this, CouponShareActivity.class);

            // Passes the same Parcelable coupon on to CouponShareActivity, which reads it under
            // the same "coupon" key.
            intent.putExtra("coupon", (android.os.Parcelable) coupon);

            startActivity(intent);

        } else if (v.getId() == R.id.ll_shops) {
            // Navigate the shops with the coupon set object
            Intent intent = new Intent(this, ShopsActivity.class);
            intent.putExtra("couponset", (android.os.Parcelable) couponset);

            startActivity(intent);

        } else if (v.getId() == R.id.ll_show_barcode) {
            // Toggle the barcode container and update the button text and arrow
            if (barcodeVisible) {
                // Each toggle flips the flag and updates the label and the arrow together, so the
                // flag always matches what is on screen.
                barcodeContainer.setVisibility(View.GONE);

                TextView barcodeText = showBarcodeLayout.findViewById(R.id.tv_barcode);
                ImageView barcodeArrow = showBarcodeLayout.findViewById(R.id.iv_barcode_arrow);

                barcodeText.setText(getString(R.string.cos_show_barcode));

                barcodeArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_down_dark));

                barcodeVisible = false;
            } else {
                barcodeContainer.setVisibility(View.VISIBLE);

                TextView barcodeText = showBarcodeLayout.findViewById(R.id.tv_barcode);
                ImageView barcodeArrow = showBarcodeLayout.findViewById(R.id.iv_barcode_arrow);

                barcodeText.setText(getString(R.string.cos_hide_barcode));

                barcodeArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_up_dark));

                barcodeVisible = true;
            }

        } else if (v.getId() == R.id.ll_terms_inner) {
            // Toggle the terms of the coupon's couponset
            if (termsVisible) {
                // The terms text starts in whatever visibility the layout gives it, and
                // termsVisible assumes it starts hidden.
                termsValue.setVisibility(View.GONE);

                ImageView termsArrow = termsLayout.findViewById(R.id.iv_terms_arrow);

                termsArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_down_dark));

                termsVisible = false;
            } else {
                termsValue.setVisibility(View.VISIBLE);

                ImageView termsArrow = termsLayout.findViewById(R.id.iv_terms_arrow);

                termsArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_up_dark));

                termsVisible = true;
            }

        }

    }
}
