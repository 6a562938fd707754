/*
 * Ranges every nearby beacon, reports close ones to the backend and shows any campaign
 * notification the reply carries. onCreate binds to the AltBeacon manager, whose connect callback
 * starts ranging; each ranging result passes its first beacon to onBeaconDetected, which queues a
 * BeaconPoster on a private background thread. Posters run one at a time: each waits on a shared
 * latch until the previous post's reply releases it, then skips a beacon posted successfully less
 * than minPostIntervalMillis ago, or else posts it and parses the reply in handleResponse.
 * onStartCommand loads the distance and interval limits from ScanSettings.
 */
package ly.warp.sdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import app.offers.NotificationPayload;
import app.offers.BeaconData;

import app.notification.CampaignNotificationService;

import app.config.WarpUtils;

import callbacks.ResponseCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static app.constants.ConfigKeys.DEBUG;

import scanning.ScanSettings;

import ly.warp.sdk.SdkCore;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

public class WarplyBeaconsRangingService extends Service implements BeaconConsumer {

    /**
     * Keyed by BeaconData.hash() and holding the System.nanoTime() of each beacon's last
     * successful post; it is synchronized because the poster thread reads it while success
     * callbacks write it.
     */
    private Map<String, Long> lastPostTimes = Collections.synchronizedMap(new HashMap<>());
    /**
     * Counted down by the reply to the current post; a new one is made only after the previous one
     * has reached zero.
     */
    private CountDownLatch latch;
    /**
     * Both limits stay 0 until onStartCommand reads ScanSettings, and with maxDistance at 0 only
     * beacons whose distance is 0 or less are queued.
     */
    private int maxDistance = 0;
    private long minPostIntervalMillis = 0;
    private Handler handler;
    private BeaconManager beaconManager;
    private final IBinder binder = new LocalBinder();

    /**
     * Hands the beacon to the poster thread, which waits there while a post is still outstanding:
     * the ranging callback and the post's reply both come on the main thread.
     */
    private synchronized void onBeaconDetected(Beacon beacon) {
        if (beacon != null && beacon.getDistance() <= maxDistance) {
            handler.post(new BeaconPoster(beacon));
        }
    }

