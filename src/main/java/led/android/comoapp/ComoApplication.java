package led.android.comoapp;

import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

import led.android.AppInfo;
import led.android.LedApplication;
import led.android.clubsaul.R;
import led.app2.AppLogger;

/**
 * Specify the application class that will keep non-activity components alive for the duration of the process.
 *
 * This class should include some initialization methods
 */
public class ComoApplication extends LedApplication {
    private static final String TAG = ComoApplication.class.getSimpleName();

    @Override
    public void onCreate() {

        //set app_name value
        AppInfo.setAppName(getString(R.string.display_name));

        // the notification icon depends on the platform version
        int version;
        // Lollipop and later use the dedicated notification icon, and older versions use the
        // launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            version = R.drawable.default_notification_icon;
        } else {
            version = R.drawable.ic_launcher;
        }

        // The value stored as the version code is a drawable resource id, and it later becomes the
        // small icon of push notifications.
        AppInfo.setVersionCode(version);

        // AppsFlyer is set up before super.onCreate runs the base application's setup.
        initRootPath();

        super.onCreate();
    }

    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(base);
        // MultiDex is installed right after super.attachBaseContext, so secondary dex classes can
        // load before onCreate.
        MultiDex.install(this);
    }

    public void initRootPath() {

        final String appsFlyerKey = getString(R.string.appsflyer_client_key);

        // Tracking is skipped when the key is empty or still holds the placeholder
        // "AppsFlyerClientKey".
        if (TextUtils.isEmpty(appsFlyerKey) || "AppsFlyerClientKey".equals(appsFlyerKey)) {

            return;
        }

        // The callbacks only log, and the conversion and attribution data are not used.
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {

            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {

                AppLogger.getInstance().debug(TAG, "AppsFlyer onInstallConversionDataLoaded");
            }

            @Override
            public void onInstallConversionFailure(String s) {

                AppLogger.getInstance().debug(TAG, "AppsFlyer onInstallConversionFailure");
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {

                AppLogger.getInstance().debug(TAG, "AppsFlyer onAppOpenAttribution");
            }

            @Override
            public void onAttributionFailure(String s) {

                AppLogger.getInstance().debug(TAG, "AppsFlyer onAttributionFailure");
            }
        };

        AppsFlyerLib.getInstance().init(appsFlyerKey, conversionDataListener, getApplicationContext());
        // Automatically listen to lifecycle events by tracking activities automatically instead of
        // calling 'onResume' in the main activity.
        AppsFlyerLib.getInstance().startTracking(this);
    }
}
