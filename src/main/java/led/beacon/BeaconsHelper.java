/*
 * Loads beacon settings from a cached JSON file, starts the cyreVik beacon SDK when those settings
 * allow it, and logs the region intents the SDK sends back. startBeacons reads the file through
 * loadBeaconSettings, checks the provider and SDK token, then calls startBeaconService.
 * startBeaconService stores the common external id in the shared singleton before starting the
 * service with it. handleBeaconIntent is static and does not use that state.
 */
package led.beacon;

import android.content.Context;
import android.content.Intent;

import com.cyrevik.androidsdk.BeaconService;
import com.cyrevik.androidsdk.ServiceConfig;

import java.io.File;
import java.io.IOException;

import led.app2.AppLogger;
import led.core.AppPaths;
import led.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for beacons:
 * The class will implement all the functionality needed for the beacons.
 * It is intended to be used by the beacons mechanism for Android.
 */
public class BeaconsHelper {

    private static BeaconsHelper instance = null;

    private String commonExtId;

    private BeaconsHelper() {
    }

    /**
     * The single instance is created on the first call and returned on every later call.
     */
    public static BeaconsHelper getInstance() {
        if (instance == null) {
            instance = new BeaconsHelper();
        }
        return instance;
    }

    public static BeaconSettings loadBeaconSettings() {

        BeaconSettings settings = null;

        String filePath = AppPaths.getInstance().buildPath("APP_CACHE/beaconSettings.json", false);

        File file = new File(filePath);

        // A missing file, null or empty file content, or a read or JSON parse failure all yield
        // null; only the read and parse failures are logged as errors.
        if (!file.exists()) {

            AppLogger.getInstance().debug(BeaconsHelper.class.getSimpleName(), "beaconSettings file does not exist");

        } else {

            try {

                String beaconSettingsStr = StringUtil.readFileUtf8(filePath);
                AppLogger.getInstance().debug(BeaconsHelper.class.getSimpleName(), "aaa1 beaconSettingsStr length " + (beaconSettingsStr == null ? 0 : beaconSettingsStr.length()));
                if (beaconSettingsStr == null || beaconSettingsStr.isEmpty()) {
                    return null;
                }
                JSONObject obj = new JSONObject(beaconSettingsStr);

                settings = new BeaconSettings(obj);

                AppLogger.getInstance().debug(BeaconsHelper.class.getSimpleName(), "beaconSettings " + settings);

            } catch (JSONException jsonException) {

                AppLogger.getInstance().errorWithCause(BeaconsHelper.class.getSimpleName()
                        , "failed to load beacons settings"
                        , jsonException);

            } catch (IOException ioException) {

                AppLogger.getInstance().errorWithCause(BeaconsHelper.class.getSimpleName(),
                        "failed to load beacons settings",
                        ioException);
            }
        }

        return settings;
    }

    public void startBeacons(Context context) {

        BeaconSettings beaconSettings = loadBeaconSettings();

        // Beacons start only when settings were loaded, the SDK token is non-empty and the
        // provider is exactly "cyreVik". Settings built from JSON never hold null strings, so
        // these calls have non-null values.
        if (beaconSettings != null && !beaconSettings.getBeaconSdkToken().isEmpty() &&
                beaconSettings.getBeaconProvider().equals("cyreVik")) {
            startBeaconService(context, beaconSettings, beaconSettings.getBeaconSdkToken());
        }
    }

    public void startBeaconService(Context context, BeaconSettings beaconSettings, String tokenCyreVik) {
        if (beaconSettings != null) {
            try {

                // The id is kept in the instance field, so a later call with null settings reuses
                // the id stored by an earlier call.
                commonExtId = beaconSettings.getCommonExtId();
                AppLogger.getInstance().debug(BeaconsHelper.class.getSimpleName(), "aaa getCommonExtID " + commonExtId);

            } catch (Exception e) {

                AppLogger.getInstance().errorWithCause(BeaconsHelper.class.getSimpleName(),
                        "failed to setup beacons",
                        e);
            }
        }

        AppLogger.getInstance().debug(BeaconsHelper.class.getSimpleName(), "aaa tokenCyreVik length "
                + (tokenCyreVik == null ? 0 : tokenCyreVik.length()));
        // The service starts only when both the SDK token and the stored common id are non-empty;
        // otherwise the call does nothing further.
        if (tokenCyreVik != null && !tokenCyreVik.isEmpty()
                && commonExtId != null && !commonExtId.isEmpty()) {

            // The common id reaches the SDK as custom id 1 of the service configuration.
            ServiceConfig config = new ServiceConfig();

            // Hand over the Customer Account-ID in the Common Ecosystem as CustomID 1
            config.setCustomID1(commonExtId);

            // start the beacon service with the SDK token
            BeaconService.startFromApp(context, tokenCyreVik, config);
        }
    }

    /**
     * Handle Beacons system Intent.
     *
     * @param context Context of receiver
     * @param intent  Received intent
     */
    public static void handleBeaconIntent(Context context, Intent intent) {
        // The event is built from the intent extras, with missing numeric extras read as 0, but
        // the object is not kept.
        new BeaconEvent(
                intent.getStringExtra("proximity"),
                intent.getStringExtra("BeaconID"),
                intent.getIntExtra("minor", 0),
                intent.getIntExtra("major", 0),
                intent.getStringExtra("uuid"),
                intent.getIntExtra("rssi", 0)
        );

        // The three region actions only log the intent extras; any other action is ignored.
        switch (intent.getAction()) {
            case "BeaconServiceRegionUpdate":
                AppLogger.getInstance().debug(BeaconsHelper.class.getSimpleName(),
                        "aaa REGION UPDATE " + intent.getExtras().toString());
                break;
            case "BeaconServiceRegionEnter":
                AppLogger.getInstance().debug(BeaconsHelper.class.getSimpleName(),
                        "aaa REGION ENTER " + intent.getExtras().toString());
                break;
            case "BeaconServiceRegionExit":
                AppLogger.getInstance().debug(BeaconsHelper.class.getSimpleName(),
                        "aaa REGION EXIT " + intent.getExtras().toString());
                break;
            default:
                break;
        }
    }
}
