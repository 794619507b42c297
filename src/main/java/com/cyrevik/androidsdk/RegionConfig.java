/*
 * Wraps a parsed AppConfig and indexes its beacon definitions so a beacon's uuid, major and minor
 * lead to its definition. The constructor builds one FrequencyBucket per uuid, mapping each
 * configured code to a position in beaconDefList. find, getBundle and resolveBeaconId read that
 * index, while the other methods read the config directly.
 */
package com.cyrevik.androidsdk;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.cyrevik.api.model.config.AppConfig;
import com.cyrevik.api.model.config.BeaconDef;
import com.cyrevik.api.model.config.ConfigEntry;
import com.cyrevik.api.model.config.GeofenceDef;
import com.cyrevik.androidsdk.collection.FrequencyBucket;

import java.util.ArrayList;
import java.util.Map;

public class RegionConfig {

    private SimpleArrayMap<String, FrequencyBucket> buckets = new SimpleArrayMap<>();
    private ArrayList<BeaconDef> beaconDefList = new ArrayList<>();
    private final AppConfig config;

    public RegionConfig(AppConfig config) {
        this.config = config;
        index(config);
    }

    /**
     * Returns null when AppConfig.parse throws com.google.a.a.d or yields null.
     */
    public static RegionConfig parse(byte[] zip) {
        AppConfig config;
        try {
            config = AppConfig.parse(zip);
        } catch (com.google.a.a.d e) {
            return null;
        }
        if(config == null) return null;

        return new RegionConfig(config);
    }

    /**
     * Skips definitions without keys. Every indexed definition gets non-null extras carrying its
     * map key as "BeaconID", which getBundle and resolveBeaconId rely on. A definition's position
     * in beaconDefList is stored against each of its codes under each uuid.
     */
    private void index(AppConfig appConfig) {

        if(appConfig.beaconDefs == null)
            return;

        for(Map.Entry<String, BeaconDef> beaconDef  : appConfig.beaconDefs.entrySet()) {
            BeaconDef value = beaconDef.getValue();

            if(value==null || value.keys == null)
                continue;

            if(value.extras == null) {
                value.extras = new ArrayMap<>();
            }

            value.extras.put("BeaconID", beaconDef.getKey());

            final int index = beaconDefList.size();
            beaconDefList.add(value);

            for(Map.Entry<String, BeaconDef.Key> entry : value.keys.entrySet()) {
                String uuid = entry.getKey();
                final int[] codes = entry.getValue().codes;
                // Buckets are shared across definitions, so one uuid can map codes to several
                // definitions.
                FrequencyBucket frequencyBucket = buckets.get(uuid);
                if(frequencyBucket == null) {
                    frequencyBucket = new FrequencyBucket( 1, 0.75f);
                }
                for(final int fullCode: codes) {
                    frequencyBucket.add(fullCode, index);
                }

                buckets.put(uuid, frequencyBucket);
            }
        }
    }

    /**
     * Null when the beacon has no indexed definition; otherwise a copy of its extras, including
     * "BeaconID".
     */
    public Bundle getBundle(Beacon beacon) {
        final BeaconDef beaconDef = find(beacon.getUuid(), beacon.major, beacon.minor);
        if (beaconDef == null) {
            return null;
        }
        final Bundle bundle = new Bundle();
        for(Map.Entry<String, String> entry : beaconDef.extras.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    public BeaconDef find(String uuid, int major, int minor) {
        if (buckets == null) return null;

        if(buckets.containsKey(uuid)) {
            final FrequencyBucket bucket = buckets.get(uuid);
            // Combines major and minor the way stored codes are matched: major 1, minor 2 gives
            // 65538. A lookup result of -1 means no definition.
            final int combinedCode = (major << 16) + minor;
            int index = bucket.lookup(combinedCode);
            // We found it
            if(index != -1) {
                return beaconDefList.get(index);
            }
        }
        return null;
    }

    /**
     * Linear search; false when no config is held.
     */
    public boolean isEnabled(String id) {
        if (config != null) {
            for(String enabledid : config.enabledIds) {
                if(enabledid.equals(id)) return true;
            }
        }
        return false;
    }

    public ConfigEntry[] getRegions() {
        return config.entries;
    }

    /**
     * Expects regionId to be a key of the config's geofences. Extras are copied first, so the id,
     * position and radius written afterwards replace any extras with the same keys.
     */
    public Bundle getGeofenceBundle(String regionId) {
        final GeofenceDef def = config.geofences.get(regionId);

        Bundle bundle = new Bundle();
        if (def.extras != null) {
            for (Map.Entry<String, String> kv : def.extras.entrySet()) {
                bundle.putString(kv.getKey(), kv.getValue());
            }
        }
        bundle.putString("GeofenceID", regionId);
        bundle.putFloat("latitude", def.latitude);
        bundle.putFloat("longitude", def.longitude);
        bundle.putInt("radius", def.radius);

        return bundle;
    }

    public Map<String, GeofenceDef> getGeofences() {
        return config.geofences;
    }

    /**
     * With a uid, the first definition in map order whose rule for that uid lists the beacon's tag
     * supplies the region id; without one, the uuid, major and minor index does. When nothing
     * matches, the region id is left as it was.
     */
    public void resolveBeaconId(final Beacon beacon) {
        if (config.beaconDefs == null) return;

        if (!TextUtils.isEmpty(beacon.uid)) {
            for (Map.Entry<String, BeaconDef> entry : config.beaconDefs.entrySet()) {
                Map<String, BeaconDef.Rule> rules = entry.getValue().rules;
                if (rules == null) continue;
                BeaconDef.Rule rule = rules.get(beacon.uid);
                if (rule == null) continue;

                String[] ids = rule.ids;
                for (String id : ids) {
                    if (id.equals(beacon.tag)) {
                        beacon.setRegionId(entry.getKey());
                        return;
                    }
                }
            }
        } else {
            BeaconDef def = find(beacon.getUuid(), beacon.major, beacon.minor);
            if(def != null)
                beacon.setRegionId(def.extras.get("BeaconID"));
        }
    }

    /**
     * True when the config watches this iBeacon uuid (case ignored).
     */
    public boolean matchesUuid(String uuid) {
        if (uuid == null || config.beaconIds == null) return false;
        for (String id : config.beaconIds) {
            if (uuid.equalsIgnoreCase(id)) return true;
        }
        return false;
    }

    /**
     * True when the config watches this Eddystone namespace.
     */
    public boolean matchesNamespace(String namespaceId) {
        if (TextUtils.isEmpty(namespaceId) || config.namespaceIds == null) return false;
        for (String id : config.namespaceIds) {
            if (namespaceId.equalsIgnoreCase(id)) return true;
        }
        return false;
    }

    /**
     * Ids of the config's entries, or null when it has none.
     */
    public String[] getRegionIds() {
        if (config.entries == null) return null;
        String[] ids = new String[config.entries.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = config.entries[i].id;
        }
        return ids;
    }

    /**
     * False for an empty id or a missing config; otherwise a linear search of the excluded ids.
     */
    public boolean isExcluded(String regionId) {
        if(TextUtils.isEmpty(regionId) || config == null) return false;
        for (String id : config.excludedIds) {
            if (id.equals(regionId)) return true;
        }
        return false;
    }
}
