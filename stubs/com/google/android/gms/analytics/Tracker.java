// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker (analytics service): keeps the hits it is sent; a(boolean) and b(boolean) are its two reporting switches.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private boolean exceptionReporting;
    private boolean autoActivityTracking;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void a(boolean enabled) {
        exceptionReporting = enabled;
    }

    public void b(boolean enabled) {
        autoActivityTracking = enabled;
    }

    public synchronized void send(Map<String, String> params) {
        hits.add(new HashMap<String, String>(params));
    }
}
