/*
 * Worker that issues two reloads, campaigns then couponsets, each with its own callback. A
 * successful campaign load posts an OfferListEvent, and a successful couponset load posts an
 * OfferEvent. Each event is wrapped in a ModuleHolder on the default EventBus; failures are only
 * logged.
 */
package ly.warp.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.greenrobot.eventbus.EventBus;

import app.config.WarpUtils;
import app.core.ApiClient;
import app.core.ModuleHolder;
import app.offers.CampaignList;
import app.offers.CouponsetList;
import app.offers.OfferEvent;
import app.offers.OfferListEvent;
import callbacks.ResponseCallback;
import request.CampaignsRequest;
import request.CouponSetsRequest;

/**
 * Reloads the campaigns and the couponsets after a gift is taken, and tells the offer screens to
 * rebuild their lists.
 */
public class EventCampaignService extends Worker {
    public EventCampaignService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Success posts the list event only; the loaded CampaignList itself is not forwarded.
        ApiClient.getCampaigns(new CampaignsRequest(), new ResponseCallback<CampaignList>() {
            @Override
            public void onSuccess(CampaignList result) {
                EventBus.getDefault().post(new ModuleHolder(new OfferListEvent()));
            }

            @Override
            public void onError(int errorCode) {
                WarpUtils.logDebug("ERROR_CAMPAIGN_EVENT " + errorCode);
            }
        });
        // Independent of the campaign call: one failing does not stop the other or its event.
        ApiClient.getCouponsets(new CouponSetsRequest(), new ResponseCallback<CouponsetList>() {
            @Override
            public void onSuccess(CouponsetList result) {
                EventBus.getDefault().post(new ModuleHolder(new OfferEvent()));
            }

            @Override
            public void onError(int errorCode) {
                WarpUtils.logDebug("ERROR_COUPONSET_EVENT " + errorCode);
            }
        });
        // Success is returned whatever either callback reports, so a failed load never makes
        // WorkManager retry this work.
        return Result.success();
    }
}
