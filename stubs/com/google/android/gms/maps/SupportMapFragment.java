/*
 * Stand-in for the maps SupportMapFragment: a plain grey area in place of the drawn map, which
 * hands the screen one GoogleMap stand-in once the fragment's view exists.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.parseColor("#CFD8DC"));
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        // Posted at once, view or not, unlike Maps.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
