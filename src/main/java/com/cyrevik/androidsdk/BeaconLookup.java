/*
 * Picks the tracked beacon that satisfies a trigger's beacon rules.
 */
package com.cyrevik.androidsdk;

import android.support.v4.util.ArrayMap;

import com.cyrevik.api.model.config.ConfigEntry;

public class BeaconLookup {
    /**
     * Checks rules in order and returns the first beacon whose region id is among the rule's ids
     * and whose proximity and miss count qualify; null when none does.
     */
    public static Beacon find(final ConfigEntry.Trigger.BeaconRule[] rules, final ArrayMap<String, Beacon> beacons) {
        for (ConfigEntry.Trigger.BeaconRule rule : rules) {
            for (Beacon beacon : beacons.values()) {
                String[] beaconIds = rule.beaconIds;
                for (String id : beaconIds) {
                    if (id.equals(beacon.getRegionId())
                            && matches(beacon, rule.proximity)) {
                        return beacon;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Rule proximity 1 needs code 0, 5 needs 0 or 1, and anything else accepts up to 2; more than
     * three misses always fails.
     */
    private static boolean matches(Beacon beacon, int proximity) {
        int requiredProximity= 2;
        if (proximity == 1) requiredProximity = 0;
        else if (proximity == 5) requiredProximity = 1;

        return beacon.getProximity() <= requiredProximity && beacon.missCount <= 3;
    }
}
