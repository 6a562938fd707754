package ly.warp.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.config.EventBridge;
import app.config.SdkConfig;
import app.config.SdkPreferences;
import app.config.WarpUtils;
import app.constants.ConfigKeys;
import app.core.Analytics;
import app.core.ApiClient;
import app.core.FeatureFlags;
import callbacks.ResponseCallback;
import database.RequestDatabase;
import ly.warp.sdk.utils.ContextWaitThread;
import ly.warp.sdk.utils.DeviceInfo;
import request.CampaignsRequest;
import request.CouponSetsRequest;
import request.ShopsRequest;
import request.UserCouponsRequest;
import request.UserDetailsRequest;

/**
 * The SDK's core: it keeps the application context, registers the device, loads the loyalty data
 * into the store, follows the app's sessions and sends the queued micro-app data.
 */
public class SdkCore {
    /**
     * A flush sends at most this many queued rows, the queue's page size.
     */
    private static final int BATCH_SIZE = 20;

    public static SdkCore INSTANCE;
    public static Map<ConfigKeys.ConfigKey, Integer> appSettings;

    /**
     * Holds the application context rather than the caller's, so this static field keeps no
     * activity alive.
     */
    private static Context context;
    /**
     * One flag per queue: a push-ack flush and a request flush may overlap, but never two flushes
     * of the same queue. Read and written under the SdkCore class lock.
     */
    private static boolean flushingRequests;
    private static boolean flushingPushAcks;
    private boolean started;
    private EventBridge trackingModule;

    private SdkCore(Context context) {
        SdkCore.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two first callers share one instance; the context of any later call is
     * ignored.
     */
    public static synchronized SdkCore getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SdkCore(context);
        }
        return INSTANCE;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * A thread that initialises the SDK for the context, then waits for the device's web id,
     * initialising again while it has none.
     */
    public static ContextWaitThread init(Context context) {
        return new ContextWaitThread(context, null, ctx -> getInstance(ctx).init());
    }

    public void init() {
        initialize();
    }

    /**
     * Fetches the configuration, which registers the device when the server does not know it, and
     * loads the data once the device has a web id. Later calls fetch it again while the device has
     * no web id, and do nothing once it has one.
     */
    public synchronized void initialize() {
        if (started && WarpUtils.hasWebId(context)) {
            return;
        }
        // The tracking module is created on the first call only, even when that call finds no web
        // id.
        if (!started) {
            started = true;
            trackingModule = createTrackingModule();
        }
        FeatureFlags.fetchConfig(() -> {
            if (WarpUtils.hasWebId(context)) {
                loadData();
            }
        });
    }

    public EventBridge getTrackingModule() {
        return trackingModule;
    }

    /**
     * A name starting with "." is relative to the app's package: ".Tracker" in "com.example"
     * becomes "com.example.Tracker". The class needs an accessible no-argument constructor. An
     * empty name or any failure gives null, so getTrackingModule may return null.
     */
    private EventBridge createTrackingModule() {
        String handler = SdkConfig.getWebActionHandler(context);
        if (TextUtils.isEmpty(handler)) {
            return null;
        }
        if (handler.startsWith(".")) {
            handler = context.getPackageName().concat(handler);
        }
        try {
            return (EventBridge) Class.forName(handler).newInstance();
        } catch (ClassNotFoundException | ClassCastException | InstantiationException | IllegalAccessException e) {
            WarpUtils.logWarning("Tracking module could not be created", e);
            return null;
        }
    }

    /**
     * Loads the consumer, campaigns, couponsets, coupons and merchants into the store.
     */
    private static void loadData() {
        // The callbacks are null: the replies only fill the store.
        ApiClient.getUserDetails(new UserDetailsRequest(), null);
        ApiClient.getCampaigns(new CampaignsRequest(), null);
        ApiClient.getCouponsets(new CouponSetsRequest(), null);
        ApiClient.getUserCoupons(new UserCouponsRequest(), null);
        ApiClient.getShops(new ShopsRequest(), null);
    }

    //region Session lifecycle
    public static void onAppStarted() {
        new SdkPreferences(context).setAppStatus("foreground");
        Analytics.trackSessionStart();
    }

    public static void onAppResumed() {
        new SdkPreferences(context).setAppStatus("foreground");
        Analytics.trackSessionState(true);
    }

    public static void onAppStopped() {
        new SdkPreferences(context).setAppStatus("background");
        Analytics.trackSessionState(false);
        // Only the micro-app queue is flushed here; push acknowledgements wait for their worker.
        flushRequests(false);
    }
    //endregion

    //region Application status and device registration
    public static void fetchAppStatus(Context ctx, ResponseCallback<JSONObject> callback) {
        // The context argument is not used.
        requestApplicationInfo(callback);
    }

    public static void requestApplicationInfo(ResponseCallback<JSONObject> callback) {
        ApiClient.post(wrap("application", action("status")), callback);
    }

