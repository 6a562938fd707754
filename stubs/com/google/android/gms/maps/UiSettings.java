/*
 * Stand-in for the maps UiSettings: the map controls, which this stand-in map does not draw.
 */
package com.google.android.gms.maps;

/**
 * Every setter is ignored, unlike Maps.
 */
public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
