/*
 * Builds a loyalty wallet screen from values read from CampaignStore when the activity is created.
 * onCreate finds the views, sorts the banner list and prepares the coupon list, then
 * bindWalletData fills or hides each section. Once every content section has ended up hidden,
 * bindWalletData shows an empty-wallet message. Taps go through the single onClick, which either
 * starts other activities or posts events on the default EventBus. The questionnaire is opened
 * with request code 1000, and onActivityResult reruns the badge rule for that code so the screen
 * shows the badge read after the questionnaire closes.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.config.CampaignStore;
import app.config.WarpUtils;
import app.core.ModuleHolder;
import app.adapters.ActiveCouponAdapter;
import app.offers.BooleanToggle;
import app.offers.LabelPair;
import app.offers.StateListener;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import ly.warp.sdk.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as its own click listener for the six views registered at the end of bindWalletData.
 */
public class LoyaltyWallet extends Activity implements View.OnClickListener {

  private ImageView backButton;
  private TextView profileName;
  private ImageView profilePhoto;
  private LinearLayout questionnaireLayout;
  private LinearLayout badgeLayout;
  private TextView typeText;
  private TextView giftsValue;
  private TextView giftsValueAll;
  private ConstraintLayout dealsCosLayout;
  private ConstraintLayout dealsWinLayout;
  private TextView dealsValue;
  private TextView dealsValueAll;
  private TextView activeDealsText;
  private TextView activeDealsDateText;
  private RecyclerView couponsRecyclerView;
  /**
   * Created only when the store has at least one active coupon, and stays null otherwise.
   */
  private ActiveCouponAdapter couponAdapter;
  private ImageView dfyLogo;
  private TextView activeGiftsText;
  private TextView activeCouponsHeader;
  private ConstraintLayout myGiftsLayout;
  private LinearLayout emptyWalletLayout;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Every findViewById below depends on this layout having been set first.
    setContentView(R.layout.activity_loyalty_wallet);

    backButton = findViewById(R.id.iv_back);
    profileName = findViewById(R.id.tv_profile_name);
    questionnaireLayout = findViewById(R.id.ll_user_questionnaire);
    badgeLayout = findViewById(R.id.ll_user_badge);
    typeText = findViewById(R.id.tv_type);
    giftsValue = findViewById(R.id.tv_gifts_value);
    giftsValueAll = findViewById(R.id.tv_gifts_value_all);
    dealsCosLayout = findViewById(R.id.cl_deals_cos);
    dealsWinLayout = findViewById(R.id.cl_deals_win);
    dealsValue = findViewById(R.id.tv_deals_value);
    dealsValueAll = findViewById(R.id.tv_deals_value_all);
    activeDealsText = findViewById(R.id.tv_active_deals_text);
    activeDealsDateText = findViewById(R.id.tv_active_deals_date_text);
    dfyLogo = findViewById(R.id.dfy_logo);
    myGiftsLayout = findViewById(R.id.cl_mygifts);
    profilePhoto = findViewById(R.id.iv_profile_photo);
    activeGiftsText = findViewById(R.id.tv_active_gifts);
    activeCouponsHeader = findViewById(R.id.tv_active_coupons_header);
    emptyWalletLayout = findViewById(R.id.ll_empty_wallet);

    // Sort banners by their date string
    if (CampaignStore.getBanners() != null) {
      // String.compareTo orders the first values lexically. That matches time order only while
      // every value uses one fixed-width pattern such as the "yyyy-MM-dd HH:mm" parsed later. The
      // sort runs before bindWalletData reads element 0 of the banner list, and a null first value
      // throws here.
      Collections.sort(CampaignStore.getBanners(), new Comparator<LabelPair>() {
        public int compare(LabelPair left, LabelPair right) {
          return left.getFirst().compareTo(right.getFirst());
        }
      });
    }

    couponsRecyclerView = findViewById(R.id.rv_active_coupons);
    // With nested scrolling off, the list does not start nested scrolls of its own inside an
    // enclosing scrolling parent.
    couponsRecyclerView.setNestedScrollingEnabled(false);
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
    couponsRecyclerView.setLayoutManager(layoutManager);

