// Stand-in for Play Services' GeofencingClient: keeps the added circular fences, watches them
// through Android's LocationManager and sends the fence's PendingIntent with the transition, the
// fence ids and the location filled in (GeofencingEvent reads them back).
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.d;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps fences in static memory of this process and follows them with updates from each enabled
 * Android provider on the main looper. Play services instead holds and monitors fences in its own
 * service, outside the app. Here fences vanish with the process, their number has no cap, and
 * notification responsiveness is ignored.
 */
public class GeofencingClient {
    private static final Object lock = new Object();
    private static final Map<PendingIntent, List<Fence>> fences = new LinkedHashMap<>();
    private static LocationListener watcher;
    private static LocationManager watchedManager;

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Fails without fine location permission. A fence with the id of one already added replaces it. */
    public d<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        // Completes the task before returning and sends initial transitions at once from the last
        // known location, unlike Play services, which answers asynchronously.
        d<Void> task = new d<>();
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            task.setException(new SecurityException("ACCESS_FINE_LOCATION is not granted"));
            return task;
        }
        synchronized (lock) {
            List<Fence> list = fences.get(pendingIntent);
            if (list == null) {
                list = new ArrayList<>();
                fences.put(pendingIntent, list);
            }
            long now = SystemClock.elapsedRealtime();
            for (Geofence geofence : request.geofences) {
                Iterator<Fence> it = list.iterator();
                while (it.hasNext()) {
                    if (it.next().geofence.requestId.equals(geofence.requestId)) it.remove();
                }
                list.add(new Fence(geofence, request.initialTrigger, now));
            }
            watch(context);
        }
        // The position the device is in now decides the initial triggers.
        Location last = FusedLocationProviderClient.lastKnown(context);
        if (last != null) {
            check(context, last);
        }
        task.setResult(null);
        return task;
    }

    public d<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (lock) {
            fences.remove(pendingIntent);
            if (fences.isEmpty()) unwatch();
        }
        d<Void> task = new d<>();
        task.setResult(null);
        return task;
    }

    private static void watch(final Context context) {
        if (watcher != null) return;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return;
        watcher = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                check(context, location);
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
        watchedManager = manager;
        // Only providers enabled at this moment are followed. One turned on later is not picked up
        // until every fence is removed and a new one is added.
        for (String provider : manager.getProviders(true)) {
            manager.requestLocationUpdates(provider, 0L, 0f, watcher, Looper.getMainLooper());
        }
    }

    private static void unwatch() {
        if (watcher != null && watchedManager != null) {
            watchedManager.removeUpdates(watcher);
        }
        watcher = null;
        watchedManager = null;
    }

    /** Steps every fence to location and sends one intent per PendingIntent and transition. */
    static void check(Context context, Location location) {
        List<Object[]> sends = new ArrayList<>();
        synchronized (lock) {
            long now = SystemClock.elapsedRealtime();
            for (Map.Entry<PendingIntent, List<Fence>> entry : fences.entrySet()) {
                Map<Integer, ArrayList<String>> byTransition = new TreeMap<>();
                Iterator<Fence> it = entry.getValue().iterator();
                while (it.hasNext()) {
                    Fence fence = it.next();
                    if (fence.expiresAt >= 0 && now > fence.expiresAt) {
                        it.remove();
                        continue;
                    }
                    int transition = fence.step(location, now);
                    if (transition != 0) {
                        ArrayList<String> ids = byTransition.get(transition);
                        if (ids == null) {
                            ids = new ArrayList<>();
                            byTransition.put(transition, ids);
                        }
                        ids.add(fence.geofence.requestId);
                    }
                }
                for (Map.Entry<Integer, ArrayList<String>> t : byTransition.entrySet()) {
                    sends.add(new Object[]{entry.getKey(), t.getKey(), t.getValue()});
                }
            }
        }
        for (Object[] send : sends) {
            PendingIntent pendingIntent = (PendingIntent) send[0];
            Intent fillIn = new Intent();
            fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, (Integer) send[1]);
            @SuppressWarnings("unchecked")
            ArrayList<String> ids = (ArrayList<String>) send[2];
            fillIn.putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, ids);
            fillIn.putExtra(GeofencingEvent.EXTRA_LOCATION, location);
            try {
                pendingIntent.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                synchronized (lock) {
                    fences.remove(pendingIntent);
                    if (fences.isEmpty()) unwatch();
                }
            }
        }
    }

    private static final class Fence {
        private static final int UNKNOWN = 0, INSIDE = 1, OUTSIDE = 2;

        final Geofence geofence;
        final int initialTrigger;
        final long expiresAt;
        int state = UNKNOWN;
        long enteredAt;
        boolean dwelled;

        Fence(Geofence geofence, int initialTrigger, long now) {
            this.geofence = geofence;
            this.initialTrigger = initialTrigger;
            this.expiresAt = geofence.expirationDuration < 0 ? -1 : now + geofence.expirationDuration;
        }

        private boolean wants(int transition) {
            return (geofence.transitionTypes & transition) != 0;
        }

        /** The transition this location makes the fence report, or 0. */
        int step(Location location, long now) {
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.latitude, geofence.longitude, distance);
            boolean inside = distance[0] <= geofence.radius;
            if (state == UNKNOWN) {
                state = inside ? INSIDE : OUTSIDE;
                enteredAt = now;
                int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                return (initialTrigger & transition) != 0 ? transition : 0;
            }
            if (inside && state == OUTSIDE) {
                state = INSIDE;
                enteredAt = now;
                dwelled = false;
                return wants(Geofence.GEOFENCE_TRANSITION_ENTER) ? Geofence.GEOFENCE_TRANSITION_ENTER : 0;
            }
            if (!inside && state == INSIDE) {
                state = OUTSIDE;
                return wants(Geofence.GEOFENCE_TRANSITION_EXIT) ? Geofence.GEOFENCE_TRANSITION_EXIT : 0;
            }
            if (inside && !dwelled && wants(Geofence.GEOFENCE_TRANSITION_DWELL) && now - enteredAt >= geofence.loiteringDelay) {
                dwelled = true;
                return Geofence.GEOFENCE_TRANSITION_DWELL;
            }
            return 0;
        }
    }
}
