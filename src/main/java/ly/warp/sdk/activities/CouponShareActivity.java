package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import callbacks.ResponseCallback;

import app.offers.CouponList;

import request.UserCouponsRequest;
import request.ShareCouponRequest;
import request.UserDetailsRequest;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.models.Coupon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ApiClient;

/**
 * Lets the user share the coupon from one of their own numbers to a receiver number typed into
 * phoneInput.
 */
public class CouponShareActivity extends Activity implements View.OnClickListener {

    private ImageView backButton;
    private ImageView logoImage;

    private TextView nameText;
    private TextView phoneText;

    private EditText phoneInput;

    private LinearLayout shareButton;

    private RelativeLayout shareView;

    private Consumer consumer;

    private Coupon coupon;

    /**
     * Empty until the user picks a number in the share dialog, and the share button is blocked
     * while it is empty.
     */
    private String selectedMsisdn = "";

    /**
     * This runs on whatever thread ApiClient delivers on, and it writes consumer without
     * synchronization. If the dialog opens before the fetch finishes, the sender list is empty.
     */
    private final ResponseCallback<Consumer> consumerCallback = new ResponseCallback<Consumer>() {
        @Override
        public void onSuccess(Consumer data) {
            consumer = data;
        }

        @Override
        public void onError(int code) {
            Log.v("COUPON_SHARE_ACTIVITY", String.valueOf(code));
        }
    };

    private void setupView() {
        // Function to set up the view

        // Set the coupon name
        nameText.setText(coupon.getName());

        // If the coupon has no image, use the default logo

        if (!TextUtils.isEmpty(coupon.getImage())) {
            Glide.with(this).load(coupon.getImage()).diskCacheStrategy(DiskCacheStrategy.DATA).into(logoImage);
        } else {
            Glide.with(this).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(logoImage);
        }

        backButton.setOnClickListener(this);
        shareView.setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }

    private void showShareDialog() {

        // Load the share dialog
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.dl_share);

        final LinearLayout dialogLayout = dialog.findViewById(R.id.ll_share_dialog_view_inner);

        ImageView closeButton = dialog.findViewById(R.id.iv_sender_list_close);

        closeButton.setOnClickListener(v -> dialog.dismiss());

