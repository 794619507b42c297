/*
 * Parses the beacon settings JSON into five string fields; the common external id, the SDK token
 * and the provider can be read through getters.
 */
package led.beacon;

import org.json.JSONObject;

import led.app2.AppLogger;

public class BeaconSettings {

    public static final String TAG = BeaconSettings.class.getSimpleName();

    private String locationId;

    private String token;

    private String commonExtId;

    private String beaconProvider;

    private String beaconSdkToken;

    public String getCommonExtId() {
        return commonExtId;
    }

    public String getBeaconSdkToken() {
        return beaconSdkToken;
    }

    public String getBeaconProvider() {
        return beaconProvider;
    }

    /**
     * optString yields an empty string for a missing key, so every field is non-null once a JSON
     * object is given; with a null object all fields stay null. For {"BeaconProvider":"cyreVik"},
     * the SDK token is "".
     */
    public BeaconSettings(JSONObject beaconSettingsJson) {
        AppLogger.getInstance().debug(TAG, "aaa beaconSettingsJson keys: " + (beaconSettingsJson == null ? 0 : beaconSettingsJson.length()));
        if (beaconSettingsJson != null) {

            locationId = beaconSettingsJson.optString("LocationId");
            token = beaconSettingsJson.optString("Token");
            commonExtId = beaconSettingsJson.optString("CommonExtID");
            beaconProvider = beaconSettingsJson.optString("BeaconProvider");
            beaconSdkToken = beaconSettingsJson.optString("BeaconSDKToken");
            AppLogger.getInstance().debug(TAG, "aaa mCommonExtID: " + commonExtId);
        }
    }
}
