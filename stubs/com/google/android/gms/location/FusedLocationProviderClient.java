/*
 * Stand-in for Google Play services' fused location client: answers from Android's own
 * LocationManager, with the GPS fix for high accuracy and the network fix otherwise.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            // Last known fix, token ignored; Play services seeks a fresh fix.
            return Tasks.forResult(manager.getLastKnownLocation(provider));
        } catch (IllegalArgumentException e) {
            return Tasks.forException(e);
        }
    }
}