        if (consumer != null) {
            try {
                // Load the profile metadata of the consumer

                JSONObject obj = new JSONObject(consumer.getProfileMetadata());

                // optJSONArray returns null when the key is missing or is not an array.
                JSONArray msisdnList = obj.optJSONArray("msisdnList");

                if (msisdnList != null && msisdnList.length() > 0) {
                    // In the case if there is a valid list of msisdns

                    for (int i = 0; i < msisdnList.length(); i++) {
                        // Inflate a view and map the values from the msisdn Array
                        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        // Inflating with a null parent drops the item's root layout params, so
                        // addView below supplies them.
                        LinearLayout newView = (LinearLayout) inflater.inflate(R.layout.item_share, null);

                        TextView tvPhone = newView.findViewById(R.id.tv_phone_share);

                        tvPhone.setText(msisdnList.optString(i));

                        // Set a click listener
                        tvPhone.setOnClickListener(tv -> {

                            // Use the value of the selected phone number
                            TextView tvShare = (TextView) tv;

                            phoneText.setText(tvShare.getText().toString());

                            selectedMsisdn = tvShare.getText().toString();

                            // Dismiss the dialog
                            dialog.dismiss();
                        });

                        // Inserting at index 0 shows the numbers in the reverse of their array
                        // order. Each opening builds a new dialog, so rows do not pile up.
                        dialogLayout.addView(newView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        dialog.show();
    }

    // Dialog shown in case of a successful share
    private void showSuccessDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.cos_dlg_success_title)
                .setMessage(R.string.cos_dlg_positive_coupon_text)
                .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> dialog.dismiss()).show();
    }

    // Dialog shown in case of an error
    private void showErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.cos_dlg_error_title)
                .setMessage(R.string.cos_dlg_error_subtitle)
                .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> dialog.dismiss()).show();
    }

    // Dialog shown in case of an error with a text response
    private void showErrorDialog(String text) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.cos_dlg_error_title)
                .setMessage(text)
                .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> dialog.dismiss()).show();
    }

    // Subtitle error dialog
    private void showSubtitleErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.cos_dlg_error_title)
                .setMessage(R.string.cos_dlg_error_subtitle2)
                .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> dialog.dismiss()).show();
    }

    // Ask the user for confirmation of the share
    private void confirmShare() {
        // Read here, on the UI thread; the dialog keeps the field from changing until it is answered
        String receiver = phoneInput.getText().toString();

        new AlertDialog.Builder(this)
                .setTitle(R.string.cos_dlg_positive_coupon_title)
                .setMessage(R.string.cos_dlg_positive_coupon_subtitle)
                .setPositiveButton(R.string.cos_dlg_negative_button3, (dialog, which) -> new Thread(() -> {
                    // Trigger the network call in a separate thread
                    if (!Thread.currentThread().isInterrupted()) {
                        ApiClient.sendRequest(new ShareCouponRequest()
                                .setCoupon(coupon.getCoupon())
                                .setSenderMsisdn(selectedMsisdn)
                                .setReceiverMsisdn(receiver), shareCallback);
                    }

                    // Interrupting itself at the end has no effect on the work that already ran,
                    // because the thread exits right after.
                    Thread.currentThread().interrupt();
                }).start())
                .setNegativeButton(R.string.cos_dlg_negative_button2, (dialog, which) -> dialog.dismiss()).show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_share);

        // Get the coupon object from the intent provided by other activities
        coupon = (Coupon) getIntent().getSerializableExtra("coupon");

        // Setup the variables by mapping them to the layout views
        backButton = findViewById(R.id.iv_coupon_share_back);

        nameText = findViewById(R.id.textView13);
        logoImage = findViewById(R.id.imageView6);

        shareView = findViewById(R.id.ll_share_view);
        shareButton = findViewById(R.id.ll_share_button);

        phoneText = findViewById(R.id.tv_phone);
        phoneInput = findViewById(R.id.et_phone);

        setupView();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    @Override
    public void onResume() {
        super.onResume();
        // A new fetch starts on every resume, including returns from dialogs or other screens, so
        // the consumer is refreshed each time.
        new Thread(() -> {
            // Trigger the consumer data fetching

            if (!Thread.currentThread().isInterrupted()) {
                ApiClient.sendRequest(new UserDetailsRequest(), consumerCallback);
            }

            Thread.currentThread().interrupt();
        }).start();
    }

    // Handle click events

    @Override
    public void onClick(View v) {


        if (v.getId() == R.id.iv_coupon_share_back) {
            onBackPressed();
        } else if (v.getId() == R.id.ll_share_view) {
            showShareDialog();
        } else if (v.getId() == R.id.ll_share_button) {
            // In case the phone number is empty, show the subtitle error dialog

            if ( TextUtils.isEmpty(selectedMsisdn)  || phoneText.getText().toString().equals(getString(R.string.cos_coupon_share_sender))) {
                showSubtitleErrorDialog();
                return;
            }


            confirmShare();
        }

    }

    // Handle coupon share callback

    private final ResponseCallback<JSONObject> shareCallback = new ResponseCallback<JSONObject>() {
        @Override
        public void onSuccess(JSONObject data) {
            // When "status" is missing, the default of 2 falls through to the generic error
            // dialog. Only 1 counts as success.
            int status = data.optInt("status", 2);
            String msg = data.optString("msg", "");

            // Refresh the user's coupons after the share response
            ApiClient.enqueueRequest(new UserCouponsRequest(), couponsCallback);


            // Dialogs must be shown on the UI thread, and this callback may arrive on a background
            // thread.
            runOnUiThread(() -> {
                // The user may have left the screen meanwhile, which can no longer show a dialog.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (status == 1) {
                    showSuccessDialog();
                } else if (status == 4) {
                    // Status 4 carries a message from the server
                    showErrorDialog(msg);
                } else {
                    showErrorDialog();
                }
            });

        }

        @Override
        public void onError(int code) {
            Log.v("COUPON_SHARE", String.valueOf(code));

            runOnUiThread(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    showErrorDialog();
                }
            });
        }
    };

    private final ResponseCallback<CouponList> couponsCallback = new ResponseCallback<CouponList>() {
        @Override
        public void onSuccess(CouponList data) {}

        @Override
        public void onError(int code) {}
    };
}
