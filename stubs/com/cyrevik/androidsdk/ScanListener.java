// Stand-in for the beacon SDK's ScanListener: hands every trigger of the config's enabled, not
// excluded entries to a result listener, builds the event JSON of a fired trigger, and delivers
// an entry's notification once per config refresh when a trigger marks an arrival.
package com.cyrevik.androidsdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.cyrevik.api.model.Campaign;
import com.cyrevik.api.model.config.ConfigEntry;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class ScanListener {

    public interface ScanResultListener {
        void onScanResult(ScanListener target, ConfigEntry entry, ConfigEntry.Trigger trigger, EventReporter reporter);
    }

    private final Set<String> notified = new HashSet<>();
    private SdkApplication application;

    public abstract void sendNotification(Campaign.Notification notification);

    public abstract void sendNotificationWithData(Campaign.Notification notification,
                                                  Campaign.Notification.Target.Payload[] payload);

    public abstract boolean isAppStarted();

    public void attach(SdkApplication application) {
        this.application = application;
    }

    /** Lets every entry deliver its notification again. */
    public synchronized void refresh() {
        notified.clear();
    }

    public void scan(ScanResultListener listener, RegionConfig config, EventReporter reporter) {
        if (listener == null || config == null || config.getRegions() == null) return;
        for (ConfigEntry entry : config.getRegions()) {
            if (entry == null || !config.isEnabled(entry.id) || config.isExcluded(entry.id)) continue;
            for (ConfigEntry.Trigger trigger : entry.triggers) {
                listener.onScanResult(this, entry, trigger, reporter);
            }
        }
    }

    /** A beacon trigger's event; foundBeacon tells arrival from departure. Null if it can't be built. */
    public JSONObject buildJson(Context context, ConfigEntry entry, boolean includeRegion, boolean foundBeacon) {
        try {
            JSONObject json = event("beacon_trigger", entry);
            json.put("found", foundBeacon);
            if (includeRegion) json.put("regionId", entry.id);
            if (foundBeacon) deliver(entry);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /** A geofence trigger's event with the trigger's data; with sensors it is an arrival. */
    public JSONObject buildPayload(Context context, ConfigEntry entry, Map<String, String> payload, boolean includeSensors) {
        try {
            JSONObject json = event("geofence_trigger", entry);
            json.put("regionId", entry.id);
            if (payload != null) json.put("data", new JSONObject(payload));
            if (includeSensors) {
                json.put("sensors", sensors(context));
                deliver(entry);
            }
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    private JSONObject event(String type, ConfigEntry entry) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("time", System.currentTimeMillis());
        if (entry.notification != null) json.put("campaignId", entry.notification.campaignId);
        json.put("appStarted", isAppStarted());
        json.put("sdkApplication", application != null);
        return json;
    }

    private static JSONObject sensors(Context context) throws JSONException {
        JSONObject sensors = new JSONObject();
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) sensors.put("battery", level * 100 / scale);
            sensors.put("charging", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
        }
        return sensors;
    }

    private void deliver(ConfigEntry entry) {
        Campaign.Notification notification = entry.notification;
        if (notification == null) return;
        synchronized (this) {
            if (!notified.add(String.valueOf(entry.id))) return;
        }
        if (notification.target != null && notification.target.payload.length > 0) {
            sendNotificationWithData(notification, notification.target.payload);
        } else {
            sendNotification(notification);
        }
    }
}
