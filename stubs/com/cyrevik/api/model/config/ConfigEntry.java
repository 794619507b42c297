// Stand-in for the beacon SDK's config entry: one region with the triggers that fire it and the
// notification it delivers.
package com.cyrevik.api.model.config;

import com.cyrevik.api.model.Campaign;

import java.util.Map;

public class ConfigEntry {
    public String id;
    public Trigger[] triggers = new Trigger[0];
    public Campaign.Notification notification;

    public static class Trigger {
        /** Geofence conditions. */
        public Condition[] conditions = new Condition[0];
        /** Beacon rules. */
        public BeaconRule[] beaconIds = new BeaconRule[0];
        public boolean includeRegion;
        /** Data added to the event. */
        public Map<String, String> payload;

        public static class Condition {
            public String[] ids = new String[0];
            public boolean onEnter;
            public boolean onExit;
            public long dwellMillis;
        }

        public static class BeaconRule {
            public String[] beaconIds = new String[0];
            /** 1 immediate, 5 near, otherwise far. */
            public int proximity;
        }
    }
}
