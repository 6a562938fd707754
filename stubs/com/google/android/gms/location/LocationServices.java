/*
 * Stand-in for Google Play services' LocationServices (play-services-location needs Google Play
 * services on a device): hands out the fused location stand-in.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
