// Stand-in for the beacon SDK's BeaconTracker: remembers per config entry whether a matching
// beacon was found in the last scan; track gives 2 when that changes (arrival or departure),
// 1 while found, 0 while absent.
package com.cyrevik.androidsdk.util;

import com.cyrevik.api.model.config.ConfigEntry;

import java.util.HashSet;
import java.util.Set;

public class BeaconTracker {
    private final Set<String> present = new HashSet<>();

    public synchronized int track(ConfigEntry entry, boolean found) {
        String id = String.valueOf(entry.id);
        boolean was = present.contains(id);
        if (found == was) return found ? 1 : 0;
        if (found) present.add(id);
        else present.remove(id);
        return 2;
    }
}
