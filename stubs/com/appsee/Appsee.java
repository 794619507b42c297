// Stand-in for the Appsee SDK's com.appsee.Appsee (session recording service): keeps the session state, listeners and added events in memory.
package com.appsee;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Appsee {
    private static final List<AppseeListener> listeners = new ArrayList<AppseeListener>();
    private static boolean sessionActive;
    /** The events added, each as {name, properties}. */
    static final List<Object[]> events = new ArrayList<Object[]>();

    /** Starts a session; listeners added while it runs are told it has started. */
    public static synchronized void start(String apiKey) {
        if (!sessionActive) {
            sessionActive = true;
            for (AppseeListener listener : new ArrayList<AppseeListener>(listeners)) {
                listener.onAppseeSessionStarting(new AppseeSessionStartingInfo());
                listener.onAppseeSessionStarted(new AppseeSessionStartedInfo());
            }
        }
    }

    public static synchronized void addAppseeListener(AppseeListener listener) {
        listeners.add(listener);
        if (sessionActive) {
            listener.onAppseeSessionStarting(new AppseeSessionStartingInfo());
            listener.onAppseeSessionStarted(new AppseeSessionStartedInfo());
        }
    }

    public static synchronized void addEvent(String eventName, Map<String, Object> properties) {
        events.add(new Object[]{eventName, properties});
    }
}
