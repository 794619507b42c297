// Stand-in for Play Services' GeofencingEvent: reads back the transition, the fence ids and the
// location that GeofencingClient fills into the fence's PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    static final String EXTRA_IDS = "com.google.android.gms.location.EXTRA_GEOFENCE_IDS";
    static final String EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_TRIGGERING_LOCATION";

    private final int transition;
    private final List<String> ids;
    private final Location location;

    private GeofencingEvent(int transition, List<String> ids, Location location) {
        this.transition = transition;
        this.ids = ids;
        this.location = location;
    }

    /** Null for a null intent. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) return null;
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1),
                intent.getStringArrayListExtra(EXTRA_IDS),
                (Location) intent.getParcelableExtra(EXTRA_LOCATION));
    }

    /** An intent that carries no transition is an error. */
    public boolean hasError() {
        return transition == -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        if (ids == null) return null;
        List<Geofence> fences = new ArrayList<>();
        for (String id : ids) {
            fences.add(new Geofence.Builder().setRequestId(id).build());
        }
        return fences;
    }

    public Location getTriggeringLocation() {
        return location;
    }
}
