// Stand-in for Play Services' Geofence: a circular region with the transitions to report.
package com.google.android.gms.location;

public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;

    final String requestId;
    final int transitionTypes;
    final double latitude;
    final double longitude;
    final float radius;
    final long expirationDuration;
    final int loiteringDelay;
    final int notificationResponsiveness;

    private Geofence(Builder b) {
        requestId = b.requestId;
        transitionTypes = b.transitionTypes;
        latitude = b.latitude;
        longitude = b.longitude;
        radius = b.radius;
        expirationDuration = b.expirationDuration;
        loiteringDelay = b.loiteringDelay;
        notificationResponsiveness = b.notificationResponsiveness;
    }

    public String getRequestId() {
        return requestId;
    }

    public static final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration = -1L;
        private int loiteringDelay;
        private int notificationResponsiveness;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setNotificationResponsiveness(int millis) {
            this.notificationResponsiveness = millis;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /** A negative duration never expires. */
        public Builder setExpirationDuration(long millis) {
            this.expirationDuration = millis;
            return this;
        }

        public Builder setLoiteringDelay(int millis) {
            this.loiteringDelay = millis;
            return this;
        }

        /**
         * Builds without any checks. Play services throws when the id, region, transition types or
         * expiration are missing. Here an unset expiration means the fence never expires.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
