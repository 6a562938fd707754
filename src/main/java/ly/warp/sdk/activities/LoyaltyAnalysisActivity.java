/*
 * Shows a two-tab screen of coupon history: one tab lists expired coupons taken from
 * CampaignStore, the other lists shared coupons fetched from the server each time the screen
 * resumes. onCreate binds the views and then calls setupViews. setupViews styles the expired tab
 * as selected, writes a wallet summary with two bold figures, and fills the expired list or shows
 * its empty text. onResume empties sharedCoupons and sends a SharingHistoryRequest from a
 * background thread; SharedCouponsCallback refills that same list and builds the shared list on
 * the UI thread. Tapping a tab restyles both tab headers and swaps which of the two panes is
 * visible.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callbacks.ResponseCallback;

import app.offers.SharingCouponList;

import request.SharingHistoryRequest;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ly.warp.sdk.R;

import app.config.CampaignStore;
import app.core.ApiClient;

import app.adapters.ExpiredCouponAdapter;
import app.adapters.SharedCouponAdapter;

/**
 * Handles its own clicks: setupViews registers this activity as the listener for the close button
 * and both tab headers, and onClick tells them apart by view id.
 */
public class LoyaltyAnalysisActivity extends Activity implements View.OnClickListener
{
    private RelativeLayout expiredView;
    private RelativeLayout sharedView;

    private ImageView closeButton;
    private TextView expiredCouponsTitle;
    private RecyclerView expiredCouponsList;

    private LinearLayout expiredTab;
    private LinearLayout sharedTab;

    /**
     * Package-private, like sharedAdapter, sharedEmptyText and sharedCoupons, because
     * SharedCouponsCallback in the same package sets them directly.
     */
    RecyclerView sharedCouponsList;
    private ExpiredCouponAdapter expiredAdapter;
    SharedCouponAdapter sharedAdapter;

    private TextView expiredEmptyText;
    TextView sharedEmptyText;

    /**
     * Holds the shared coupons for the current visit. onResume empties it before each request and
     * the callback appends matched entries, so returning to the screen rebuilds the list instead
     * of stacking a second copy.
     */
    SharingCouponList sharedCoupons = new SharingCouponList();

    /**
     * Created once with a reference to this activity, so the same callback object serves every
     * request sent from onResume.
     */
    private ResponseCallback<SharingCouponList> sharedCouponsCallback =
            new SharedCouponsCallback(this);


