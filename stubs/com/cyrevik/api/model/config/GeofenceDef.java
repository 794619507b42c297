// Stand-in for the beacon SDK's geofence definition: a circle (degrees, metres), the dwell time
// and the extras broadcast with its events.
package com.cyrevik.api.model.config;

import java.util.Map;

public class GeofenceDef {
    public float latitude;
    public float longitude;
    public int radius;
    public int loiterSeconds;
    public Map<String, String> extras;
}
