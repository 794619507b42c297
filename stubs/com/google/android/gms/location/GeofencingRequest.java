// Stand-in for Play Services' GeofencingRequest: the fences to add and the transitions reported
// for the position the device is in when they are added (initial trigger).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeofencingRequest {
    final List<Geofence> geofences;
    final int initialTrigger;

    private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        this.geofences = Collections.unmodifiableList(new ArrayList<>(geofences));
        this.initialTrigger = initialTrigger;
    }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();
        private int initialTrigger = Geofence.GEOFENCE_TRANSITION_ENTER;

        public Builder addGeofence(Geofence geofence) {
            geofences.add(geofence);
            return this;
        }

        /** Takes Geofence transition flags. */
        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        public GeofencingRequest build() {
            return new GeofencingRequest(geofences, initialTrigger);
        }
    }
}
