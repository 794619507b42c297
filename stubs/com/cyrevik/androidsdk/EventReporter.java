// Stand-in for the beacon SDK's EventReporter: queues the service's events as JSON and posts them
// with the user id, token and custom ids to <server>/v5/events/<token> (util.Http points the
// server at this machine). Events stay queued until a post succeeds.
package com.cyrevik.androidsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;

import com.cyrevik.androidsdk.parser.FrameParser;
import com.cyrevik.androidsdk.util.Http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EventReporter {
    private final Context context;
    private final List<JSONObject> events = new ArrayList<>();
    private String token;
    private String customId1;
    private String customId2;
    private int bluetoothState, nfcState, locationState;
    private boolean flushing;

    public EventReporter(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** A random id made on first use and kept in preferences. */
    public static synchronized String getUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("beaconservice_data", 0);
        String id = prefs.getString("userId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("userId", id).apply();
        }
        return id;
    }

    public synchronized void setConfig(String token, String customId1, String customId2) {
        this.token = token;
        this.customId1 = customId1;
        this.customId2 = customId2;
    }

    /** States: 0 not present, 1 off, 2 on. */
    public synchronized void setDeviceInfo(int bluetoothState, int nfcState, int locationState) {
        this.bluetoothState = bluetoothState;
        this.nfcState = nfcState;
        this.locationState = locationState;
    }

    /** Adds the beacon's identity and signal to an event; nothing for a null beacon. */
    public static void attachBeacon(JSONObject data, Beacon beacon) {
        if (data == null || beacon == null) return;
        try {
            data.put("beaconId", beacon.getRegionId());
            if (beacon.getUuid() != null) {
                data.put("uuid", beacon.getUuid());
                data.put("major", beacon.getMajor());
                data.put("minor", beacon.getMinor());
            }
            if (beacon.uid != null) {
                data.put("namespace", beacon.uid);
                data.put("instance", beacon.tag);
            }
            data.put("rssi", beacon.getRssi());
            data.put("proximity", beacon.getProximityName());
        } catch (JSONException ignored) {
        }
    }

    /** Marks a geofence event with the id of the fence that fired it. */
    public static void report(JSONObject json, String geofenceId) {
        try {
            json.put("geofenceId", geofenceId);
        } catch (JSONException ignored) {
        }
    }

    /** Queues an event, stamped with the time unless it has one. */
    public synchronized void report(JSONObject event) {
        try {
            if (!event.has("time")) event.put("time", System.currentTimeMillis());
        } catch (JSONException ignored) {
        }
        events.add(event);
    }

    private JSONObject event(String type) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
        } catch (JSONException ignored) {
        }
        return json;
    }

    private static void putLocation(JSONObject json, Location location) throws JSONException {
        if (location != null) {
            json.put("lat", location.getLatitude());
            json.put("lon", location.getLongitude());
            json.put("accuracy", location.getAccuracy());
        }
    }

    public void reportRegion(String geofenceId, Location location, boolean enter) {
        JSONObject json = event(enter ? "geofence_enter" : "geofence_exit");
        try {
            json.put("geofenceId", geofenceId);
            putLocation(json, location);
        } catch (JSONException ignored) {
        }
        report(json);
    }

    /** eventType: 1 enter, 2 exit, 0 still present. */
    public void reportRegionEvent(Beacon beacon, Location location, int eventType) {
        JSONObject json = event(eventType == 1 ? "region_enter" : eventType == 2 ? "region_exit" : "region_update");
        attachBeacon(json, beacon);
        try {
            putLocation(json, location);
        } catch (JSONException ignored) {
        }
        report(json);
    }

    public void reportLocation(Beacon beacon, Location location) {
        JSONObject json = event("sighting");
        attachBeacon(json, beacon);
        try {
            putLocation(json, location);
        } catch (JSONException ignored) {
        }
        report(json);
    }

    public void reportRegistration(Beacon beacon, FrameParser.Registration info) {
        JSONObject json = event("registration");
        attachBeacon(json, beacon);
        try {
            if (info.url != null) json.put("url", info.url);
            if (info.batteryMillivolts >= 0) json.put("battery", info.batteryMillivolts);
            if (!Float.isNaN(info.temperature)) json.put("temperature", info.temperature);
            if (info.advertisingCount >= 0) json.put("advertisingCount", info.advertisingCount);
            if (info.uptime >= 0) json.put("uptime", info.uptime);
        } catch (JSONException ignored) {
        }
        report(json);
    }

    public void trackConversion(String campaignId, String triggerTime) {
        JSONObject json = event("conversion");
        try {
            json.put("campaignId", campaignId);
            json.put("triggerTime", triggerTime);
        } catch (JSONException ignored) {
        }
        report(json);
    }

    /** Queues the device's state and sends the queue. */
    public void sendAnalytics(Context context) {
        JSONObject json = event("analytics");
        try {
            synchronized (this) {
                json.put("bluetooth", bluetoothState);
                json.put("nfc", nfcState);
                json.put("location", locationState);
            }
        } catch (JSONException ignored) {
        }
        report(json);
        flush(context);
    }

    /** Posts the queued events; off the main thread when called on it. Needs a token. */
    public void flush(final Context context) {
        final String url;
        final byte[] body;
        final int count;
        synchronized (this) {
            if (token == null || events.isEmpty() || flushing) return;
            JSONObject batch = new JSONObject();
            try {
                batch.put("user", getUserId(context));
                batch.put("customId1", customId1);
                batch.put("customId2", customId2);
                batch.put("events", new JSONArray(events));
            } catch (JSONException e) {
                return;
            }
            url = "https://api.proximity-sdk.example/v5/events/" + token;
            body = batch.toString().getBytes(java.nio.charset.Charset.forName("UTF-8"));
            count = events.size();
            flushing = true;
        }
        Runnable send = new Runnable() {
            @Override
            public void run() {
                boolean sent = Http.post(context, url, body, "application/json") != null;
                synchronized (EventReporter.this) {
                    if (sent) events.subList(0, count).clear();
                    flushing = false;
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(send, "EventReporter").start();
        } else {
            send.run();
        }
    }
}
