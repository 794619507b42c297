// Stand-in for the beacon SDK's beacon definition: the iBeacon codes ((major << 16) + minor) per
// uuid, the Eddystone instance ids per namespace, and the extras broadcast with its events.
package com.cyrevik.api.model.config;

import java.util.Map;

public class BeaconDef {
    public Map<String, Key> keys;
    public Map<String, Rule> rules;
    public Map<String, String> extras;

    public static class Key {
        public int[] codes = new int[0];
    }

    public static class Rule {
        public String[] ids = new String[0];
    }
}
