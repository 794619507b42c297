// Stand-in for Play Services' FusedLocationProviderClient: the newest last known location of
// Android's location providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.d;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Completes with null when no provider knows a location; fails without location permission. */
    public d<Location> getLastLocation() {
        d<Location> task = new d<>();
        try {
            task.setResult(lastKnown(context));
        } catch (SecurityException e) {
            task.setException(e);
        }
        return task;
    }

    static Location lastKnown(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
