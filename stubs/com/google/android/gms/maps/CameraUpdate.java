/*
 * Stand-in for the maps CameraUpdate: a move of the camera to a point and zoom, or onto an area.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    CameraPosition apply(CameraPosition current, float minZoom) {
        if (bounds != null) {
            // Keeps zoom; Maps zooms to fit the bounds instead.
            return new CameraPosition(new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2), Math.max(minZoom, current.zoom));
        }
        return new CameraPosition(target, Math.max(minZoom, zoom));
    }
}
