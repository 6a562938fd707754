package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.offers.CcmsOffer;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ly.warp.sdk.R;

/**
 * Screen for a standalone offer, one not tied to a campaign. The offer comes in through the
 * launching Intent under "ccms".
 */
public class ContextualActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contextual);
        // The "ccms" extra is required: every field below reads from it.
        CcmsOffer ccmsConfig = (CcmsOffer) getIntent().getSerializableExtra("ccms");
        ImageView backButton = findViewById(R.id.iv_contextual_back);
        ImageView logoImage = findViewById(R.id.imageView6);
        ((TextView) findViewById(R.id.tv_telco_header_title)).setText(ccmsConfig.getHeaderTitle());
        ((TextView) findViewById(R.id.textView13)).setText(ccmsConfig.getHeaderText());
        ((TextView) findViewById(R.id.tv_telco_gift_value)).setText(ccmsConfig.getGiftValue());
        ((TextView) findViewById(R.id.tv_telco_gift_type)).setText(ccmsConfig.getGiftType());
        ((TextView) findViewById(R.id.tv_telco_gift_duration)).setText(ccmsConfig.getGiftDuration());
        // As on the telco screen, an image key decides between the remote logo and the bundled one.
        if (!TextUtils.isEmpty(ccmsConfig.getImageKey())) {
            // The key is only checked; the image comes from the URL. DiskCacheStrategy.DATA caches
            // the downloaded data, not the resized result.
            Glide.with(this).load(ccmsConfig.getImageUrl()).diskCacheStrategy(DiskCacheStrategy.DATA).into(logoImage);
        } else {
            Glide.with(this).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(logoImage);
        }
        backButton.setOnClickListener(v -> onBackPressed());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
