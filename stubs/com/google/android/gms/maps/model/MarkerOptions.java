// Stand-in for Google Maps' com.google.android.gms.maps.model.MarkerOptions (renderer, not served): what a marker shows and where; a(String) sets the snippet and b(String) the title, the names its callers use.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    String snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions a(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions b(String title) {
        this.title = title;
        return this;
    }
}
