/*
 * Runs as a WorkManager job every 15 minutes. It reports the user's location to the "geofencing"
 * micro-app and keeps LocationHelper's tracking in step with the server's application data. While
 * the stored app status is "foreground", doWork requests coarse and fine location and, once
 * allowed, takes one high-accuracy fix. handleLocation sends that fix with a "tracking" action,
 * filtered by the static geofence list when the server enables POI geofencing. In any other state
 * the work tagged LOCATION_KEY is cancelled. Every run then calls checkLocationModes, and doWork
 * returns before any of these callbacks complete.
 */
package ly.warp.sdk.services;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnTokenCanceledListener;

import permissions.PermissionRequest;
import permissions.RequestState;

import app.offers.GeoFence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ly.warp.sdk.SdkCore;
import ly.warp.sdk.receivers.LocationChangedReceiver;
import ly.warp.sdk.utils.PermissionRequester;

import callbacks.ResponseCallback;
import app.config.JsonUtils;
import app.config.SdkPreferences;
import app.config.WarpUtils;
import app.core.LocationHelper;
import app.constants.ConfigKeys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserLocationService extends Worker {

    /**
     * These hold the last applied modes and limits, and checkLocationModes compares them with the
     * server values so that updates restart only on a change. A new worker starts them at 0, so
     * the first comparison in a run differs unless the server sends 0 for mode, time and distance.
     */
    private int foregroundMode;
    private int backgroundMode;
    private float foregroundMinTime;
    private float backgroundMinTime;
    private double foregroundMinDistance;
    private double backgroundMinDistance;
    /**
     * Static, so it survives across worker instances. It is overwritten by the server's check
     * interval, which defaults to 86,400 seconds (one day).
     */
    private static int checkIntervalSeconds = 15;
    /**
     * Belongs to this instance and stays false until the app-info response arrives. A fix handled
     * before that response is sent without the geofence filter.
     */
    private boolean geofencingPoisEnabled = false;

    public UpdateUserLocationService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Remains null until get_pois succeeds. After a parse failure or a request failure it is reset
     * to null. Static, so the fences one run fetches serve the next runs (each run is a new worker).
     */
    private static List<GeoFence> geofences = null;

    /**
     * Sends {"action":"tracking","lat":…,"lon":…}. A JSONException, such as putOpt raises for a
     * NaN coordinate, is only logged, and the object is still sent with the keys set before the
     * failing one.
     */
    private void sendLocationData(double latitude, double longitude){

        JSONObject locParams = new JSONObject();
        try {
            locParams.putOpt("action", "tracking");
            locParams.putOpt("lat", latitude);
            locParams.putOpt("lon", longitude);
        } catch (JSONException e){
            WarpUtils.logDebug("JSON Exception thrown while creating the object in sendLocationData at WarplyLocationManager", e);
        }

        // The request is made only while LocationChangedReceiver.sdk is set; otherwise the fix is
        // dropped with a log line.
        if(LocationChangedReceiver.sdk != null){
            SdkCore.sendMicroAppData("geofencing", locParams, new ResponseCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    WarpUtils.logDebug("success sending location " + response.toString());
                }

                @Override
                public void onError(int errorCode) {
                    WarpUtils.logDebug("failed during sending location data with error " + errorCode);
                }
            });
        } else {
            WarpUtils.logDebug("Could not send user location data. You must registrer to warply first");
        }
    }

    /**
     * With POI geofencing on, a fix is sent only when it lies inside a loaded fence, so nothing is
     * sent until the fences have arrived. With geofencing off, every fix is sent.
     */
    private void handleLocation(Location location){
        if(isGeofencingPoisEnabled()) {
            if(isInsideGeofence(location.getLatitude(), location.getLongitude())){
                sendLocationData(location.getLatitude(), location.getLongitude());
            }
        } else {
            sendLocationData(location.getLatitude(), location.getLongitude());
        }

        // A null or empty list triggers a fetch. If the server returns an empty array, a new
        // get_pois request therefore follows each handled fix.
        if (isGeofencingPoisEnabled() && (getGeofences() == null || getGeofences().isEmpty())) {
            retrieveGeofences();
        }
    }

    /**
     * Asks the micro-app for its points of interest. The answer arrives asynchronously and only
     * replaces the static list, so the fix that triggered the fetch is not checked again against
     * the new fences.
     */
    private void retrieveGeofences(){

        if(!isGeofencingPoisEnabled()){
            return;
        }

        JSONObject locParams = new JSONObject();
        try {
            locParams.putOpt("action", "get_pois");
        } catch (JSONException e){
            WarpUtils.logDebug("JSON Exception thrown while creating the object in retrieveGeofences at WarplyLocationManager", e);
            return;
        }

        if(LocationChangedReceiver.sdk != null){
            SdkCore.sendMicroAppData("geofencing", locParams, new ResponseCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    // A response without "context" leaves the list as it was. A missing or
                    // malformed MAPP_GEOFENCING array throws, and the catch resets the list to
                    // null.
                    JSONObject context = response.optJSONObject("context");
                    if(context != null) {
                        try {
                            JSONArray geofencingArray = context.getJSONArray("MAPP_GEOFENCING");
                            // The list is created before it is filled. If, say, entry 3 of 5 fails
                            // to parse, the catch still ends with null rather than a partial list.
                            geofences = new ArrayList<>();
                            for (int i = 0; i < geofencingArray.length(); i++) {
                                getGeofences().add(new GeoFence(geofencingArray.getJSONObject(i)));
                            }
                        } catch (JSONException e) {
                            geofences = null;
                            WarpUtils.logDebug("failed during parsing geofencing data.");
                        }
                    }
                }

                @Override
                public void onError(int errorCode) {
                    geofences = null;
                    WarpUtils.logDebug("failed during getting geofencing data with error " + errorCode);
                }
            });
        } else {
            WarpUtils.logDebug("Could not get geofencing data. You must registrer to warply first");
        }
    }

    /**
     * Fetches the application data and maps the two tracking modes to four cases. Both OFF stops
     * tracking and the connectivity receiver. Only foreground OFF uses background settings on the
     * first run or outside the foreground, and stops otherwise. Only background OFF stops on the
     * first run or in the background, and uses foreground settings otherwise. Both on uses
     * foreground settings only after the first run and in the foreground, and background settings
     * in every other case.
     */
    private void checkLocationModes() {
        SdkCore.requestApplicationInfo(new ResponseCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                /** Check the location modes received in the application data */
                JSONObject context = response.optJSONObject("context");
                if (context != null) {
                    JSONObject applicationData = context.optJSONObject("application_data");
                    if (applicationData != null) {

                        // Missing keys default to mode 0, 60 s, 100 m and one day. A mode is used
                        // as an index into LocationMode.values(), so a value outside that range
                        // throws ArrayIndexOutOfBoundsException when it is used to start updates.
                        int foregroundLocationTrackingMode = JsonUtils.optInt(applicationData, ConfigKeys.ConfigKey.LOCATION_FOREGROUND_MODE.getKey(), 0);
                        // The minimum times are in seconds and multiplied by 1000 below. For
                        // example, the default of 60 becomes 60,000 ms.
                        long foregroundMinTime = JsonUtils.optInt(applicationData, ConfigKeys.ConfigKey.FOREGROUND_MIN_TIME.getKey(), 60);
                        float foregroundMinDistance = JsonUtils.optInt(applicationData, ConfigKeys.ConfigKey.FOREGROUND_MIN_DISTANCE.getKey(), 100);
                        int backgroundLocationTrackingMode = JsonUtils.optInt(applicationData, ConfigKeys.ConfigKey.LOCATION_BACKGROUND_MODE.getKey(), 0);
                        long backgroundMinTime = JsonUtils.optInt(applicationData, ConfigKeys.ConfigKey.BACKGROUND_MIN_TIME.getKey(), 60);
                        float backgroundMinDistance = JsonUtils.optInt(applicationData, ConfigKeys.ConfigKey.BACKGROUND_MIN_DISTANCE.getKey(), 100);
                        int interval = JsonUtils.optInt(applicationData, ConfigKeys.ConfigKey.FEATURES_CHECK_INTERVAL.getKey(), (int) TimeUnit.DAYS.toSeconds(1));
                        // Written on each successful response; handleLocation and
                        // retrieveGeofences read it through isGeofencingPoisEnabled.
                        geofencingPoisEnabled = JsonUtils.optBoolean(applicationData, ConfigKeys.ConfigKey.GEOFENCING_POIS_ENABLED.getKey(), false);
                        Log.i("notification interval", Integer.toString(interval));
                        if (interval != checkIntervalSeconds) {
                            checkIntervalSeconds = interval;
                        }
                        Context mContext = SdkCore.getContext();
                        // This status string decides foreground versus background below. In the
                        // foreground-OFF case any status other than "foreground" counts as
                        // background, while in the background-OFF case only "background" does.
                        String appState = new SdkPreferences(mContext).getAppStatus();
                        if (foregroundLocationTrackingMode == ConfigKeys.LocationMode.OFF.ordinal() &&
                                backgroundLocationTrackingMode == ConfigKeys.LocationMode.OFF.ordinal()) {
                            LocationHelper.stopTracking(mContext);
                            LocationHelper.disableConnectivityReceiver(mContext);
                        } else if (foregroundLocationTrackingMode == ConfigKeys.LocationMode.OFF.ordinal()) {
                            if (LocationChangedReceiver.firstRun || !appState.equals("foreground")) {
                                // For example, a fresh worker with its fields at 0 that receives a
                                // non-OFF background mode, 60 s and 100 m sees a change. It starts
                                // updates at 60,000 ms and 100 m and records those values in its
                                // fields.
                                if (backgroundMode != backgroundLocationTrackingMode ||
                                        UpdateUserLocationService.this.backgroundMinTime != backgroundMinTime ||
                                        UpdateUserLocationService.this.backgroundMinDistance != backgroundMinDistance) {
                                    /// Handle Background Update.
                                    if (LocationHelper.getLocationManager() == null) {
                                        // Only the background paths create LocationHelper's
                                        // location manager when it is missing; the foreground
                                        // paths start updates without this check.
                                        LocationHelper.init();
                                    }
                                    LocationHelper.startLocationUpdates(mContext,
                                            ConfigKeys.LocationMode.values()[backgroundLocationTrackingMode].getValue(),
                                            backgroundMinTime * 1000,
                                            backgroundMinDistance);
                                    backgroundMode = backgroundLocationTrackingMode;
                                    UpdateUserLocationService.this.backgroundMinTime = backgroundMinTime;
                                    UpdateUserLocationService.this.backgroundMinDistance = backgroundMinDistance;
                                }
                            } else {
                                /// Handle Foreground Update.
                                LocationHelper.stopTracking(mContext);
                            }
                        } else if (backgroundLocationTrackingMode == ConfigKeys.LocationMode.OFF.ordinal()) {
                            if (LocationChangedReceiver.firstRun || appState.equals("background")) {
                                LocationHelper.stopTracking(mContext);
                            } else {
                                if (foregroundMode != foregroundLocationTrackingMode ||
                                        UpdateUserLocationService.this.foregroundMinTime != foregroundMinTime ||
                                        UpdateUserLocationService.this.foregroundMinDistance != foregroundMinDistance) {
                                    /// Handle Foreground Update.
                                    LocationHelper.startLocationUpdates(mContext,
                                            ConfigKeys.LocationMode.values()[foregroundLocationTrackingMode].getValue(),
                                            foregroundMinTime * 1000,
                                            foregroundMinDistance);
                                    foregroundMode = foregroundLocationTrackingMode;
                                    UpdateUserLocationService.this.foregroundMinTime = foregroundMinTime;
                                    UpdateUserLocationService.this.foregroundMinDistance = foregroundMinDistance;
                                }
                            }
                        } else {
                            // After the first run and in the foreground, the foreground settings
                            // apply; on the first run, or with any other status, the background
                            // settings apply.
                            if (!LocationChangedReceiver.firstRun && appState.equals("foreground")) {
                                if (foregroundMode != foregroundLocationTrackingMode ||
                                        UpdateUserLocationService.this.foregroundMinTime != foregroundMinTime ||
                                        UpdateUserLocationService.this.foregroundMinDistance != foregroundMinDistance) {
                                    /// Handle Foreground Update.
                                    LocationHelper.startLocationUpdates(mContext,
                                            ConfigKeys.LocationMode.values()[foregroundLocationTrackingMode].getValue(),
                                            foregroundMinTime * 1000,
                                            foregroundMinDistance);
                                    foregroundMode = foregroundLocationTrackingMode;
                                    UpdateUserLocationService.this.foregroundMinTime = foregroundMinTime;
                                    UpdateUserLocationService.this.foregroundMinDistance = foregroundMinDistance;
                                }
                            } else {
                                if (backgroundMode != backgroundLocationTrackingMode ||
                                        UpdateUserLocationService.this.backgroundMinTime != backgroundMinTime ||
                                        UpdateUserLocationService.this.backgroundMinDistance != backgroundMinDistance) {
                                    /// Handle Background Update.
                                    if (LocationHelper.getLocationManager() == null) {
                                        LocationHelper.init();
                                    }
                                    LocationHelper.startLocationUpdates(mContext,
                                            ConfigKeys.LocationMode.values()[backgroundLocationTrackingMode].getValue(),
                                            backgroundMinTime * 1000,
                                            backgroundMinDistance);
                                    UpdateUserLocationService.this.backgroundMinTime = backgroundMinTime;
                                    backgroundMode = backgroundLocationTrackingMode;
                                    UpdateUserLocationService.this.backgroundMinDistance = backgroundMinDistance;
                                }
                            }
                        }
                    }

                }
            }

            @Override
            public void onError(int errorCode) {
                WarpUtils.logDebug("Error with code " + errorCode + " while checking location modes");
            }
        });
    }

    /**
     * Receives the result of the permission request made in doWork. A rationale callback is
     * handled as a denial with no list, which does nothing.
     */
    private final PermissionRequester.PermissionListener locationCallback = new PermissionRequester.PermissionListener() {
        @Override
        public void onPermissionRationale(RequestState state) {
            onPermissionsDenied(null);
        }

        @Override
        public void onPermissionsDenied(List<PermissionRequest> permissionRequests) {
            // Proceeds when at most one of the two requested permissions is denied. A denied list
            // of [FINE] (size 1) still fetches a fix, while both denied (size 2) stops here.
            if(permissionRequests != null && permissionRequests.size() < 2) {
                onPermissionsGranted();
            }
        }

        @Override
        public void onPermissionsGranted() {
            // Without a held location permission the call throws SecurityException, which is
            // caught so that nothing further happens.
            try {
                FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(SdkCore.getContext());
                // The token never reports cancellation, so the request runs until it yields a
                // location or fails. A null location is ignored.
                fusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, new CancellationToken() {
                    @Override
                    public boolean isCancellationRequested() {
                        return false;
                    }

                    @NonNull
                    @Override
                    public CancellationToken onCanceledRequested(@NonNull OnTokenCanceledListener onTokenCanceledListener) {
                        return null;
                    }
                }).addOnSuccessListener(location -> {
                    if(location != null){
                        handleLocation(location);
                    }
                })
                .addOnFailureListener(e -> {
                    WarpUtils.logDebug("Could not get location data.");
                });
            } catch (SecurityException e){

            }
        }
    };

    @NonNull
    @Override
    public Result doWork() {
        if(SdkCore.getContext() != null){
            // Location is requested only while the stored status is "foreground"; the result comes
            // back through locationCallback.
            if(new SdkPreferences(SdkCore.getContext()).getAppStatus().equals("foreground")) {
                try {
                    new PermissionRequester(SdkCore.getContext(),
                            locationCallback,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION}).requestPermissions();
                } catch (SecurityException e){

                }
            } else {
                // Cancelling by tag stops this periodic work. A later schedule call can enqueue it
                // again, because KEEP keeps only unfinished work.
                WorkManager.getInstance(SdkCore.getContext()).cancelAllWorkByTag("LOCATION_KEY");
            }
        } else {
            WorkManager.getInstance(getApplicationContext()).cancelAllWorkByTag("LOCATION_KEY");
        }
        // Runs on every call, including after the work was cancelled above, so the tracking modes
        // are still checked once.
        checkLocationModes();

        // Returned before any callback has completed, so the outcome of the permission, location
        // and server calls does not affect the result.
        return Result.success();
    }

    /**
     * 15 minutes is the shortest interval WorkManager allows for periodic work. The args become
     * the worker's input Data, which accepts only primitives, Strings and arrays of these; putAll
     * rejects other value types.
     */
    private static PeriodicWorkRequest buildPeriodicRequest(Map<String, Object> args) {
        final Data data = new Data.Builder().putAll(args).build();

        return new PeriodicWorkRequest
                .Builder(UpdateUserLocationService.class, 15L, TimeUnit.MINUTES)
                .addTag("LOCATION_KEY")
                .setInputData(data)
                .build();
    }

    public static void schedule(Context context, Map<String, Object> args) {
        // With KEEP, a call made while LOCATION_KEY work is enqueued or running leaves the
        // existing request and its input data in place.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("LOCATION_KEY", ExistingPeriodicWorkPolicy.KEEP, buildPeriodicRequest(args));
    }

    /**
     * Returns true at the first fence that contains the point; a null or empty list gives false.
     */
    public boolean isInsideGeofence(double latitude, double longitude){
        if(getGeofences() == null){
            return false;
        }
        for(GeoFence geoFence : getGeofences()){
            if(geoFence.isWithinRadius(latitude, longitude)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the shared static list itself, not a copy.
     */
    public synchronized List<GeoFence> getGeofences() {
        return geofences;
    }

    public synchronized boolean isGeofencingPoisEnabled() {
        return geofencingPoisEnabled;
    }
}
