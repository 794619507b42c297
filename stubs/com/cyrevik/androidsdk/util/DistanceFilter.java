// Stand-in for the beacon SDK's DistanceFilter: averages the last RSSI readings of each beacon,
// turns them into metres with the log-distance path loss model (1 m power, exponent 2) and gives
// the proximity class the beacon keeps: 0 immediate (< 0.5 m), 1 near (< 4 m), 2 far, 3 unknown.
package com.cyrevik.androidsdk.util;

import java.util.HashMap;
import java.util.Map;

public class DistanceFilter {
    private static final int WINDOW = 5;

    private static final class Readings {
        final int[] rssi = new int[WINDOW];
        int count;
        int next;
        int measuredPower;
        double metres = -1;
    }

    private final Map<String, Readings> readings = new HashMap<>();

    /** Adds a reading; measuredPower is the RSSI expected at 1 m. A zero RSSI is no reading. */
    public synchronized void update(String key, int rssi, int measuredPower) {
        Readings r = readings.get(key);
        if (r == null) {
            r = new Readings();
            readings.put(key, r);
        }
        r.measuredPower = measuredPower;
        if (rssi == 0) return;
        r.rssi[r.next] = rssi;
        r.next = (r.next + 1) % WINDOW;
        if (r.count < WINDOW) r.count++;
    }

    /** Computes the distance from the readings so far. */
    public synchronized void prepare(String key) {
        Readings r = readings.get(key);
        if (r == null || r.count == 0) return;
        double sum = 0;
        for (int i = 0; i < r.count; i++) sum += r.rssi[i];
        double mean = sum / r.count;
        r.metres = Math.pow(10.0, (r.measuredPower - mean) / 20.0);
    }

    /** The proximity class of the last prepared distance. */
    public synchronized int getDistance(String key) {
        Readings r = readings.get(key);
        if (r == null || r.metres < 0) return 3;
        if (r.metres < 0.5) return 0;
        if (r.metres < 4.0) return 1;
        return 2;
    }
}
