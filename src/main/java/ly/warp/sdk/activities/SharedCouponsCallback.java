/*
 * Receives the shared-coupon history for LoyaltyAnalysisActivity, names each entry after its
 * matching couponset from CampaignStore, and fills the activity's list before building the adapter
 * on the UI thread.
 */
package ly.warp.sdk.activities;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import callbacks.ResponseCallback;

import app.offers.SharingCouponList;

import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.SharingCoupon;

import app.config.WarpUtils;
import app.config.CampaignStore;

import app.adapters.SharedCouponAdapter;

class SharedCouponsCallback implements ResponseCallback<SharingCouponList> {

    final LoyaltyAnalysisActivity activity;

    SharedCouponsCallback(final LoyaltyAnalysisActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(SharingCouponList result) {

        // Nothing is added unless both the result and the stored couponsets are non-empty. The UI
        // step below still runs, so the empty text appears in that case.
        if (result!=null && result.size()>0 && CampaignStore.getCouponsets() != null && CampaignStore.getCouponsets().size()>0) {
            for (SharingCoupon sc : result) {
                for (Couponset c : CampaignStore.getCouponsets()) {
                    // Each shared coupon takes the name of the first couponset with the same uuid;
                    // a coupon with no match is left out of the list.
                    if (sc.getCouponsetUuid().equals(c.getUuid())) {
                        sc.setName(c.getName());
                        activity.sharedCoupons.add(sc);
                        break;
                    }
                }
            }
        }

        // Posting to the UI thread keeps the view changes on the main thread, whichever thread
        // delivers the result.
        activity.runOnUiThread(() -> {
            if (activity.sharedCoupons != null && activity.sharedCoupons.size() > 0) {
                activity.sharedCouponsList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
                activity.sharedAdapter = new SharedCouponAdapter(activity, activity.sharedCoupons);
                activity.sharedCouponsList.setAdapter(activity.sharedAdapter);
            } else {
                activity.sharedEmptyText.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Failures are only logged; the list and empty text are left as they were.
     */
    @Override
    public void onError(int errorCode) {
        WarpUtils.logDebug("SHARED_COUPONS_ERROR " + String.valueOf(errorCode));
    }




}
