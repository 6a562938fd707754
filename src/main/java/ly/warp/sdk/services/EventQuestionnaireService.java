/*
 * A WorkManager job that fetches the current user's details and stores the consumer. It copies a
 * true nonTelco flag from the profile metadata into settings, then requests the campaign list in
 * English. The campaign request starts only inside the user-details success callback, so it
 * follows the consumer update and is skipped when that request fails. Both requests only log their
 * outcome, and doWork reports success whatever they return.
 */
package ly.warp.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import callbacks.ResponseCallback;

import request.UserDetailsRequest;
import request.CampaignsRequest;

import ly.warp.sdk.SdkCore;
import ly.warp.sdk.io.models.Consumer;

import app.config.CampaignStore;
import app.config.JsonUtils;
import app.config.WarpUtils;

import app.core.ApiClient;

import app.offers.CampaignList;

import org.json.JSONObject;

public class EventQuestionnaireService extends Worker {
    public EventQuestionnaireService(
            @NonNull Context context,
            @NonNull WorkerParameters params){
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork(){
        ApiClient.execute(new UserDetailsRequest(), new ResponseCallback<Consumer>() {
            @Override
            public void onSuccess(Consumer consumer) {
                // Stored before any parsing, even when the consumer is null.
                CampaignStore.setPendingConsumer(consumer);

                // A null consumer leaves jsonObject null, which skips the flag step below.
                JSONObject jsonObject = consumer != null ? JsonUtils.parseObject(consumer.getProfileMetadata()) : null;

                // optBoolean yields false for a missing or non-boolean value, so only a true flag
                // is written; false or absent leaves the stored setting as it was.
                if (jsonObject != null && jsonObject.has("nonTelco") && jsonObject.optBoolean("nonTelco")){
                    WarpUtils.setUserNonTelco(SdkCore.getContext(), jsonObject.optBoolean("nonTelco"));
                }

                // Nested here rather than run alongside, so campaigns are requested after the
                // consumer has been stored; the list is not kept here, only logged.
                ApiClient.execute(new CampaignsRequest().setLanguage("en"), new ResponseCallback<CampaignList>() {
                    @Override
                    public void onSuccess(CampaignList campaigns) {
                        WarpUtils.logDebug("SUCCESS_QUESTIONNAIRE_EVENT");
                    }

                    @Override
                    public void onError(int statusCode) {
                        WarpUtils.logDebug("ERROR_QUESTIONNAIRE_EVENT "+statusCode);
                    }
                });
            }

            @Override
            public void onError(int statusCode) {
                // On this path the campaign request is never made.
                WarpUtils.logDebug("ERROR_QUESTIONNAIRE_CONSUMER_EVENT " + statusCode);
            }
        });
        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }
}
