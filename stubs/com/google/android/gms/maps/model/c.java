// Stand-in for Google Maps' marker, com.google.android.gms.maps.model.c as its callers name it (renderer, not served): a marker placed on a GoogleMap; a() removes it from the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class c {
    private final List<c> placed;
    public final LatLng position;
    public final String title;
    public final String snippet;

    public c(List<c> placed, MarkerOptions options) {
        this.placed = placed;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
    }

    public void a() {
        placed.remove(this);
    }
}
