package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.c;

/** Reads what the Google Maps stand-in holds: the markers placed and the camera. */
public class MapProbe {

    public static List<c> markers(GoogleMap map) {
        return new ArrayList<c>(map.markers);
    }

    public static LatLngBounds camera(GoogleMap map) {
        return map.camera;
    }

    public static boolean myLocationEnabled(GoogleMap map) {
        return map.myLocationEnabled;
    }
}
