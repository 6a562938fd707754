/*
 * Shows one couponset's details and lets the user redeem it. onCreate reads a couponset, a
 * campaign and an optional CCMS offer from the intent extras, binds the views and fills them, and
 * every tap goes through the single onClick. A tap on the gift area shows the progress bar and
 * sends a coupon retrieve request, whose reply reaches couponCallback. On status 1 that callback
 * builds the coupon, starts a thread that refreshes the user's coupons and the campaigns, and
 * shows a success dialog. A successful campaign refresh enqueues a one-time EventCampaignService
 * work request.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import callbacks.ResponseCallback;

import app.offers.CampaignList;
import app.offers.CcmsOffer;
import app.offers.CouponList;

import request.CampaignsRequest;
import request.CouponRetrieveRequest;
import request.UserCouponsRequest;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.services.EventCampaignService;

import app.config.CampaignStore;
import app.config.WarpUtils;

import org.json.JSONObject;

import app.core.ApiClient;

public class CouponsetInfoActivity extends Activity implements View.OnClickListener {
    /**
     * Read from the "couponset" extra and dereferenced in populateViews, so the extra has to be
     * present when the screen opens.
     */
    private Couponset couponset;
    private ImageView backButton;
    private TextView termsValueView;
    private TextView titleView;
    private TextView descriptionView;
    private ImageView couponsetImage;
    private LinearLayout getGiftLayout;
    private ProgressBar loadingBar;
    /**
     * Assigned only in couponCallback, when a retrieve reply has status 1.
     */
    private Coupon coupon;
    private LinearLayout termsInnerLayout;
    /**
     * Starts false and is flipped by each tap on termsInnerLayout; it decides whether the next tap
     * shows or hides the terms text.
     */
    private boolean termsExpanded = false;
    private ImageView termsArrow;
    /**
     * Read from the "loyalty" extra. Its session uuid goes into every retrieve request, so it must
     * be non-null before the gift area is tapped.
     */
    private Campaign campaign;
    /**
     * Read from the "ccms" extra and null when the extra is absent; in onClick, null selects the
     * plain retrieve request.
     */
    private CcmsOffer ccmsInfo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which otherwise find no
        // views.
        setContentView(R.layout.activity_couponset_info);
        this.couponset = (Couponset) getIntent().getSerializableExtra("couponset");
        this.campaign = (Campaign) getIntent().getSerializableExtra("loyalty");
        this.ccmsInfo = (CcmsOffer) getIntent().getSerializableExtra("ccms");
        this.backButton = findViewById(R.id.iv_couponset_info_back);
        this.titleView = findViewById(R.id.textView13);
        this.descriptionView = findViewById(R.id.textView14);
        this.couponsetImage = findViewById(R.id.imageView6);
        this.getGiftLayout = findViewById(R.id.ll_get_gift);
        this.loadingBar = findViewById(R.id.pb_loading);
        this.termsInnerLayout = findViewById(R.id.ll_terms_inner);
        termsValueView = findViewById(R.id.tv_terms_value);
        termsArrow = findViewById(R.id.iv_terms_arrow);
        // Runs last because it writes into the view fields bound above.
        populateViews();
    }

    //Populate the views with the couponset information
    private void populateViews() {
        // The dialog only overlays the screen, and the views below are still filled. Its button
        // leaves the screen.
        if (WarpUtils.isUserNonTelco(this)) {
            showNonTelcoDialog();
        }
        titleView.setText(this.couponset.getName());
        // Description and terms are rendered as HTML, so tags in them become formatting rather
        // than visible text.
        descriptionView.setText(Html.fromHtml(couponset.getDescription()));
        termsInnerLayout.setOnClickListener(this);
        termsValueView.setText(Html.fromHtml(couponset.getTerms()));
        // TextUtils.isEmpty is true for both null and "", so a missing preview shows the bundled
        // grey logo instead.
        if (!TextUtils.isEmpty(this.couponset.getImagePreview())) {
            // DiskCacheStrategy.DATA keeps the downloaded image data on disk, so later loads of
            // the same preview can skip the network.
            Glide.with(this)
                    .load(couponset.getImagePreview())
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(couponsetImage);
        } else {
            Glide
                    .with(this)
                    .load(R.drawable.ic_cosmote_logo_horizontal_grey)
                    .into(couponsetImage);
        }
        backButton.setOnClickListener(this);
        getGiftLayout.setOnClickListener(this);

    }

    /**
     * Picks the dialog from the outcome. Success thanks the user and then closes the screen. On
     * failure, code 3 gives the non-buyable message, 5 the no-points message, and any other code
     * the generic one. The code is either a server status or an onError code, and both share these
     * branches: a reply with status 5 and an onError(5) show the same text.
     */
    private void showResultDialog(boolean success, int errorCode) {
        // The reply may land after the user left the screen, which can no longer show a dialog.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (success) {
            // Its button dismisses the dialog and then goes back, so a successful redemption ends
            // this screen.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.cos_dlg_success_couponset_title)
                    .setMessage(R.string.cos_dlg_success_couponset_subtitle)
                    .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> {
                        dialog.dismiss();
                        if (success) {
                            onBackPressed();
                        }
                    }).show();
        } else {
            if (errorCode == 3) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.cos_dlg_error_title)
                        .setMessage(R.string.cos_dlg_error_subtitle_non_buyable)
                        .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> {
                            dialog.dismiss();
                        }).show();
            } else if (errorCode == 5) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.cos_dlg_error_title)
                        .setMessage(R.string.cos_dlg_error_subtitle_no_points)
                        .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> {
                            dialog.dismiss();
                        }).show();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.cos_dlg_error_title)
                        .setMessage(R.string.cos_dlg_error_subtitle)
                        .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> {
                            dialog.dismiss();
                        }).show();
            }

        }
    }

    /**
     * Offers no choice: its only button dismisses it and leaves the screen.
     */
    private void showNonTelcoDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.cos_dlg_non_telco)
                .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> {
                    dialog.dismiss();
                    onBackPressed();
                }).show();
    }


    /**
     * Adds nothing beyond the superclass call.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Handles the retrieve reply. Hiding the bar first on both paths is what lets the gift area
     * send a request again. optInt returns 0 when "status" is missing, so such a reply takes the
     * failure branch with code 0 and shows the generic message.
     */
    private final ResponseCallback<JSONObject> couponCallback = new ResponseCallback<JSONObject>() {
        @Override
        public void onSuccess(JSONObject response) {
            loadingBar.setVisibility(View.GONE);
            int status = response.optInt("status");
            if (status == 1) {
                // The coupon is built from "result", then name and image are taken from the
                // couponset. Whatever the result holds for those fields is overwritten.
                coupon = new Coupon(response.optJSONObject("result"));
                coupon.setImage(couponset.getImagePreview());
                coupon.setName(couponset.getName());
                // Both refresh calls are issued from a new thread rather than the one delivering
                // this reply. The success dialog below is shown at once and does not wait for
                // them.
                new Thread(() -> {
                    if (!Thread.currentThread().isInterrupted()) {
                        ApiClient.getUserCoupons(new UserCouponsRequest(), couponsCallback);
                        ApiClient.getCampaigns(new CampaignsRequest().setLanguage("en"), campaignCallback);
                    }
                }).start();
                // On the success path the code argument is not read.
                showResultDialog(true ,1);
            } else {
                // The server status is passed on as the error code: status 3, for example, shows
                // the non-buyable message.
                showResultDialog(false , status);
            }
        }

        @Override
        public void onError(int errorCode) {
            loadingBar.setVisibility(View.GONE);
            showResultDialog(false , errorCode);
        }
    };


    /**
     * Receives the coupon refresh started after a successful retrieve; the returned list is not
     * read.
     */
    private final ResponseCallback<CouponList> couponsCallback = new ResponseCallback<CouponList>() {
        @Override
        public void onSuccess(CouponList response) {
        }

        @Override
        public void onError(int errorcode) {
            // Sets the interrupt flag of whichever thread delivers this callback; nothing else
            // happens on failure.
            Thread.currentThread().interrupt();
        }
    };
    /**
     * Receives the campaign refresh; on success the response itself is not read, and only the work
     * request below follows.
     */
    private ResponseCallback<CampaignList> campaignCallback = new ResponseCallback<CampaignList>() {
        @Override
        public void onSuccess(CampaignList response) {
            // Begin the CampaignService processing
            WorkManager mWorkManager = WorkManager.getInstance(CouponsetInfoActivity.this);
            // The request carries no input data and no constraints, so EventCampaignService is
            // queued to run once.
            OneTimeWorkRequest mRequest = new OneTimeWorkRequest.Builder(EventCampaignService.class)
                    .build();
            mWorkManager.enqueue(mRequest);
        }

        @Override
        public void onError(int errorcode) {
            // As with couponsCallback, a failed fetch only sets the interrupt flag of the delivering
            // thread.
            Thread.currentThread().interrupt();
        }
    };

    @Override
    public void onClick(View v) {
        // The back icon behaves exactly like the system back action.
        if (v.getId() == R.id.iv_couponset_info_back) {
            onBackPressed();
        } else if (v.getId() == R.id.ll_get_gift && loadingBar.getVisibility() != View.VISIBLE) {
            // Both couponCallback paths hide the bar again, on success and on failure. While it
            // shows, a request is pending and further taps on the gift area send nothing.
            loadingBar.setVisibility(View.VISIBLE);
            // Without CCMS offer data, only the couponset and session ids are sent. With it, the
            // request is flagged as CCMS and carries the consumer's number and the offer fields.
            if(this.ccmsInfo == null){
                // couponset.getUuid() and campaign.getSessionUuid() are both dereferenced here, so
                // a missing couponset or campaign fails at this call.
                ApiClient.retrieveCoupon(new CouponRetrieveRequest().setCouponSet(couponset.getUuid()).setCommunicationUuid(campaign.getSessionUuid()), couponCallback);
            }else{
                // getMsisdn is called on the result of CampaignStore.getConsumer(), so a consumer
                // has to be stored before a CCMS offer is redeemed.
                ApiClient.retrieveCoupon(new CouponRetrieveRequest()
                                .setCouponSet(couponset.getUuid())
                                .setCommunicationUuid(campaign.getSessionUuid())
                                .setIncludeExtra(true)
                                .setMsisdn(CampaignStore.getConsumer().getMsisdn())
                                .setOfferCode(ccmsInfo.getOfferCode())
                                .setOfferName(ccmsInfo.getOfferName())
                                .setProductType(ccmsInfo.getProductType())
                                .setValidity(ccmsInfo.getValidity())
                                .setPrice(ccmsInfo.getPrice())
                                .setDiscount(ccmsInfo.getDiscount())
                                .setProvDuration(ccmsInfo.getProvDuration())
                                .setNoOfRecurrance(ccmsInfo.getNoOfRecurrance())
                                .setBusinessService(ccmsInfo.getBusinessService())
                                .setVoiceCategory(ccmsInfo.getVoiceCategory())
                                .setDataCategory(ccmsInfo.getDataCategory())
                                .setMinsValue(ccmsInfo.getMinsValue())
                                .setDataValue(ccmsInfo.getDataValue())
                                .setProvStepValueMins(ccmsInfo.getProvStepValueMins())
                                .setOfferAudienceLevel(ccmsInfo.getOfferAudienceLevel())
                                .setOfferTrackingCode(ccmsInfo.getOfferTrackingCode())
                                .setScore(ccmsInfo.getScore())
                                .setZone(ccmsInfo.getZone())
                                .setWave(ccmsInfo.getWave())
                                .setTreatmentCode(ccmsInfo.getTreatmentCode())
                ,couponCallback);
            }

        }else if(v.getId() == R.id.ll_terms_inner){
            // Each tap swaps state: expanded shows the terms with an up arrow, and collapsed hides
            // them with a down arrow.
            if (termsExpanded) {
                termsExpanded = false;
                termsValueView.setVisibility(View.GONE);
                termsArrow.setImageDrawable(getDrawable(R.drawable.ic_down_dark));
            } else {
                termsExpanded = true;
                termsValueView.setVisibility(View.VISIBLE);
                termsArrow.setImageDrawable(getDrawable(R.drawable.ic_up_dark));

            }
        }
    }


    /**
     * Wrapping the base context routes view inflation for this activity through ViewPump's
     * interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
