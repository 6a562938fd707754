/*
 * Handles location broadcasts by initialising the SDK once per process. It then relays a
 * disabled-provider signal as an app-wide broadcast. Each reported location becomes a
 * latitude/longitude payload handed to UpdateUserLocationService.schedule.
 */
package ly.warp.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.Map;

import ly.warp.sdk.SdkCore;
import ly.warp.sdk.services.UpdateUserLocationService;

import app.config.SdkPreferences;

import app.core.LocationHelper;

public class LocationChangedReceiver extends BroadcastReceiver {

    // Whether the location helper had no context yet when the last broadcast arrived
    public static boolean firstRun;
    public static SdkCore sdk = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Recomputed on every broadcast, so it reflects only the latest delivery.
        firstRun = LocationHelper.appContext == null;

        // The static cache makes init run once per process; a recreated process starts with null
        // and initialises again.
        if (sdk == null) {
            SdkCore.getInstance(context).init();
            sdk = SdkCore.INSTANCE;
        }

        // Check if providerEnabled extra exists and is false
        if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED) && !intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, true)) {
            // The extra is read with default true, so this fires only when the key is present and
            // explicitly false.
            context.sendBroadcast(new Intent("ACTIVE_LOCATION_UPDATE_PROVIDER_DISABLED"));
        }

        // Check if location extra exists
        if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
            SdkPreferences warplyPreferences = new SdkPreferences(context);
            // Stores "on" in preferences each time a location arrives.
            warplyPreferences.setUpdateLocServiceStatus("on");
            Location loc = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);

            // Only the two coordinates are forwarded, e.g. a fix at 37.98, 23.73 gives
            // {latitude=37.98, longitude=23.73}.
            Map<String, Object> payload = new HashMap<String, Object>();
            payload.put("latitude", loc.getLatitude());
            payload.put("longitude", loc.getLongitude());

            UpdateUserLocationService.schedule(context, payload);
        }
    }
}
