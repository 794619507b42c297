// Stand-in for Google Maps' com.google.android.gms.maps.OnMapReadyCallback (renderer, not served): told when a fragment's map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
