/*
 * Starts and stops location tracking that reports fixes through a broadcast PendingIntent aimed at
 * LocationChangedReceiver. init must run first to store the SDK context and a static
 * LocationManager that stopTracking relies on. setTrackingMode routes "off" to stopTracking and
 * any other value, taken as a provider name, to startLocationUpdates. Enabling or disabling the
 * receiver component is mirrored in SdkPreferences so that later calls know its state.
 */
package app.core;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Build;

import androidx.work.WorkManager;

import java.util.List;

import app.config.SdkPreferences;
import ly.warp.sdk.SdkCore;
import ly.warp.sdk.receivers.ConnectivityChangedReceiver;
import ly.warp.sdk.receivers.LocationChangedReceiver;
import ly.warp.sdk.services.UpdateUserLocationService;
import ly.warp.sdk.utils.PermissionRequester;
import permissions.PermissionRequest;
import permissions.RequestState;

public class LocationHelper {

    /**
     * Set only by init; if init has not run, stopTracking skips removing updates but still
     * disables the receiver and service.
     */
    private static LocationManager locationManager;
    public static Context appContext;

    public static void init() {
        appContext = SdkCore.getContext();
        locationManager = (LocationManager) SdkCore.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static void stopTracking(Context context) {
        // remove updates
        if (locationManager != null) {
            // Android S and later need an explicit mutability flag. The intent and request code 0
            // must match the ones in startLocationUpdates, or removeUpdates would not find the
            // registration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                locationManager.removeUpdates(PendingIntent.getBroadcast(SdkCore.getContext(), 0, new Intent(SdkCore.getContext(), LocationChangedReceiver.class), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                locationManager.removeUpdates(PendingIntent.getBroadcast(SdkCore.getContext(), 0, new Intent(SdkCore.getContext(), LocationChangedReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }

        // disable location changed receiver
        disableTracking(context);
        stopLocationService(context);
    }

    /**
     * minTime and minDistanceMts go unchanged to requestLocationUpdates for whichever provider is
     * finally chosen.
     */
    public static void startLocationUpdates(Context context, final String provider, final long minTime, final float minDistanceMts) {
        // enable location changed receiver if disabled
        final SdkPreferences warplyPreferences = new SdkPreferences(context);
        // The preference check runs before the null check on context, so a null context fails
        // inside SdkPreferences first.
        if (warplyPreferences.getLocChangedReceiverStatus().equals("off")) {
            enableTracking();
        }

        if (context == null) {
            return;
        }

        final PendingIntent broadcast;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            broadcast = PendingIntent.getBroadcast(context, 0, new Intent(context, LocationChangedReceiver.class), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            broadcast = PendingIntent.getBroadcast(context, 0, new Intent(context, LocationChangedReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Uses a LocationManager from the given context rather than the static one from init.
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }

        // remove updates
        locationManager.removeUpdates(broadcast);

        try {
            // checking permissions first
            final PermissionRequester.PermissionListener listener = new PermissionRequester.PermissionListener() {
                @Override
                public void onPermissionRationale(RequestState response) {
                    // A rationale response counts as a denial with a null list, so no updates are
                    // requested.
                    onPermissionsDenied(null);
                }

                @Override
                public void onPermissionsDenied(List<PermissionRequest> deniedPermissions) {
                    // fewer than both permissions were denied, so one location permission is still available
                    if (deniedPermissions != null && deniedPermissions.size() < 2) {
                        onPermissionsGranted();
                    }
                }

                @Override
                public void onPermissionsGranted() {
                    try {
                        // use the selected provider
                        if (locationManager.isProviderEnabled(provider)) {
                            locationManager.requestLocationUpdates(provider, minTime, minDistanceMts, broadcast);
                        } else {
                            // pick the best enabled provider, falling back to the passive provider
                            final Criteria criteria = new Criteria();
                            criteria.setAltitudeRequired(false);
                            criteria.setBearingRequired(false);
                            criteria.setSpeedRequired(false);

                            // GPS asks for fine accuracy; any other disabled provider falls back
                            // to a coarse search.
                            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                            } else {
                                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                            }

                            final String bestProvider = locationManager.getBestProvider(criteria, true);

                            // Uses the passive provider if no provider is enabled, or if a coarse
                            // search still returns GPS. For example, with "network" disabled and
                            // only GPS enabled, updates go to the passive provider.
                            if (bestProvider == null || (criteria.getAccuracy() == Criteria.ACCURACY_COARSE && bestProvider.equals(LocationManager.GPS_PROVIDER))) {
                                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTime, minDistanceMts, broadcast);
                            } else {
                                locationManager.requestLocationUpdates(bestProvider, minTime, minDistanceMts, broadcast);
                            }
                        }
                    } catch (SecurityException ignored) {
                    }
                }
            };
            // request permission first
            new PermissionRequester(context, listener, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}).requestPermissions();

        } catch (SecurityException ignored) {
        }
    }

    /**
     * A null context returns before trackingMode is read, but a null trackingMode with a valid
     * context throws on equals.
     */
    public static void setTrackingMode(Context context, String trackingMode, long minTime, float minDistance) {
        if (context == null) {
            return;
        }

        if (trackingMode.equals("off")) {
            stopTracking(context);
        } else {
            startLocationUpdates(context, trackingMode, minTime, minDistance);
        }
    }

    /**
     * Uses SdkCore's context, not a caller's; DONT_KILL_APP keeps the process running while the
     * component state changes.
     */
    private static void enableTracking() {
        final ComponentName componentName = new ComponentName(SdkCore.getContext(), LocationChangedReceiver.class);
        SdkCore.getContext().getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        final SdkPreferences warplyPreferences = new SdkPreferences(SdkCore.getContext());
        warplyPreferences.setLocChangedReceiverStatus("on");
    }

    /**
     * Besides disabling the receiver, this cancels all WorkManager work tagged "LOCATION_KEY".
     */
    private static void disableTracking(Context context) {
        final ComponentName componentName = new ComponentName(context, LocationChangedReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        final SdkPreferences warplyPreferences = new SdkPreferences(context);
        warplyPreferences.setLocChangedReceiverStatus("off");
        WorkManager.getInstance(SdkCore.getContext()).cancelAllWorkByTag("LOCATION_KEY");
    }

    /**
     * Only turns off the connectivity receiver component and records no preference for it.
     */
    public static void disableConnectivityReceiver(Context context) {
        final ComponentName componentName = new ComponentName(context, ConnectivityChangedReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Records "off" for the location update service after asking the system to stop it.
     */
    private static void stopLocationService(Context context) {
        context.stopService(new Intent(context, UpdateUserLocationService.class));
        final SdkPreferences warplyPreferences = new SdkPreferences(context);
        warplyPreferences.setUpdateLocServiceStatus("off");
    }

    public static LocationManager getLocationManager() {
        return locationManager;
    }

}
