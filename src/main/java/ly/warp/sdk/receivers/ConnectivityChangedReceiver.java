package ly.warp.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import ly.warp.sdk.SdkCore;

/**
 * Turns LocationChangedReceiver on or off by connectivity, so location updates reach it only while
 * a network is reported.
 */
public class ConnectivityChangedReceiver extends BroadcastReceiver {

    private static void enableLocationReceiver(Context ctx) {
        // First let's define the desired state, in this case we want to switch it on
        ComponentName locationReceiver = new ComponentName(ctx, LocationChangedReceiver.class);
        PackageManager packageManager = ctx.getPackageManager();
        // DONT_KILL_APP keeps the process running while the component state changes; the setting
        // persists until changed again.
        packageManager.setComponentEnabledSetting(locationReceiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    private static void disableLocationReceiver(Context ctx) {
        // First let's define the desired state, in this case we want to switch it off
        ComponentName locationReceiver = new ComponentName(ctx, LocationChangedReceiver.class);
        PackageManager packageManager = ctx.getPackageManager();
        packageManager.setComponentEnabledSetting(locationReceiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as false, so a broadcast without it enables the location receiver.
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        // The SDK is initialised before SdkCore.getContext() is read below, so that context is set
        // when this broadcast starts a fresh process.
        SdkCore.getInstance(context).init();
        if (noConnectivity) {
            //Disable Location Changed Receiver:
            disableLocationReceiver(SdkCore.getContext());
        } else {

            //Enable Location Changed Receiver:
            enableLocationReceiver(SdkCore.getContext());
        }
    }
}