    // Binding runs once per creation. onResume does not rebind, so store changes made while the
    // screen is in the background appear only when the activity is recreated.
    bindWalletData();
  }

  @Override public void onResume() {
    super.onResume();
  }

  private void bindWalletData() {
    // The dialog does not block, so binding continues and the wallet is filled behind it. The
    // screen is left only when the user presses the dialog button.
    if (WarpUtils.isUserNonTelco(this)) {
      showNonTelcoDialog();
    }

    if (CampaignStore.getActiveCoupons() != null && CampaignStore.getActiveCoupons().size() > 0) {
      // The adapter gets the store's list directly. Each click emits the tapped Coupon, which is
      // sent as the "coupon" extra.
      couponAdapter = new ActiveCouponAdapter(this, CampaignStore.getActiveCoupons());
      couponsRecyclerView.setAdapter(couponAdapter);
      couponAdapter.observeClicks()
          .doOnNext(coupon -> {
            Intent intent = new Intent(this, CouponInfoActivity.class);
            // The cast requires the emitted coupon to implement Parcelable; any other type throws
            // ClassCastException when tapped.
            intent.putExtra("coupon", (android.os.Parcelable) coupon);
            startActivity(intent);
          })
          .doOnError(throwable -> {
          })
          .subscribe();
    } else {
      couponsRecyclerView.setVisibility(View.GONE);
      activeCouponsHeader.setVisibility(View.GONE);
    }

    // A distance of zero or less hides the whole section, which then counts as empty for the check
    // near the end of this method.
    if (CampaignStore.getDistance() > 0f) {
      dealsValue.setText(String.format(getString(R.string.cos_value),
          String.valueOf(CampaignStore.getDistance())));

      SpannableStringBuilder bldr = new SpannableStringBuilder();
      bldr.append(getString(R.string.cos_wallet_text1))
          .append(String.format(getString(R.string.cos_value),
              String.valueOf(CampaignStore.getDistance())))
          .append(getString(R.string.cos_wallet_text2));

      // Three separate span objects are made because a span instance attached twice to one
      // Spannable is moved rather than copied.
      CalligraphyTypefaceSpan regular = new CalligraphyTypefaceSpan(
          TypefaceUtils.load(getAssets(), "fonts/pf_square_sans_pro_regular.ttf"));
      CalligraphyTypefaceSpan regular2 = new CalligraphyTypefaceSpan(
          TypefaceUtils.load(getAssets(), "fonts/pf_square_sans_pro_regular.ttf"));
      CalligraphyTypefaceSpan bold = new CalligraphyTypefaceSpan(
          TypefaceUtils.load(getAssets(), "fonts/pf_square_sans_pro_bold.ttf"));

      // Offsets come from the length of the raw number, not of the formatted cos_value text. For
      // example, with text1 at 10 characters and distance 12.5 ("12.5", 4 characters), regular
      // covers 0–10, bold 10–15 and regular2 starts at 14. Changing any of these resources or
      // their format moves the spans.
      bldr.setSpan(regular, 0, getString(R.string.cos_wallet_text1).length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      bldr.setSpan(regular2, getString(R.string.cos_wallet_text1).length() + String.valueOf(
              CampaignStore.getDistance()).length(),
          getString(R.string.cos_wallet_text1).length() + String.valueOf(
              CampaignStore.getDistance()).length() + getString(R.string.cos_wallet_text2).length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      bldr.setSpan(bold, getString(R.string.cos_wallet_text1).length(),
          getString(R.string.cos_wallet_text1).length() + String.valueOf(CampaignStore.getDistance())
              .length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      dealsValueAll.setText(bldr, TextView.BufferType.SPANNABLE);
    } else {
      dealsCosLayout.setVisibility(View.GONE);
    }

    // Missing stats and a count of zero both hide the win section.
    if (CampaignStore.getCouponStats() != null) {
      if (CampaignStore.getCouponStats().getCount() > 0) {
        giftsValue.setText(String.format(getString(R.string.cos_value),
            String.valueOf(CampaignStore.getCouponStats().getThreshold())));

        SpannableStringBuilder bldr = new SpannableStringBuilder();
        bldr.append(getString(R.string.cos_wallet_text3))
            .append(String.format(getString(R.string.cos_value),
                String.valueOf(CampaignStore.getCouponStats().getThreshold())))
            .append(getString(R.string.cos_wallet_text4))
            .append(String.format(getString(R.string.cos_value2),
                String.valueOf(CampaignStore.getCouponStats().getCount())))
            .append(getString(R.string.cos_wallet_text5));

        CalligraphyTypefaceSpan regular1 = new CalligraphyTypefaceSpan(
            TypefaceUtils.load(getAssets(), "fonts/pf_square_sans_pro_regular.ttf"));
        CalligraphyTypefaceSpan regular2 = new CalligraphyTypefaceSpan(
            TypefaceUtils.load(getAssets(), "fonts/pf_square_sans_pro_regular.ttf"));
        CalligraphyTypefaceSpan regular3 = new CalligraphyTypefaceSpan(
            TypefaceUtils.load(getAssets(), "fonts/pf_square_sans_pro_regular.ttf"));
        CalligraphyTypefaceSpan bold1 = new CalligraphyTypefaceSpan(
            TypefaceUtils.load(getAssets(), "fonts/pf_square_sans_pro_bold.ttf"));
        CalligraphyTypefaceSpan bold2 = new CalligraphyTypefaceSpan(
            TypefaceUtils.load(getAssets(), "fonts/pf_square_sans_pro_bold.ttf"));

        // Example: text3 of 8 characters, threshold 50 ("50"), text4 of 6 characters and count 3
        // ("3") give regular1 0–8, bold1 8–11, regular2 11–17 and bold2 17–18. regular3 then runs
        // from 18 for the length of text5. The count is appended through cos_value2, but bold2
        // covers only the number's own length.
        bldr.setSpan(regular1, 0, getString(R.string.cos_wallet_text3).length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        bldr.setSpan(bold1, getString(R.string.cos_wallet_text3).length(),
            getString(R.string.cos_wallet_text3).length() + String.valueOf(
                CampaignStore.getCouponStats().getThreshold()).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        bldr.setSpan(regular2,
            getString(R.string.cos_wallet_text3).length() + String.valueOf(
                CampaignStore.getCouponStats().getThreshold()).length() + 1,
            getString(R.string.cos_wallet_text3).length() + String.valueOf(
                CampaignStore.getCouponStats().getThreshold()).length()
                + 1
                + getString(R.string.cos_wallet_text4).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        bldr.setSpan(bold2,
            getString(R.string.cos_wallet_text3).length() + String.valueOf(
                CampaignStore.getCouponStats().getThreshold()).length() + 1 + getString(R.string.cos_wallet_text4)
                .length(), getString(R.string.cos_wallet_text3).length() + String.valueOf(
                CampaignStore.getCouponStats().getThreshold()).length() + 1 + getString(R.string.cos_wallet_text4)
                .length() + String.valueOf(CampaignStore.getCouponStats().getCount()).length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        bldr.setSpan(regular3,
            getString(R.string.cos_wallet_text3).length() + String.valueOf(
                CampaignStore.getCouponStats().getThreshold()).length() + 1 + getString(R.string.cos_wallet_text4)
                .length() + String.valueOf(CampaignStore.getCouponStats().getCount()).length(),
            getString(R.string.cos_wallet_text3).length() + String.valueOf(
                CampaignStore.getCouponStats().getThreshold()).length() + 1 + getString(R.string.cos_wallet_text4)
                .length() + String.valueOf(CampaignStore.getCouponStats().getCount()).length() + getString(
                R.string.cos_wallet_text5).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        giftsValueAll.setText(bldr, TextView.BufferType.SPANNABLE);
      } else {
        dealsWinLayout.setVisibility(View.GONE);
      }
    } else {
      dealsWinLayout.setVisibility(View.GONE);
    }

    // An empty or missing banner list hides both the logo and the gifts section.
    if (CampaignStore.getBanners() != null && CampaignStore.getBanners().size() > 0) {
      String bannerStr;
      if (CampaignStore.getBanners().size() == 1) {
        bannerStr = CampaignStore.getBanners().get(0).getSecond();
        activeGiftsText.setText(String.format(getString(R.string.cos_active_deals), String.valueOf(1)));

        // The current time is formatted and parsed back with the same pattern, so both dates lose
        // their seconds before they are subtracted.
        SimpleDateFormat simpleDateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String validUntil = CampaignStore.getBanners().get(0).getFirst();

        String currentDate = simpleDateFormat.format(new Date());

        Date d1 = null;
        Date d2 = null;
        try {
          d1 = simpleDateFormat.parse(currentDate);
          d2 = simpleDateFormat.parse(validUntil);
          long diff = d2.getTime() - d1.getTime();
          // toDays truncates toward zero. With 36 hours left it shows 1, with 23 hours it shows 0,
          // and an expiry 36 hours past gives -1.
          long diffDays = TimeUnit.MILLISECONDS.toDays(diff);
          activeDealsDateText.setText(String.format(getString(R.string.cos_active_coupon_date), String.valueOf(diffDays)));
          activeDealsDateText.setVisibility(View.VISIBLE);
        } catch (ParseException e) {
          e.printStackTrace();
        }
      } else {
        // Each banner's second value is joined with a trailing comma, which the substring then
        // removes. For example, "A" and "B" give "A,B," and then "A,B". The size check above
        // ensures tmp is not empty here.
        String tmp = "";
        for (LabelPair bannerItem : CampaignStore.getBanners()) {
          tmp += bannerItem.getSecond() + ",";
        }
        bannerStr = tmp.substring(0, tmp.length() - 1);
        activeGiftsText.setText(String.format(getString(R.string.cos_active_deals_plural),
            String.valueOf(CampaignStore.getBanners().size())));
      }
      activeDealsText.setText(bannerStr);
    } else {
      dfyLogo.setVisibility(View.GONE);
      myGiftsLayout.setVisibility(View.GONE);
    }

    // Without a consumer, the name, photo, badge and questionnaire views all keep their layout
    // defaults.
    if (CampaignStore.getConsumer() != null) {
      profileName.setText(String.format(getResources().getString(R.string.cos_profile_loyalty_name),
          CampaignStore.getConsumer().getFirstname(), CampaignStore.getConsumer().getLastname()));

      // The literal text "null" is treated the same as an empty URL and gets the default drawable.
      if (TextUtils.isEmpty(CampaignStore.getConsumer().getImageUrl()) || CampaignStore.getConsumer()
          .getImageUrl()
          .equals("null")) {
        Glide.with(this).load(R.drawable.ic_default_photo).into(profilePhoto);
      } else {
        // DiskCacheStrategy.DATA stores the downloaded source data on disk, so later loads of the
        // same URL can decode it without fetching it again.
        Glide.with(this)
            .load(CampaignStore.getConsumer().getImageUrl())
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .into(profilePhoto);
      }

      // A non-empty user badge is shown. Otherwise the questionnaire entry is shown.
      // onActivityResult repeats this rule after the questionnaire returns.
      if (!TextUtils.isEmpty(CampaignStore.getUserBadge())) {
        typeText.setText(CampaignStore.getUserBadge());
        questionnaireLayout.setVisibility(View.GONE);
        badgeLayout.setVisibility(View.VISIBLE);
      } else {
        badgeLayout.setVisibility(View.GONE);
        questionnaireLayout.setVisibility(View.VISIBLE);
      }
    }

    // This check must follow all the branches above, because it reads the visibility they set. The
    // coupon condition repeats the earlier test because the coupon views are not part of the
    // check.
    if (dealsCosLayout.getVisibility() == View.GONE
        && dealsWinLayout.getVisibility() == View.GONE
        && myGiftsLayout.getVisibility() == View.GONE
        && (CampaignStore.getActiveCoupons() == null || CampaignStore.getActiveCoupons().size() == 0)) {
      emptyWalletLayout.setVisibility(View.VISIBLE);
    }

    // Listeners are set even on sections hidden above; hidden views receive no taps.
    backButton.setOnClickListener(this);
    questionnaireLayout.setOnClickListener(this);
    badgeLayout.setOnClickListener(this);
    dealsCosLayout.setOnClickListener(this);
    dealsWinLayout.setOnClickListener(this);
    myGiftsLayout.setOnClickListener(this);
  }

  /**
   * Pressing the button closes the dialog and then goes back, which leaves the wallet.
   */
  private void showNonTelcoDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.cos_dlg_non_telco)
        .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> {
          dialog.dismiss();
          onBackPressed();
        })
        .show();
  }

  @Override public void onClick(View view) {
    if (view.getId() == R.id.iv_back) {
      onBackPressed();
    } else if (view.getId() == R.id.ll_user_questionnaire
        || view.getId() == R.id.ll_user_badge) {
      // The request code 1000 must match the code checked in onActivityResult, or the badge
      // refresh will not run.
      startActivityForResult(
          WarpViewActivity.createUrlIntent(LoyaltyWallet.this,
              CampaignStore.sendFirstQuestionnaire()), 1000);
    } else if (view.getId() == R.id.cl_deals_cos) {
      WarpUtils.logDebug("DFY coupon banner pressed!");

      // The toggled event is wrapped in a ModuleHolder and posted on the default EventBus;
      // whatever subscribers are registered there handle it.
      BooleanToggle toggleEvent = new BooleanToggle();
      toggleEvent.onToggled(true);
      EventBus.getDefault().post(new ModuleHolder(toggleEvent));
    } else if (view.getId() == R.id.cl_deals_win) {
      startActivity(new Intent(LoyaltyWallet.this, LoyaltyAnalysisActivity.class));
    } else if (view.getId() == R.id.cl_mygifts) {
      // Follows the same wrap-and-post pattern as the distance banner, but with a StateListener
      // instead of a BooleanToggle.
      StateListener stateEvent = new StateListener();
      stateEvent.onStateChanged(true);
      EventBus.getDefault().post(new ModuleHolder(stateEvent));
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled questionnaire or any other request code leaves the badge and questionnaire views
    // as they were.
    if (requestCode == 1000 && resultCode == RESULT_OK) {
      if (!TextUtils.isEmpty(CampaignStore.getUserBadge())) {
        typeText.setText(CampaignStore.getUserBadge());
        questionnaireLayout.setVisibility(View.GONE);
        badgeLayout.setVisibility(View.VISIBLE);
      } else {
        badgeLayout.setVisibility(View.GONE);
        questionnaireLayout.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override protected void attachBaseContext(Context newBase) {
    // Wrapping the base context with ViewPump lets Calligraphy apply fonts to inflated views.
    // attachBaseContext runs before onCreate, so the wrapper is in place when setContentView
    // inflates the layout.
    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
  }
}
