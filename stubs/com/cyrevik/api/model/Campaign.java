// Stand-in for the beacon SDK's campaign model: the notification a config entry delivers, and the
// builder of a config that only names the beacon uuids to watch.
package com.cyrevik.api.model;

import com.cyrevik.api.model.config.AppConfig;

import java.util.Map;

public class Campaign {

    /** A config built in code; set beaconIds to the uuids to watch. */
    public static class Builder extends AppConfig {
    }

    public static class Notification {
        public String campaignId;
        public Target target;

        public static class Target {
            public Payload[] payload = new Payload[0];

            public static class Payload {
                public Map<String, String> data;
            }
        }
    }
}
