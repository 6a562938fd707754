/*
 * Worker that makes sure the SDK core exists, then flushes the push-acknowledgement queue and
 * reports success.
 */
package ly.warp.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ly.warp.sdk.SdkCore;

/**
 * Sends the queued push acknowledgements (the deferred analytics of notification clicks).
 */
public class PushEventsClickedWorkerService extends Worker {
    public PushEventsClickedWorkerService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Needed first because flushRequests reads SdkCore's static context, which only the
        // constructor sets, and this worker may run before the app has created the core.
        SdkCore.getInstance(getApplicationContext());
        SdkCore.flushPushAckRequests();
        return Result.success();
    }
}