    public static void sendApplicationInfo() {
        JSONObject info = action("info");
        try {
            info.putOpt("app_uuid", SdkConfig.getUuid(context));
            info.putOpt("package_name", context.getPackageName());
            // If any field cannot be read, the info is still sent with the fields put before the
            // failure.
            info.putOpt("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            WarpUtils.logDebug("Application info could not be read", e);
        }
        ApiClient.post(wrap("application", info), null);
    }

    public static void updateDeviceInfo() {
        new DeviceInfo(context).collectDeviceInfo(info -> {
            ApiClient.post(wrap("device", put(info, "action", "update")), null);
        });
    }

    /**
     * Registers the device; the reply's web id and api key sign every later request.
     */
    public static void registerDevice() {
        new DeviceInfo(context).collectRegistrationInfo(info -> {
            ApiClient.post(wrap("device", put(info, "action", "register")), new ResponseCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject json) {
                    JSONObject registration = json.optJSONObject("context");
                    // Only a status of 1 with a "context" object stores the keys; any other reply
                    // leaves the device without a web id.
                    if (json.optInt("status") == 1 && registration != null) {
                        WarpUtils.setWebId(context, registration.optString("web_id"));
                        WarpUtils.setApiKey(context, registration.optString("api_key"));
                        // Loaded only after the keys are stored, because the load requests are
                        // signed with them.
                        loadData();
                    }
                }

                @Override
                public void onError(int errorCode) {
                    WarpUtils.logDebug("Device registration failed with code " + errorCode);
                }
            });
        });
    }
    //endregion

    //region Micro-app data and analytics
    /**
     * Queues the data; the queue is sent at once when forced, or once it fills a batch.
     */
    public static void postMicroAppData(String microapp, JSONObject data, boolean force) {
        RequestDatabase db = RequestDatabase.getInstance(context);
        // The row is stored before the check, so a forced post is already in the batch it
        // triggers.
        long size = db.addRequest(microapp, data.toString(), force);
        // This checks the whole queue, so a forced row queued earlier and still unsent also
        // triggers the flush.
        if (db.hasForcePostRequests() || size >= BATCH_SIZE) {
            flushRequests(false);
        }
    }

    public static void sendAnalyticsEvent(String microapp, JSONObject data, boolean immediate) {
        postMicroAppData(microapp, data, immediate);
    }

    /**
     * Queues the event with the push acknowledgements, which PushEventsClickedWorkerService sends.
     */
    public static void sendAnalyticsEventDeferred(String microapp, JSONObject data, boolean force) {
        // Nothing is sent here; the row waits for flushPushAckRequests.
        RequestDatabase.getInstance(context).addPushAckRequest(microapp, data.toString(), force);
    }

    public static void flushPushAckRequests() {
        flushRequests(true);
    }

    public static void sendMicroAppData(String microapp, JSONObject data, ResponseCallback<JSONObject> callback) {
        ApiClient.post(wrap(microapp, data), callback);
    }

    public static void post(String microapp, JSONObject data, ResponseCallback<JSONObject> callback) {
        sendMicroAppData(microapp, data, callback);
    }

    /**
     * Sends the oldest queued rows of one table as one batch and deletes them once the server has
     * them; a failed send keeps them for the next flush.
     */
    private static synchronized void flushRequests(final boolean pushAck) {
        // A second flush of the same queue returns at once instead of waiting; its rows stay
        // queued for a later flush.
        if (pushAck ? flushingPushAcks : flushingRequests) {
            return;
        }
        final RequestDatabase db = RequestDatabase.getInstance(context);
        final List<Long> ids = new ArrayList<>();
        JSONArray batch = new JSONArray();
        // Columns are 0 the row id, 1 the micro-app key and 2 the JSON data.
        Cursor cursor = pushAck ? db.getPushAckRequests() : db.getRequests();
        while (cursor.moveToNext()) {
            try {
                batch.put(wrap(cursor.getString(1), new JSONObject(cursor.getString(2))));
                ids.add(cursor.getLong(0));
            } catch (JSONException e) {
                WarpUtils.logDebug("Queued request is not JSON", e);
            }
        }
        cursor.close();
        // With nothing to send, the flag is never set.
        if (ids.isEmpty()) {
            return;
        }
        // Set before posting, so flushes started while the request is in flight return early.
        setFlushing(pushAck, true);
        ApiClient.post(batch, new ResponseCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                // Takes the same lock as flushRequests, so clearing the flag and deleting rows
                // cannot interleave with a new flush.
                synchronized (SdkCore.class) {
                    setFlushing(pushAck, false);
                    // Any other status clears the flag but keeps the rows.
                    if (json.optInt("status") == 1) {
                        Long[] sent = ids.toArray(new Long[0]);
                        if (pushAck) {
                            db.deletePushAckRequests(sent);
                        } else {
                            db.deleteRequests(sent);
                        }
                        // Rows left over go out at once: 45 queued rows are sent as 20, 20 and 5.
                        if ((pushAck ? db.countPushAckRequests() : db.countRequests()) > 0) {
                            flushRequests(pushAck);
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode) {
                synchronized (SdkCore.class) {
                    // The rows stay queued, so the next flush sends them again.
                    setFlushing(pushAck, false);
                }
                WarpUtils.logDebug("Queued requests were not sent, code " + errorCode);
            }
        });
    }
    private static void setFlushing(boolean pushAck, boolean flushing) {
        if (pushAck) {
            flushingPushAcks = flushing;
        } else {
            flushingRequests = flushing;
        }
    }
    //endregion

    private static JSONObject action(String action) {
        return put(new JSONObject(), "action", action);
    }

    /**
     * A JSONException is logged and the object comes back without the key; putOpt also skips a
     * null key or value.
     */
    private static JSONObject put(JSONObject object, String key, Object value) {
        try {
            object.putOpt(key, value);
        } catch (JSONException e) {
            WarpUtils.logDebug("JSON Exception thrown while building a request", e);
        }
        return object;
    }

    /**
     * wrap("device", info) gives {"device": info}.
     */
    private static JSONObject wrap(String key, JSONObject value) {
        return put(new JSONObject(), key, value);
    }
}