    private void awaitPendingPost() {
        // With no post made yet there is nothing to wait for, and an interrupt ends the wait early
        // and the poster carries on.
        if (latch != null) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                if (DEBUG) e.printStackTrace();
            }
        }
    }

    private void prepareLatch() {
        // A latch still at 1 belongs to an unanswered post and is kept, so waiters stay blocked
        // until that reply arrives.
        if ((latch == null) || (latch.getCount() == 0)) {
            latch = new CountDownLatch(1);
        }
    }

    private void releaseLatch() {
        if (latch != null) {
            latch.countDown();
        }
    }

    private void handleResponse(JSONObject response) {
        if (response != null) {
            int status = response.optInt("status");
            if (status == 1) {
                JSONObject context = response.optJSONObject("context");
                if (context != null) {
                    String payload = context.optString("MAPP_BEACON");
                    if (!TextUtils.isEmpty(payload)) {
                        try {
                            // Drops the first and last characters of the stored string and parses
                            // the rest as a JSON object; a parse failure is only logged.
                            payload = payload.substring(1, payload.length() - 1);
                            JSONObject json = new JSONObject(payload);
                            NotificationPayload notification = new NotificationPayload(json);
                            if (notification.isValid()) {
                                // The notification is shown from a new thread, not from the thread
                                // that delivered the reply.
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CampaignNotificationService.showNotification(WarplyBeaconsRangingService.this, notification);
                                    }
                                });
                                t.start();
                            }
                        } catch (JSONException e) {
                            if (DEBUG) e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private class BeaconPoster implements Runnable {

        private Beacon beacon;

        public BeaconPoster(Beacon beacon) {
            this.beacon = beacon;
        }

        @Override
        public void run() {
            // This blocks the background thread, not the ranging callback, so later beacons wait
            // in the handler queue behind it.
            awaitPendingPost();
            final BeaconData data = new BeaconData(beacon);
            final String key = data.hash();
            Long lastPostTime = lastPostTimes.get(key);
            if (lastPostTime == null) {
                lastPostTime = 0L;
            }
            // Milliseconds since the last successful post. With a 5000 ms interval and a success
            // at 100000 ms, a sighting at 103000 ms gives 3000 and is skipped, while one at 106000
            // ms gives 6000 and is posted.
            long diff = (System.nanoTime() - lastPostTime) / 1_000_000L;
            if (diff > minPostIntervalMillis) {
                WarpUtils.logDebug("WarplyBeacons: RangingService : post beacon: " + key + " " + beacon.getDistance());
                //send beacon data to API
                ResponseCallback<JSONObject> callback = new ResponseCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        handleResponse(response);
                        // update last post time for beacon
                        lastPostTimes.put(key, System.nanoTime());
                        WarpUtils.logDebug("WarplyBeacons: RangingService : post beacon: " + key + " (success)");
                        releaseLatch();
                    }

                    @Override
                    public void onError(int code) {
                        WarpUtils.logDebug("WarplyBeacons: RangingService : post beacon: " + key + " (failure)=" + code);
                        // A failure leaves the last post time unchanged, so the beacon is tried
                        // again at its next sighting.
                        releaseLatch();
                    }
                };
                // Every path through the callback releases the latch, success or failure; it is
                // set before the post, so a reply that comes at once still releases it.
                prepareLatch();
                SdkCore.post("beacon", data.toJson(), callback);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // SdkCore is set up here, before any beacon can be posted through it.
        SdkCore sdk = SdkCore.getInstance(this);
        sdk.initialize();

        beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
        startBeaconListener();

        // create a handler backed by a background thread for posting beacons
        HandlerThread handlerThread = new HandlerThread("WarplyBeaconsRangingServiceThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        WarpUtils.logDebug("WarplyBeacons: RangingService : onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopBeaconListener();
        handler.getLooper().quitSafely();

        WarpUtils.logDebug("WarplyBeacons: RangingService : onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        beaconManager.setForegroundScanPeriod(ScanSettings.getForegroundScanPeriod());
        // Background mode is changed only while the service is bound to the beacon manager.
        if (beaconManager.isBound(this)) beaconManager.setBackgroundMode(false);
        maxDistance = ScanSettings.getMaxDistance();
        minPostIntervalMillis = ScanSettings.getMinPostIntervalMillis();

        WarpUtils.logDebug("WarplyBeacons: RangingService : onStartCommand");

        // The system does not recreate this service on its own after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Carries nothing; onBind hands it out so clients can bind.
     */
    public class LocalBinder extends Binder {

    }

    @Override
    public void onBeaconServiceConnect() {
        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
                if (collection.size() > 0) {
                    // only the first ranged beacon is handled
                    WarpUtils.logDebug("WarplyBeacons: RangingService : didRangeBeaconsInRegion");
                    onBeaconDetected(collection.iterator().next());
                }
            }
        });

        try {
            // A Region whose identifiers are all null matches every beacon, so any beacon in range
            // is ranged.
            beaconManager.startRangingBeaconsInRegion(new Region("RangingRegion", null, null, null));
        } catch (RemoteException e) {
            if (DEBUG) e.printStackTrace();
        }
    }

    public void startBeaconListener() {
        WarpUtils.logDebug("WarplyBeacons: RangingService : startBeaconListener");
        // Binding is asynchronous, and ranging starts only in onBeaconServiceConnect once the
        // connection is made.
        beaconManager.bind(this);
    }

    public void stopBeaconListener() {
        WarpUtils.logDebug("WarplyBeacons: RangingService : stopBeaconListener");
        beaconManager.unbind(this);
    }
}
