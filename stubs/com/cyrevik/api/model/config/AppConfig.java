// Stand-in for the beacon SDK's app config. parse reads a zip archive (its first .json entry), a
// gzip stream or plain JSON whose keys are the field names below, e.g.
// {"beaconIds":["F0018B9B-..."],"enabledIds":["r1"],
//  "beaconDefs":{"b1":{"keys":{"F0018B9B-...":{"codes":[65538]}},"extras":{"shelf":"3"}}},
//  "geofences":{"g1":{"latitude":52.5,"longitude":13.4,"radius":200,"loiterSeconds":0}},
//  "entries":[{"id":"r1","triggers":[{"beaconIds":[{"beaconIds":["b1"],"proximity":5}],
//    "conditions":[{"ids":["g1"],"onEnter":true}],"includeRegion":true,"payload":{"k":"v"}}],
//    "notification":{"campaignId":"c1","target":{"payload":[{"data":{"k":"v"}}]}}}]}
package com.cyrevik.api.model.config;

import com.cyrevik.api.model.Campaign;
import com.google.a.a.d;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AppConfig {
    /** iBeacon uuids to watch. */
    public String[] beaconIds = new String[0];
    /** Eddystone namespaces to watch. */
    public String[] namespaceIds = new String[0];
    public String[] enabledIds = new String[0];
    public String[] excludedIds = new String[0];
    public Map<String, BeaconDef> beaconDefs;
    public Map<String, GeofenceDef> geofences;
    public ConfigEntry[] entries;

    /** Null for null bytes or an archive without entries; d when the bytes aren't a config. */
    public static AppConfig parse(byte[] zip) throws d {
        if (zip == null) return null;
        byte[] json;
        try {
            json = unpack(zip);
        } catch (IOException e) {
            throw new d("unreadable config archive: " + e.getMessage());
        }
        if (json == null) return null;
        try {
            return parse(new JSONObject(new String(json, "UTF-8")));
        } catch (JSONException | IOException e) {
            throw new d("invalid config: " + e.getMessage());
        }
    }

    private static byte[] unpack(byte[] bytes) throws IOException {
        if (bytes.length > 3 && bytes[0] == 'P' && bytes[1] == 'K' && bytes[2] == 3 && bytes[3] == 4) {
            ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes));
            byte[] first = null;
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                byte[] content = readAll(in);
                if (entry.getName().endsWith(".json")) return content;
                if (first == null) first = content;
            }
            return first;
        }
        if (bytes.length > 1 && bytes[0] == (byte) 0x1f && bytes[1] == (byte) 0x8b) {
            return readAll(new GZIPInputStream(new ByteArrayInputStream(bytes)));
        }
        return bytes;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static AppConfig parse(JSONObject o) throws JSONException {
        AppConfig config = new AppConfig();
        config.beaconIds = strings(o.optJSONArray("beaconIds"));
        config.namespaceIds = strings(o.optJSONArray("namespaceIds"));
        config.enabledIds = strings(o.optJSONArray("enabledIds"));
        config.excludedIds = strings(o.optJSONArray("excludedIds"));

        JSONObject defs = o.optJSONObject("beaconDefs");
        if (defs != null) {
            config.beaconDefs = new LinkedHashMap<>();
            for (Iterator<String> it = defs.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject item = defs.getJSONObject(id);
                BeaconDef def = new BeaconDef();
                JSONObject keys = item.optJSONObject("keys");
                if (keys != null) {
                    def.keys = new LinkedHashMap<>();
                    for (Iterator<String> k = keys.keys(); k.hasNext(); ) {
                        String uuid = k.next();
                        JSONArray codes = keys.getJSONObject(uuid).optJSONArray("codes");
                        BeaconDef.Key key = new BeaconDef.Key();
                        key.codes = new int[codes == null ? 0 : codes.length()];
                        for (int i = 0; i < key.codes.length; i++) key.codes[i] = codes.getInt(i);
                        // Beacons report their uuid in upper case.
                        def.keys.put(uuid.toUpperCase(), key);
                    }
                }
                JSONObject rules = item.optJSONObject("rules");
                if (rules != null) {
                    def.rules = new LinkedHashMap<>();
                    for (Iterator<String> r = rules.keys(); r.hasNext(); ) {
                        String uid = r.next();
                        BeaconDef.Rule rule = new BeaconDef.Rule();
                        rule.ids = strings(rules.getJSONObject(uid).optJSONArray("ids"));
                        def.rules.put(uid, rule);
                    }
                }
                def.extras = stringMap(item.optJSONObject("extras"));
                config.beaconDefs.put(id, def);
            }
        }

        JSONObject fences = o.optJSONObject("geofences");
        if (fences != null) {
            config.geofences = new LinkedHashMap<>();
            for (Iterator<String> it = fences.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject g = fences.getJSONObject(id);
                GeofenceDef def = new GeofenceDef();
                def.latitude = (float) g.getDouble("latitude");
                def.longitude = (float) g.getDouble("longitude");
                def.radius = g.getInt("radius");
                def.loiterSeconds = g.optInt("loiterSeconds");
                def.extras = stringMap(g.optJSONObject("extras"));
                config.geofences.put(id, def);
            }
        }

        JSONArray entries = o.optJSONArray("entries");
        if (entries != null) {
            config.entries = new ConfigEntry[entries.length()];
            for (int i = 0; i < entries.length(); i++) {
                config.entries[i] = entry(entries.getJSONObject(i));
            }
        }
        return config;
    }

    private static ConfigEntry entry(JSONObject o) throws JSONException {
        ConfigEntry entry = new ConfigEntry();
        entry.id = o.optString("id", null);
        JSONArray triggers = o.optJSONArray("triggers");
        entry.triggers = new ConfigEntry.Trigger[triggers == null ? 0 : triggers.length()];
        for (int i = 0; i < entry.triggers.length; i++) {
            JSONObject t = triggers.getJSONObject(i);
            ConfigEntry.Trigger trigger = new ConfigEntry.Trigger();
            JSONArray conditions = t.optJSONArray("conditions");
            trigger.conditions = new ConfigEntry.Trigger.Condition[conditions == null ? 0 : conditions.length()];
            for (int j = 0; j < trigger.conditions.length; j++) {
                JSONObject c = conditions.getJSONObject(j);
                ConfigEntry.Trigger.Condition condition = new ConfigEntry.Trigger.Condition();
                condition.ids = strings(c.optJSONArray("ids"));
                condition.onEnter = c.optBoolean("onEnter");
                condition.onExit = c.optBoolean("onExit");
                condition.dwellMillis = c.optLong("dwellMillis");
                trigger.conditions[j] = condition;
            }
            JSONArray rules = t.optJSONArray("beaconIds");
            trigger.beaconIds = new ConfigEntry.Trigger.BeaconRule[rules == null ? 0 : rules.length()];
            for (int j = 0; j < trigger.beaconIds.length; j++) {
                JSONObject r = rules.getJSONObject(j);
                ConfigEntry.Trigger.BeaconRule rule = new ConfigEntry.Trigger.BeaconRule();
                rule.beaconIds = strings(r.optJSONArray("beaconIds"));
                rule.proximity = r.optInt("proximity");
                trigger.beaconIds[j] = rule;
            }
            trigger.includeRegion = t.optBoolean("includeRegion");
            trigger.payload = stringMap(t.optJSONObject("payload"));
            entry.triggers[i] = trigger;
        }
        JSONObject n = o.optJSONObject("notification");
        if (n != null) {
            Campaign.Notification notification = new Campaign.Notification();
            notification.campaignId = n.optString("campaignId", null);
            JSONObject target = n.optJSONObject("target");
            if (target != null) {
                notification.target = new Campaign.Notification.Target();
                JSONArray payload = target.optJSONArray("payload");
                notification.target.payload = new Campaign.Notification.Target.Payload[payload == null ? 0 : payload.length()];
                for (int j = 0; j < notification.target.payload.length; j++) {
                    Campaign.Notification.Target.Payload p = new Campaign.Notification.Target.Payload();
                    p.data = stringMap(payload.getJSONObject(j).optJSONObject("data"));
                    notification.target.payload[j] = p;
                }
            }
            entry.notification = notification;
        }
        return entry;
    }

    private static String[] strings(JSONArray array) throws JSONException {
        if (array == null) return new String[0];
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) result[i] = array.getString(i);
        return result;
    }

    private static Map<String, String> stringMap(JSONObject o) throws JSONException {
        Map<String, String> map = new HashMap<>();
        if (o == null) return map;
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, o.getString(key));
        }
        return map;
    }
}