    /**
     * Must run after onCreate has bound the view fields, since it dereferences them all. It sets
     * the starting state with the expired tab styled as selected; it does not change the
     * visibility of either pane.
     */
    private void setupViews() {

        closeButton.setOnClickListener(this);

        expiredTab.setOnClickListener(this);
        sharedTab.setOnClickListener(this);

        // Selected-tab styling is a gradient bottom border, cyan text and the bold font span over
        // the whole label; onClick repeats these same steps when this tab is tapped.
        expiredTab.setBackgroundResource(R.drawable.bottom_border_gradient2);
        TextView expiredTabText = this.findViewById(R.id.tv_expired_tab);
        expiredTabText.setTextColor(ContextCompat.getColor(this, R.color.cos_cyan4));
        CalligraphyTypefaceSpan expiredTabSpan  = new CalligraphyTypefaceSpan(TypefaceUtils.load(this.getAssets(), "fonts/pf_square_sans_pro_bold.ttf"));
        SpannableStringBuilder expiredTabBuilder = new SpannableStringBuilder();
        expiredTabBuilder.append(this.getString(R.string.cos_redeemed_coupons_tab));
        expiredTabBuilder.setSpan(expiredTabSpan, 0, this.getString(R.string.cos_redeemed_coupons_tab).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        expiredTabText.setText(expiredTabBuilder, TextView.BufferType.SPANNABLE);

        // Unselected styling is the transparent border, dark grey text and the regular font.
        sharedTab.setBackgroundResource(R.drawable.bottom_border_transparent);
        TextView sharedTabText = this.findViewById(R.id.tv_shared_tab);
        sharedTabText.setTextColor(ContextCompat.getColor(this, R.color.cos_dark_grey));
        CalligraphyTypefaceSpan sharedTabSpan  = new CalligraphyTypefaceSpan(TypefaceUtils.load(this.getAssets(), "fonts/pf_square_sans_pro_regular.ttf"));
        SpannableStringBuilder sharedTabBuilder = new SpannableStringBuilder();
        sharedTabBuilder.append(this.getString(R.string.cos_shared_gifts_tab));
        sharedTabBuilder.setSpan(sharedTabSpan, 0, this.getString(R.string.cos_shared_gifts_tab).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sharedTabText.setText(sharedTabBuilder, TextView.BufferType.SPANNABLE);

        // wallet summary: regular text parts with the two values in bold
        SpannableStringBuilder walletBuilder = new SpannableStringBuilder();
        // Joins five pieces: text3, the threshold formatted through cos_value, text4, the count
        // formatted through cos_value2, and text5. The span offsets below are computed from these
        // same lengths, so changing any of these strings moves where the bold runs fall.
        walletBuilder.append(this.getString(R.string.cos_wallet_text3))
                .append(String.format(this.getString(R.string.cos_value),String.valueOf(CampaignStore.getCouponStats().getThreshold())))
                .append(this.getString(R.string.cos_wallet_text4))
                .append(String.format(this.getString(R.string.cos_value2),String.valueOf(CampaignStore.getCouponStats().getCount())))
                .append(this.getString(R.string.cos_wallet_text5));
        CalligraphyTypefaceSpan walletSpan1 = new CalligraphyTypefaceSpan(TypefaceUtils.load(this.getAssets(), "fonts/pf_square_sans_pro_regular.ttf"));
        CalligraphyTypefaceSpan walletSpan2 = new CalligraphyTypefaceSpan(TypefaceUtils.load(this.getAssets(), "fonts/pf_square_sans_pro_regular.ttf"));
        CalligraphyTypefaceSpan walletSpan3 = new CalligraphyTypefaceSpan(TypefaceUtils.load(this.getAssets(), "fonts/pf_square_sans_pro_regular.ttf"));
        CalligraphyTypefaceSpan walletBoldSpan1 = new CalligraphyTypefaceSpan(TypefaceUtils.load(this.getAssets(), "fonts/pf_square_sans_pro_bold.ttf"));
        CalligraphyTypefaceSpan walletBoldSpan2 = new CalligraphyTypefaceSpan(TypefaceUtils.load(this.getAssets(), "fonts/pf_square_sans_pro_bold.ttf"));
        // The offsets assume cos_value yields the threshold digits plus exactly one more
        // character, and cos_value2 yields only the count digits. For example, a 10-character
        // text3, threshold 50, a 5-character text4 and count 3 give regular [0,10), bold [10,13),
        // regular [13,18) and bold [18,19), with regular from 19 to the end of text5.
        walletBuilder.setSpan(walletSpan1, 0, this.getString(R.string.cos_wallet_text3).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        walletBuilder.setSpan(walletBoldSpan1, this.getString(R.string.cos_wallet_text3).length(), this.getString(R.string.cos_wallet_text3).length()+String.valueOf(CampaignStore.getCouponStats().getThreshold()).length()+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        walletBuilder.setSpan(walletSpan2, this.getString(R.string.cos_wallet_text3).length()+String.valueOf(CampaignStore.getCouponStats().getThreshold()).length()+1, this.getString(R.string.cos_wallet_text3).length()+String.valueOf(CampaignStore.getCouponStats().getThreshold()).length()+1 + this.getString(R.string.cos_wallet_text4).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        walletBuilder.setSpan(walletBoldSpan2, this.getString(R.string.cos_wallet_text3).length()+String.valueOf(CampaignStore.getCouponStats().getThreshold()).length()+1 + this.getString(R.string.cos_wallet_text4).length(), this.getString(R.string.cos_wallet_text3).length()+String.valueOf(CampaignStore.getCouponStats().getThreshold()).length()+1 + this.getString(R.string.cos_wallet_text4).length()+String.valueOf(CampaignStore.getCouponStats().getCount()).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        walletBuilder.setSpan(walletSpan3, this.getString(R.string.cos_wallet_text3).length()+String.valueOf(CampaignStore.getCouponStats().getThreshold()).length()+1 + this.getString(R.string.cos_wallet_text4).length()+String.valueOf(CampaignStore.getCouponStats().getCount()).length(), this.getString(R.string.cos_wallet_text3).length()+String.valueOf(CampaignStore.getCouponStats().getThreshold()).length()+1 + this.getString(R.string.cos_wallet_text4).length()+String.valueOf(CampaignStore.getCouponStats().getCount()).length() + this.getString(R.string.cos_wallet_text5).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        expiredCouponsTitle.setText(walletBuilder, TextView.BufferType.SPANNABLE);

        // A null or empty expired list leaves the RecyclerView without an adapter and only reveals
        // the empty message.
        if (CampaignStore.getExpiredCoupons()!=null && CampaignStore.getExpiredCoupons().size()>0){
            expiredCouponsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            expiredAdapter = new ExpiredCouponAdapter(this, CampaignStore.getExpiredCoupons());
            expiredCouponsList.setAdapter(expiredAdapter);
        } else {
            expiredEmptyText.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyalty_analysis);

        closeButton = findViewById(R.id.iv_loyalty_analysis_close);
        expiredCouponsTitle = findViewById(R.id.tv_expired_coupons_title);
        expiredCouponsList = findViewById(R.id.rv_expired_coupons);
        // Both tab headers are looked up inside the cl_tab_coupon_analysis container rather than
        // from the activity root.
        expiredTab = findViewById(R.id.cl_tab_coupon_analysis).findViewById(R.id.ll_tab_expired);
        sharedTab = findViewById(R.id.cl_tab_coupon_analysis).findViewById(R.id.ll_tab_shared);
        expiredView = findViewById(R.id.rl_expired_view);
        sharedView = findViewById(R.id.rl_shared_view);
        sharedCouponsList = findViewById(R.id.rv_shared_coupons);
        sharedEmptyText = findViewById(R.id.tv_shared_empty);
        expiredEmptyText = findViewById(R.id.tv_expired_empty);

        // Called last, once every field above has been assigned.
        setupViews();


    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing here before the new request stops results from an earlier resume from appearing
        // twice, since the callback only appends.
        sharedCoupons.clear();
        // The request is started off the main thread. Results come back through
        // sharedCouponsCallback, which posts its view changes back to the UI thread.
        new Thread(() -> {
            if (!Thread.currentThread().isInterrupted()) {
                ApiClient.sendRequest(new SharingHistoryRequest(), sharedCouponsCallback);
            }
            // Sets this thread's interrupt flag after sendRequest returns; the thread then ends
            // when the lambda finishes.
            Thread.currentThread().interrupt();
        }).start();
    }

    @Override
    public void onClick(View v) {

        // The close icon acts like the back button, so leaving follows the normal back handling.
        if (v.getId() == R.id.iv_loyalty_analysis_close) {
            onBackPressed();
        } else if (v.getId() == R.id.ll_tab_expired) {
                // The same steps setupViews uses to style the expired tab as selected; only the
                // pane swap at the end is new.
                expiredTab.setBackgroundResource(R.drawable.bottom_border_gradient2);
                TextView expiredTabText = this.findViewById(R.id.tv_expired_tab);
                expiredTabText.setTextColor(ContextCompat.getColor(this, R.color.cos_cyan4));
                CalligraphyTypefaceSpan expiredTabSpan  = new CalligraphyTypefaceSpan(TypefaceUtils.load(this.getAssets(), "fonts/pf_square_sans_pro_bold.ttf"));
                SpannableStringBuilder expiredTabBuilder = new SpannableStringBuilder();
                expiredTabBuilder.append(this.getString(R.string.cos_redeemed_coupons_tab));
                expiredTabBuilder.setSpan(expiredTabSpan, 0, this.getString(R.string.cos_redeemed_coupons_tab).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                expiredTabText.setText(expiredTabBuilder, TextView.BufferType.SPANNABLE);

                sharedTab.setBackgroundResource(R.drawable.bottom_border_transparent);
                TextView sharedTabText = this.findViewById(R.id.tv_shared_tab);
                sharedTabText.setTextColor(ContextCompat.getColor(this, R.color.cos_dark_grey));
                CalligraphyTypefaceSpan sharedTabSpan  = new CalligraphyTypefaceSpan(TypefaceUtils.load(this.getAssets(), "fonts/pf_square_sans_pro_regular.ttf"));
                SpannableStringBuilder sharedTabBuilder = new SpannableStringBuilder();
                sharedTabBuilder.append(this.getString(R.string.cos_shared_gifts_tab));
                sharedTabBuilder.setSpan(sharedTabSpan, 0, this.getString(R.string.cos_shared_gifts_tab).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sharedTabText.setText(sharedTabBuilder, TextView.BufferType.SPANNABLE);
                // Hides the shared pane and shows the expired one, so only one pane is visible
                // after the tap.
                sharedView.setVisibility(View.GONE);
                expiredView.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.ll_tab_shared) {
            // Mirrors the branch above with the roles swapped: the shared label is bold and cyan
            // on the gradient border, and the expired label is regular and grey on the transparent
            // border.
            sharedTab.setBackgroundResource(R.drawable.bottom_border_gradient2);
            TextView sharedTabText = this.findViewById(R.id.tv_shared_tab);
            sharedTabText.setTextColor(ContextCompat.getColor(this, R.color.cos_cyan4));
            CalligraphyTypefaceSpan sharedTabSpan  = new CalligraphyTypefaceSpan(TypefaceUtils.load(this.getAssets(), "fonts/pf_square_sans_pro_bold.ttf"));
            SpannableStringBuilder sharedTabBuilder = new SpannableStringBuilder();
            sharedTabBuilder.append(this.getString(R.string.cos_shared_gifts_tab));
            sharedTabBuilder.setSpan(sharedTabSpan, 0, this.getString(R.string.cos_shared_gifts_tab).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sharedTabText.setText(sharedTabBuilder, TextView.BufferType.SPANNABLE);

            expiredTab.setBackgroundResource(R.drawable.bottom_border_transparent);
            TextView expiredTabText = this.findViewById(R.id.tv_expired_tab);
            expiredTabText.setTextColor(ContextCompat.getColor(this, R.color.cos_dark_grey));
            CalligraphyTypefaceSpan expiredTabSpan  = new CalligraphyTypefaceSpan(TypefaceUtils.load(this.getAssets(), "fonts/pf_square_sans_pro_regular.ttf"));
            SpannableStringBuilder expiredTabBuilder = new SpannableStringBuilder();
            expiredTabBuilder.append(this.getString(R.string.cos_redeemed_coupons_tab));
            expiredTabBuilder.setSpan(expiredTabSpan, 0, this.getString(R.string.cos_redeemed_coupons_tab).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            expiredTabText.setText(expiredTabBuilder, TextView.BufferType.SPANNABLE);

            expiredView.setVisibility(View.GONE);
            sharedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wrapping the base context with ViewPump lets the Calligraphy font handling apply to views
     * this activity inflates. It has to happen here, before setContentView in onCreate inflates
     * the layout.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

}
