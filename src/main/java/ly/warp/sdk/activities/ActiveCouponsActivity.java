package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ActiveCouponAdapter;
import java.util.ArrayList;

import app.offers.CouponList;
import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;

/**
 * Lists the active coupons handed in under "couponlist"; a tap opens the coupon, as in the wallet.
 */
public class ActiveCouponsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_coupons);
        // The back arrow behaves like the system back.
        findViewById(R.id.iv_active_coupons_back).setOnClickListener(v -> onBackPressed());
        // The list arrives as a plain ArrayList: an intent carries a list extra as its items.
        CouponList coupons = new CouponList();
        // The extra is required: every coupon on the screen comes from it.
        coupons.addAll((ArrayList<Coupon>) getIntent().getSerializableExtra("couponlist"));
        RecyclerView couponsRecyclerView = findViewById(R.id.rv_active_coupons);
        // A vertical list in normal order, not reversed.
        couponsRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        ActiveCouponAdapter couponAdapter = new ActiveCouponAdapter(this, coupons);
        couponsRecyclerView.setAdapter(couponAdapter);
        couponAdapter.observeClicks()
                .doOnNext(coupon -> {
                    Intent intent = new Intent(this, CouponInfoActivity.class);
                    // The coupon is passed as a Parcelable under "coupon"; the cast requires it to
                    // be one.
                    intent.putExtra("coupon", (android.os.Parcelable) coupon);
                    startActivity(intent);
                })
                .doOnError(throwable -> {
                })
                .subscribe();
    }
}
