// Stand-in for the beacon SDK's ServiceConfig: the custom ids handed to the beacon service.
package com.cyrevik.androidsdk;

public class ServiceConfig {
    private String customId1;
    private String customId2;

    public void setCustomID1(String customId1) {
        this.customId1 = customId1;
    }

    public String getCustomId1() {
        return customId1;
    }

    public String getCustomId2() {
        return customId2;
    }
}
