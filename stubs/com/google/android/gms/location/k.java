// Stand-in for Play Services' LocationServices (obfuscated as k): a is the API to build a client
// with, b the fused location API, which hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.d;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Location calls go straight to Android's LocationManager and ignore whether the client is
 * connected, unlike Play services, which throws when it is not.
 */
public final class k {
    public static final com.google.android.gms.common.api.a a = new com.google.android.gms.common.api.a("LocationServices.API");
    public static final FusedApi b = new FusedApi();

    private k() {
    }

    /** FusedLocationProviderApi */
    public static final class FusedApi {
        private final Map<j, LocationListener> listeners = new HashMap<>();

        FusedApi() {
        }

        /** requestLocationUpdates: every enabled provider reports to listener on the main looper. */
        public synchronized void a(d client, LocationRequest request, final j listener) {
            // Priority is ignored and updates arrive on the main looper, not the caller's. A
            // missing location permission is swallowed here, not thrown.
            if (client == null || client.getContext() == null || listener == null) return;
            a(client, listener);
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) return;
            long interval = request != null ? request.interval : 0L;
            LocationListener forward = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.a(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            List<String> providers = manager.getProviders(true);
            try {
                for (String provider : providers) {
                    manager.requestLocationUpdates(provider, interval, 0f, forward, Looper.getMainLooper());
                }
                listeners.put(listener, forward);
            } catch (SecurityException e) {
                manager.removeUpdates(forward);
            }
        }

        /** removeLocationUpdates */
        public synchronized void a(d client, j listener) {
            LocationListener forward = listeners.remove(listener);
            if (forward == null || client == null || client.getContext() == null) return;
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) manager.removeUpdates(forward);
        }
    }
}
