/*
 * Keeps Play Services geofences in step with a region config and turns geofence transitions into
 * broadcasts and reported events. refreshRegions, after a fine-location permission check, and a
 * triggered "reload" fence both lead to reloadRegions. It takes the last known location and has
 * addGeofences replace every fence registered through one shared PendingIntent with the nearest
 * fences plus a "reload" fence. Transition intents carry the action "geofence_event" and target
 * BeaconService. handleGeofenceEvent broadcasts and reports them, while resolveListener stores the
 * parsed event in geofencingEvent for resultListener, so it must run before that listener's
 * onScanResult.
 */
package com.cyrevik.androidsdk;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrevik.api.model.config.ConfigEntry;
import com.cyrevik.api.model.config.GeofenceDef;
import com.cyrevik.androidsdk.activity.ActivityMonitor;
import com.cyrevik.androidsdk.activity.ActivityStore;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public abstract class BaseService extends Service {
    private ActivityMonitor activityMonitor;
    private GeofencingClient geofencingClient;
    private FusedLocationProviderClient locationClient;

    /**
     * Set by resolveListener and read by resultListener; it holds the last event parsed there, or
     * null.
     */
    private GeofencingEvent geofencingEvent;

    /**
     * For every triggering fence whose id satisfies the trigger's conditions for this transition,
     * builds a payload and hands it to both the static EventReporter.report, tagged with the fence
     * id, and the given reporter, flushing after each fence. Does nothing while geofencingEvent is
     * null.
     */
    ScanListener.ScanResultListener resultListener = new ScanListener.ScanResultListener() {
        @Override
        public void onScanResult(ScanListener target, ConfigEntry entry, ConfigEntry.Trigger trigger, EventReporter reporter) {
            if (geofencingEvent != null) {
                int transition = geofencingEvent.getGeofenceTransition();

                List<Geofence> fences = geofencingEvent.getTriggeringGeofences();
                if (fences != null) {
                    for (Geofence geofence : fences) {
                        if (matchesCondition(trigger.conditions, geofence.getRequestId(), transition)) {
                            // Sensor data is left out of the payload for exit transitions only;
                            // enter and dwell include it.
                            boolean includeSensors = Geofence.GEOFENCE_TRANSITION_EXIT != transition;
                            final JSONObject json = target.buildPayload(getApplicationContext(), entry, trigger.payload, includeSensors);
                            if (json != null) {
                                EventReporter.report(json, geofence.getRequestId());
                                reporter.report(json);
                                reporter.flush(getApplicationContext());
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Registers up to 39 fences that lie within 100 km of location, nearest edge first, and
     * returns the radius of a circle around location that stays clear of the fences left out. It
     * returns 0 when every entry was registered, which tells addGeofences to add no reload fence.
     */
    private int addNearestGeofences(GeofencingRequest.Builder geofencingRequestBuilder, final Location location, Map<String, GeofenceDef> geofences) {
        final Set<Map.Entry<String, GeofenceDef>> set = geofences.entrySet();

        List<Map.Entry<String, GeofenceDef>> geofenceEntries = new ArrayList<>(set);
        // One shared output buffer for Location.distanceBetween; each result is read before the
        // next call overwrites it.
        final float[] distance = new float[1];
        try {
            // Entries are ordered by the distance from location to each fence edge.
            // The catch below keeps whatever order the sort had reached.
            Collections.sort(geofenceEntries, new Comparator<Map.Entry<String, GeofenceDef>>() {
                @Override
                public int compare(Map.Entry<String, GeofenceDef> placeA, Map.Entry<String, GeofenceDef> placeB) {
                    GeofenceDef geofenceA = placeA.getValue();
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofenceA.latitude, geofenceA.longitude, distance);
                    // Distance to the fence edge: a 300 m fence centred 1000 m away scores 700,
                    // ahead of a 50 m fence 800 m away scoring 750; inside a fence the score is
                    // negative.
                    float a = distance[0] - geofenceA.radius;

                    GeofenceDef geofenceB = placeB.getValue();
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofenceB.latitude, geofenceB.longitude, distance);
                    float b = distance[0] - geofenceB.radius;

                    return Float.compare(a, b);
                }
            });
        } catch (Exception ignore) {
            // Catch 'comparison method violates its general contract!' error
        }

        int reloadRadius = 0;
        for (int i = 0; i < geofenceEntries.size() && i < 40; i++) {
            Map.Entry<String, GeofenceDef> entry = geofenceEntries.get(i);
            GeofenceDef geofence = entry.getValue();

            Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.latitude, geofence.longitude, distance);
            // Index 39 is never registered, so the 40th sorted entry, or the first one 100 km or
            // more away, ends the loop and sets the reload radius.
            if (i < 39 && distance[0] < 100000) {
                // Responsiveness is 5 minutes and each fence expires after 7 days (604,800,000 ms,
                // which fits in an int).
                Geofence.Builder geofencingBuilder = new Geofence.Builder()
                        .setRequestId(entry.getKey())
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                                Geofence.GEOFENCE_TRANSITION_DWELL |
                                Geofence.GEOFENCE_TRANSITION_EXIT)
                        .setNotificationResponsiveness(5 * 60 * 1000)
                        .setCircularRegion(geofence.latitude, geofence.longitude, geofence.radius)
                        .setExpirationDuration(7 * 24 * 60 * 60 * 1000);

                // The setTransitionTypes call in either branch replaces the one above, so fences
                // without loiter time get only enter and exit; loiterSeconds is converted to
                // milliseconds for the dwell delay.
                if (geofence.loiterSeconds > 0) {
                    geofencingBuilder.setLoiteringDelay(geofence.loiterSeconds * 1000);
                    geofencingBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT);
                } else {
                    geofencingBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
                }

                geofencingRequestBuilder.addGeofence(geofencingBuilder.build());
            } else {
                //Directly calculate reload radius since the distance is always increasing
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.latitude, geofence.longitude, distance);
                // Example: a 500 m fence 120.4 km away gives 120400 - 500 = 119900 m; when the
                // result is not positive, the plain centre distance is used instead.
                reloadRadius = Math.round(distance[0]) - geofence.radius;
                reloadRadius = reloadRadius > 0 ? reloadRadius : Math.round(distance[0]);
                break;
            }
        }
        return reloadRadius;
    }

    /**
     * Builds the new fence set, then replaces whatever is registered under the shared
     * PendingIntent. Tasks.await blocks the calling thread for each step, and any failure is
     * ignored so the remaining steps still run.
     */
    private void addGeofences(Location location, Map<String, GeofenceDef> geofences) {
        GeofencingRequest.Builder geofencingRequestBuilder = new GeofencingRequest.Builder();
        int reloadRadius = 0;
        if (location != null) {
            reloadRadius = addNearestGeofences(geofencingRequestBuilder, location, geofences);
        } else {
            // Without a location, only the 25 km reload fence around the fences' mean position is
            // registered.
            addAllRegions(geofencingRequestBuilder, geofences);
        }

        PendingIntent geofencePendingIntent = geofencePendingIntent();

        try {
            // Removal has to finish before the add, because both use the same PendingIntent and a
            // later removal would drop the new fences as well.
            Tasks.await(geofencingClient.removeGeofences(geofencePendingIntent));
        } catch (InterruptedException | ExecutionException ignore) {
        }
        try {
            GeofencingRequest request = geofencingRequestBuilder.build();
            Tasks.await(geofencingClient.addGeofences(request, geofencePendingIntent));
        } catch (Exception ignore) {
        }

        // The reload fence is centred on the location used for the nearest set, with exit as the
        // initial trigger, so it fires at once if the device is already outside it. Leaving it
        // means the device may be near fences that were not registered.
        if (reloadRadius != 0) {
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .setInitialTrigger(Geofence.GEOFENCE_TRANSITION_EXIT)
                    .addGeofence(new Geofence.Builder()
                            .setRequestId("reload")
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                            .setNotificationResponsiveness(5 * 60 * 1000)
                            .setCircularRegion(location.getLatitude(), location.getLongitude(), reloadRadius)
                            .setExpirationDuration(7 * 24 * 60 * 60 * 1000)
                            .build()
                    )
                    .build();
            try {
                Tasks.await(geofencingClient.addGeofences(request, geofencePendingIntent));
            } catch (InterruptedException | ExecutionException ignore) {
            }

            try {
                // If the device has already moved farther than the reload radius from the location
                // used, reloads again at once. reloadRegions is synchronized, and since the lock
                // is reentrant, this nested call from the same thread proceeds.
                Location currentLocation = Tasks.await(locationClient.getLastLocation());
                if (currentLocation != null && currentLocation.distanceTo(location) > reloadRadius) {
                    reloadRegions(geofences);
                }
            } catch (InterruptedException | ExecutionException ignore) {
            }
        }
    }

    /**
     * Registers a single 25 km "reload" fence centred on the plain average of all fence latitudes
     * and longitudes; entering or leaving it causes a reload. Example: fences at (10, 20) and (12,
     * 24) give a centre of (11, 22). The map reaching here is non-empty because reloadRegions
     * returns early on empty.
     */
    private void addAllRegions(GeofencingRequest.Builder geofencingRequestBuilder, Map<String, GeofenceDef> geofences) {
        float[] midLatLng = new float[]{0f, 0f};
        for (Map.Entry<String, GeofenceDef> entry : geofences.entrySet()) {
            midLatLng[0] = midLatLng[0] + entry.getValue().latitude;
            midLatLng[1] = midLatLng[1] + entry.getValue().longitude;
        }
        midLatLng[0] = midLatLng[0]  / geofences.size();
        midLatLng[1] = midLatLng[1]  / geofences.size();
        geofencingRequestBuilder.addGeofence(new Geofence.Builder()
                .setRequestId("reload")
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setNotificationResponsiveness(5 * 60 * 1000)
                .setCircularRegion(midLatLng[0], midLatLng[1], 25000)
                .setExpirationDuration(7 * 24 * 60 * 60 * 1000)
                .build()
        );
    }

    /**
     * Sends the same intent first through LocalBroadcastManager and then as a regular broadcast
     * limited to this app's package by setPackage.
     */
    private void broadcast(String action, Bundle bundle) {
        Intent intent = new Intent(action);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Returns at once for a null or empty map. Otherwise it uses the last known location, or null
     * when that cannot be obtained, which selects the single-fence fallback in addGeofences.
     */
    private synchronized void reloadRegions(Map<String, GeofenceDef> geofences) {
        if (geofences == null || geofences.size() == 0) {
            return;
        }

        Location location = null;
        try {
            location = Tasks.await(locationClient.getLastLocation());
        } catch (InterruptedException | ExecutionException ignore) {
        }
        addGeofences(location, geofences);
    }

    private boolean hasLocationPermission() {
        int permissionState = checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The monitor started here is snapshotted and saved in onDestroy.
        activityMonitor = new ActivityMonitor(this);
        activityMonitor.start();

        // Instantiate the geofence location client
        geofencingClient = LocationServices.getGeofencingClient(this);
        locationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    /**
     * True when some condition enables this transition (onEnter for enter, onExit for exit, a
     * positive dwellMillis for dwell) and lists id among its ids. Example: a condition with onExit
     * set and ids ["a"] matches ("a", EXIT) but not ("a", ENTER) or ("b", EXIT).
     */
    public static boolean matchesCondition(ConfigEntry.Trigger.Condition[] conditions, String id, int transition) {
        boolean matches = true;

        for (ConfigEntry.Trigger.Condition condition : conditions) {
            if ((transition == Geofence.GEOFENCE_TRANSITION_ENTER && condition.onEnter) ||
                    (transition == Geofence.GEOFENCE_TRANSITION_EXIT && condition.onExit) ||
                    (transition == Geofence.GEOFENCE_TRANSITION_DWELL && condition.dwellMillis > 0)) {
                if (Arrays.asList(condition.ids).contains(id)) {
                    return matches;
                }
            }
        }
        return false;
    }

    private PendingIntent geofencePendingIntent() {
        // Request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent on every call,
        // which lets removeGeofences clear fences added by an earlier call.
        final Intent intent = new Intent(this, BeaconService.class);
        intent.setAction("geofence_event");
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Null for a missing intent, any other action, or an event that reports an error.
     */
    private GeofencingEvent parseGeofenceEvent(final Intent intent) {
        if (intent != null && "geofence_event".equals(intent.getAction())) {
            final GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            if (!event.hasError()) {
                return event;
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        new ActivityStore(this).save(activityMonitor.getSnapshot());
        super.onDestroy();
    }

    /**
     * Blocking lookup of the advertising id. Returns null when limit-ad-tracking is on, no info
     * comes back, Play Services is unavailable or needs repair, or an I/O error occurs.
     */
    static String advertisingId(final Context context) {
        try {
            final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
            return adInfo == null || adInfo.isLimitAdTrackingEnabled() ? null : adInfo.getId();
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException ignore) {
        }
        return null;
    }

    /**
     * The listener is offered only when the intent parses as a valid geofence event; otherwise the
     * stored event becomes null.
     */
    protected ScanListener.ScanResultListener resolveListener(Intent intent) {
        geofencingEvent = parseGeofenceEvent(intent);
        return geofencingEvent != null ? resultListener : null;
    }

    /**
     * Dwell transitions are dropped. Each triggering fence except "reload" is reported to
     * eventReporter, if one is given, and broadcast with its config bundle. The reporter is
     * flushed once after the loop, and a triggered "reload" fence rebuilds the fence set last.
     */
    protected void handleGeofenceEvent(final Intent intent, RegionConfig regionConfig, EventReporter eventReporter) {
        final GeofencingEvent event = parseGeofenceEvent(intent);
        if (regionConfig == null || event == null) {
            return;
        }
        int transition = event.getGeofenceTransition();
        if(transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            return;
        }
        
        Map<String, GeofenceDef> geofences = regionConfig.getGeofences();
        if (geofences == null) {
            return;
        }

        // Any transition other than enter is named as an exit here.
        String eventName = Geofence.GEOFENCE_TRANSITION_ENTER == transition ? "GeofenceServiceRegionEnter" : "GeofenceServiceRegionExit";

        final List<Geofence> fences = event.getTriggeringGeofences();
        if (fences != null) {
            boolean reload = false;
            for (Geofence geofence : fences) {
                final String requestId = geofence.getRequestId();
                if (requestId.equals("reload")) {
                    reload = true;
                    continue;
                }
                if (eventReporter != null) {
                    eventReporter.reportRegion(requestId, event.getTriggeringLocation(), Geofence.GEOFENCE_TRANSITION_ENTER == transition);
                }
                broadcast(eventName, regionConfig.getGeofenceBundle(geofence.getRequestId()));
            }
            if (eventReporter != null) {
                eventReporter.flush(this);
            }

            if (reload) {
                reloadRegions(geofences);
            }
        }
    }

    /**
     * No-op without ACCESS_FINE_LOCATION; regionConfig is expected to be non-null.
     */
    public void refreshRegions(RegionConfig regionConfig) {
        if (!hasLocationPermission()) {
            return;
        }
        reloadRegions(regionConfig.getGeofences());
    }
}
