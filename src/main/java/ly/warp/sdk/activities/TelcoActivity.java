/*
 * Shows a telecom offer, passed as a serialized CcmsOffer in the "ccms" extra, together with the
 * Campaign passed as "loyalty", and lets the user activate it for one of their phone numbers. Each
 * resume fetches user details on a new thread and stores the resulting Consumer in a field. The
 * activate button later reads that Consumer's profile metadata to list numbers in a bottom sheet.
 * Picking a number records it and asks for confirmation. It then sends an AddProductRequest built
 * from the offer, the campaign session UUID and the number, and the reply decides whether a
 * success or an error dialog appears.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import callbacks.ResponseCallback;

import app.offers.CcmsOffer;

import request.AddProductRequest;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ApiClient;

import request.UserDetailsRequest;

public class TelcoActivity extends Activity implements View.OnClickListener {

    private ImageView backButton;
    /**
     * Both this default and the one for campaign are replaced in onCreate by the intent extras
     * before any other method reads them.
     */
    private CcmsOffer ccmsConfig = new CcmsOffer();
    private Campaign campaign = new Campaign();
    /**
     * Null until the user-details request from onResume succeeds; showShareDialog then skips the
     * number list, so the sheet opens without any number rows.
     */
    private Consumer consumer;
    private LinearLayout activateButton;
    private TextView headerText;
    private ImageView logoImage;
    /**
     * Set when a number is tapped in the share sheet and read by submitActivation; it keeps the
     * last choice if the user activates again.
     */
    private String selectedMsisdn = "";
    private TextView giftValueText;
    private TextView giftTypeText;
    private TextView headerTitle;
    private TextView giftDurationText;
    private TextView seeMoreValue;
    private LinearLayout seeMoreButton;
    /**
     * Read and flipped by onClick for the see-more button; starting at false means the first tap
     * takes the expand branch.
     */
    private boolean seeMoreExpanded = false;

    /**
     * Receives the user-details result requested in onResume: on success the Consumer replaces the
     * field, on error only the status code is logged and any earlier Consumer is kept.
     */
    private final ResponseCallback<Consumer> callback = new ResponseCallback<Consumer>() {
        @Override
        public void onSuccess(Consumer consumer) {
            TelcoActivity.this.consumer = consumer;
        }

        @Override
        public void onError(int statusCode) {
            Log.v("TELCO_ACTIVITY", String.valueOf(statusCode));
        }
    };

    /**
     * Copies the offer texts into the views and wires the three click listeners, so it relies on
     * onCreate having looked up every view first.
     */
    private void populateViews() {
        headerTitle.setText(ccmsConfig.getHeaderTitle());
        headerText.setText(ccmsConfig.getHeaderText());
        giftValueText.setText(ccmsConfig.getGiftValue());
        giftTypeText.setText(ccmsConfig.getGiftType());
        giftDurationText.setText(ccmsConfig.getGiftDuration());
        seeMoreValue.setText(ccmsConfig.getSeeMoreValue());
        // A non-empty image key selects the remote image URL, cached on disk as the fetched data;
        // otherwise the bundled grey logo is shown.
        if (!TextUtils.isEmpty(ccmsConfig.getImageKey())) {
            Glide.with(this)
                    .load(ccmsConfig.getImageUrl())
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(logoImage);
        } else {
            Glide.with(this)
                    .load(R.drawable.ic_cosmote_logo_horizontal_grey)
                    .into(logoImage);
        }
        // All three buttons route to onClick, which tells them apart by view ID.
        backButton.setOnClickListener(this::onClick);
        activateButton.setOnClickListener(TelcoActivity.this::onClick);
        seeMoreButton.setOnClickListener(TelcoActivity.this::onClick);
    }

    /**
     * Builds the number picker from the msisdnList array in the Consumer's profile metadata JSON.
     * A missing Consumer, a missing or empty array, or unparseable metadata all leave the sheet
     * without rows. A parse failure is only printed, and the sheet still opens.
     */
    private void showShareDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.dl_share);
        LinearLayout dialogLayout = dialog.findViewById(R.id.ll_share_dialog_view_inner);
        ImageView closeShare = dialog.findViewById(R.id.iv_sender_list_close);
        closeShare.setOnClickListener(v -> dialog.dismiss());
        try {
            if (consumer != null) {
                JSONObject jsonObject = new JSONObject(consumer.getProfileMetadata());
                JSONArray msisdnList = jsonObject.optJSONArray("msisdnList");
                if (msisdnList != null && msisdnList.length() > 0) {
                    for (int i = 0; i < msisdnList.length(); i++) {
                        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        LinearLayout numberRow = (LinearLayout) inflater.inflate(R.layout.item_share, null);
                        TextView phone = numberRow.findViewById(R.id.tv_phone_share);
                        phone.setText(msisdnList.optString(i));
                        // Tapping a row takes the number from that row's own text, closes the
                        // sheet and moves on to the confirmation dialog.
                        phone.setOnClickListener(v -> {
                            selectedMsisdn = ((TextView) v).getText().toString();
                            dialog.dismiss();
                            showConfirmDialog();
                        });
                        // Each row is inserted at index 0, so rows land above the layout's
                        // existing children and in reverse list order: for ["a", "b"], "a" goes in
                        // first and "b" is then placed above it.
                        dialogLayout.addView(numberRow, 0,
                                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialog.show();
    }

    /**
     * Sends the activation on a new thread; the reply goes to activationCallback, which moves back
     * to the UI thread before showing any dialog.
     */
    private void submitActivation() {
        new Thread(() -> {
            if (!Thread.currentThread().isInterrupted()) {
                // The communication UUID comes from the campaign and the MSISDN from the share
                // sheet; every other field is copied one to one from the offer.
                ApiClient.execute(new AddProductRequest()
                        .setCommunicationUuid(campaign.getSessionUuid())
                        .setMsisdn(selectedMsisdn)
                        .setBusinessService(ccmsConfig.getBusinessService())
                        .setOfferName(ccmsConfig.getOfferName())
                        .setProductType(ccmsConfig.getProductType())
                        .setProvDuration(ccmsConfig.getProvDuration())
                        .setNoOfRecurrance(ccmsConfig.getNoOfRecurrance())
                        .setPrice(ccmsConfig.getPrice())
                        .setDiscount(ccmsConfig.getDiscount())
                        .setVoiceCategory(ccmsConfig.getVoiceCategory())
                        .setDataCategory(ccmsConfig.getDataCategory())
                        .setMinsValue(ccmsConfig.getMinsValue())
                        .setDataValue(ccmsConfig.getDataValue())
                        .setProvStepValueMins(ccmsConfig.getProvStepValueMins())
                        .setOfferAudienceLevel(ccmsConfig.getOfferAudienceLevel())
                        .setOfferTrackingCode(ccmsConfig.getOfferTrackingCode())
                        .setOfferCode(ccmsConfig.getOfferCode())
                        .setScore(ccmsConfig.getScore())
                        .setZone(ccmsConfig.getZone())
                        .setWave(ccmsConfig.getWave())
                        .setValidity(ccmsConfig.getValidity())
                        .setTreatmentCode(ccmsConfig.getTreatmentCode())
                        , activationCallback);
            }
            Thread.currentThread().interrupt();
        }).start();

    }

    /**
     * Only the positive button triggers submitActivation; the negative button just closes the
     * dialog.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.cos_dlg_activate_telco_title)
                .setMessage(R.string.cos_dlg_activate_telco_subtitle)
                .setPositiveButton(R.string.cos_dlg_positive_button, (dialog, id) -> submitActivation())
                .setNegativeButton(R.string.cos_dlg_negative_button2, (dialog, id) -> dialog.dismiss());
        builder.show();
    }

    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.cos_dlg_error_title)
                .setMessage(R.string.cos_dlg_error_subtitle)
                .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, id) -> dialog.dismiss())
        ;
        builder.show();
    }

    private void showSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.cos_dlg_activate_success_title)
                .setMessage(R.string.cos_dlg_activate_success_subtitle)
                .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, id) -> dialog.dismiss());
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras must be read and every view found before populateViews runs, since it reads
        // ccmsConfig and sets texts and listeners on these views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telco);
        ccmsConfig = (CcmsOffer) getIntent().getSerializableExtra("ccms");
        campaign = (Campaign) getIntent().getSerializableExtra("loyalty");
        backButton = findViewById(R.id.iv_telco_back);
        headerText = findViewById(R.id.textView13);
        logoImage = findViewById(R.id.imageView6);
        activateButton = findViewById(R.id.ll_activate_button);
        giftValueText = findViewById(R.id.tv_telco_gift_value);
        giftTypeText = findViewById(R.id.tv_telco_gift_type);
        headerTitle = findViewById(R.id.tv_telco_header_title);
        giftDurationText = findViewById(R.id.tv_telco_gift_duration);
        seeMoreButton = findViewById(R.id.ll_see_more);
        seeMoreValue = findViewById(R.id.tv_see_more_value);
        populateViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // User details are re-requested on every resume, so the Consumer used by the share sheet
        // is refreshed each time the screen returns to the foreground.
        new Thread(() -> {
            if (!Thread.currentThread().isInterrupted()) {
                ApiClient.getUserDetails(new UserDetailsRequest(), callback);
            }
            Thread.currentThread().interrupt();
        }).start();

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_telco_back) {
            super.onBackPressed();
        } else if (v.getId() == R.id.ll_activate_button) {
            showShareDialog();
        } else if (v.getId() == R.id.ll_see_more) {
            // Expanded to collapsed hides the text with GONE, freeing its space, and shows a down
            // arrow; collapsed to expanded shows the text with an up arrow.
            if (seeMoreExpanded) {
                seeMoreValue.setVisibility(View.GONE);
                ImageView arrowImage = seeMoreButton.findViewById(R.id.iv_see_more_arrow);
                arrowImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_arrow_down_dark));
                seeMoreExpanded = false;
            } else {
                seeMoreValue.setVisibility(View.VISIBLE);
                ImageView arrowImage = seeMoreButton.findViewById(R.id.iv_see_more_arrow);
                arrowImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_arrow_up_dark));
                seeMoreExpanded = true;
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that views inflated in this activity pass
        // through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Handles the activation reply: status 1 means success, and any other value is treated as an
     * error.
     */
    private final ResponseCallback<JSONObject> activationCallback = new ResponseCallback<JSONObject>() {
        @Override
        public void onSuccess(JSONObject o) {
            // A reply without an integer status falls back to 2, which is not 1: {"status":1}
            // shows the success dialog, while {} shows the error dialog.
            int status = o.optInt("status",2);
            runOnUiThread(() -> {
                // The user may have left the screen meanwhile, which can no longer show a dialog.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (status == 1) {
                    showSuccessDialog();
                } else {
                    showErrorDialog();
                }
            });
        }

        @Override
        public void onError(int statusCode) {
            // Transport errors always lead to the error dialog, behind the same guard against a
            // closing activity as onSuccess.
            runOnUiThread(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    showErrorDialog();
                }
            });
        }
    };
}
