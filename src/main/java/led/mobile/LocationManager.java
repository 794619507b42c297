/*
 * Tracks device location for the runtime and reports each fix to the OnPosition action as a
 * Position map holding Lat, Long and horizontalAccuracy. The factory attaches defaults, builds and
 * initializes an Instance, and registers it with GuiGlobals. The first computeTrigger2 call runs
 * initLocationClient. Based on a check against ConnectionResult.SUCCESS, it either builds
 * apiClient with Callbacks as listener, or creates locationListener, which Android's
 * LocationManager feeds through systemListener. turnOn and turnOnWebView check the fine-location
 * permission. Without it they request it and keep the trigger in pendingTrigger. With it they fire
 * OnLocationPermission and call computeTrigger2, which replays any pending trigger first.
 */
package led.mobile;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.d;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.j;
import com.google.android.gms.location.k;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import led.android.GuiGlobals;
import led.android.LedApplication;
import led.android.MainActivity;
import led.app2.AppLogger;
import led.app2.LogSink;
import led.beacon.BeaconSettings;
import led.beacon.BeaconsHelper;
import led.core.Context2;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedReporter;
import led.core.LedRuntime;
import led.core.ScopedElement;
import led.settings.AppPreferences;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class LocationManager extends InstanceFactory {

    public static String TAG = LocationManager.class.getSimpleName();

    /**
     * Parsed once per factory. It holds the default attributes and an OnPositionFail element of
     * type actions.NOP. If parsing fails, the exception is reported and this stays null.
     */
    private LedData defaults;

    public LocationManager() {
        try {
            defaults = LedData.LedDataParser.parseXml("<Defaults PositionDesiredAccuracy=\"AccuracyBest\" PositionDistanceFilter=\"0.0\"><OnPositionFail t=\"actions.NOP\"/></Defaults>");

        } catch (LedXmlException e) {
            LedReporter.getReporter().reportException(e);

        }

    }

    @Override
    public led.core.Instance instantiate(LedData data, led.core.Instance parent) {
        LedData mData = data.appendChild(defaults);
        ScopedElement instance = new Instance(this, mData, parent);
        ((Instance) instance).initialize();

        // Registration happens after initialize, so the Instance handed to GuiGlobals is already
        // set up.
        GuiGlobals.setLocationManager((Instance)instance);
        return ((Instance)instance);
    }

    public static class Instance extends ScopedElement {

        /**
         * The three action fields are looked up lazily by key. getMatchFor and getChildren expose
         * the same three keys.
         */
        private LedDataSource positionAction;

        private LedDataSource permissionAction;

        private LedDataSource positionFailAction;

        /**
         * Set once initLocationClient has run, so computeTrigger2 chooses between the two update
         * paths only once per Instance.
         */
        boolean started = false;

        /**
         * True only on the path that built apiClient. computeTrigger2 and turnOff branch on it.
         */
        boolean usingApiClient = false;

        /**
         * Serves as listener for apiClient on both interfaces attached in initLocationClient. It
         * also receives fixes through a(Location).
         */
        class Callbacks implements d.b, com.google.android.gms.common.api.d.c, j {


            public Callbacks() {
                // This balanced-power request is replaced in a(Bundle) before anything is passed
                // to k.b.a.
                locationRequest = new LocationRequest();
                locationRequest.a(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                locationRequest.a(0L);
            }

            @Override
            public void a(ConnectionResult result) {
                // The ConnectionResult code is turned into text, then passed to reportError, which
                // runs the fail action and logs the message.
                reportError("" + result.c());
            }

            @Override
            public void a(Bundle bundle) {
                // The request is rebuilt with PRIORITY_HIGH_ACCURACY, so the request passed to
                // k.b.a is this one, not the constructor's.
                locationRequest = LocationRequest.a();
                locationRequest.a(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.a(1000L);
                k.b.a(apiClient, locationRequest, this);

            }

            @Override
            public void a(int cause) {
                // ignore
            }

            @Override
            public void a(Location location) {
                LogSink logger = AppLogger.getInstance();
                if (logger.isEnabled())
                    logger.info("LocationManager:", (location.toString()));
                // Builds the same map as the fallback listener. Example: latitude 52.1, longitude
                // 4.3 and float accuracy 12.5 become Lat 52.1, Long 4.3 and horizontalAccuracy
                // 12.5 as a double.
                Map<String, LedData> map = new HashMap<String, LedData>();

                map.put("Lat", LedData.fromObject(location.getLatitude(), "Lat"));
                map.put("Long", LedData.fromObject(location.getLongitude(), "Long"));
                map.put("horizontalAccuracy", LedData.fromObject((double) location.getAccuracy(), "horizontalAccuracy"));
                // The map is scheduled under the name Position. The loop then calls runPending
                // until it returns false, so the action and any work it schedules run before this
                // callback returns.
                getRuntime().schedule(getPositionAction(),
                        LedData.fromObject(map, "Position"));

                while (getRuntime().runPending());

            }

        }

        /**
         * Set only on the apiClient path. turnOff passes it to k.b.a to unregister.
         */
        Callbacks listener;


        /**
         * Stays null until initLocationClient takes the apiClient path.
         */
        com.google.android.gms.common.api.d apiClient;

        LocationRequest locationRequest;

        /**
         * Set only on the fallback path. systemListener forwards each Android fix to it.
         */
        j locationListener;

        /**
         * Set by requestLocationUpdates. While it is null, turnOff on the fallback path does
         * nothing.
         */
        android.location.LocationManager systemManager = null;


        public Instance(InstanceFactory factory, LedData source, led.core.Instance parent) {
            super(factory, source, parent);

        }

        /**
         * The lookup repeats while getInstance returns null and is cached once it returns an
         * object.
         */
        public LedDataSource getPositionAction() {
            if (positionAction == null)
                positionAction = (LedDataSource) getInstance("OnPosition");
            return positionAction;
        }

        public LedDataSource getPermissionAction() {
            if (permissionAction == null)
                permissionAction = (LedDataSource) getInstance("OnLocationPermission");
            return permissionAction;
        }

        public LedDataSource getPositionFailAction() {
            if (positionFailAction == null)
                positionFailAction = (LedDataSource) getInstance("OnPositionFail");
            return positionFailAction;
        }

        /**
         * Evaluates the OnPositionFail action. reportError is its caller in this class.
         */
        public LedData getFailData() {
            return getPositionFailAction().getData2();
        }

        @Override
        public PathResolver.Match getMatchFor(String key) {
            // Keys match exactly and are case-sensitive. Any other key gets an empty match.
            if ("OnPosition".equals(key))
                return new PathResolver.SimpleMatch(getPositionAction(), false);
            else if ("OnPositionFail".equals(key))
                return new PathResolver.SimpleMatch(getPositionFailAction(), false);
            else if ("OnLocationPermission".equals(key))
                return new PathResolver.SimpleMatch(getPermissionAction(), false);
            else {
                return PathResolver.SimpleMatch.empty();
            }
        }

        @Override
        public List<Object> getChildren() {
            // Only actions that were found are added, in the order position, fail, permission.
            ArrayList<Object> objects = new ArrayList<Object>();
            if (getPositionAction() != null)
                objects.add(getPositionAction());
            if (getPositionFailAction() != null)
                objects.add(getPositionFailAction());
            if (getPermissionAction() != null)
                objects.add(getPermissionAction());
            return objects;
        }

        /**
         * Has no guard of its own. computeTrigger2 calls it only while started is false.
         */
        private void initLocationClient() {

        /*for checking if google play services apk is installed*/
            if (com.google.android.gms.common.c.a(GuiGlobals.getMessageHandler()) == ConnectionResult.SUCCESS) {

                usingApiClient = true;
                listener = new Callbacks();
                // The built client is not used here. computeTrigger2 later checks apiClient.d()
                // and calls apiClient.b() when that returns false.
                apiClient = new d.a_2(GuiGlobals.getMessageHandler()).a(k.a).a((d.b) listener).
                        a((com.google.android.gms.common.api.d.c) listener).b();
                // if user has installed android services then register google api client

            } else {

                // Builds the same Position map and drains pending runtime work, exactly as
                // Callbacks.a(Location) does. It receives nothing until requestLocationUpdates
                // registers systemListener.
                locationListener = new j() {
                    @Override
                    public void a(Location location) {
                        LogSink logger = AppLogger.getInstance();
                        if (logger.isEnabled())
                            logger.info("LocationManager:", (location.toString()));
                        Map<String, LedData> map = new HashMap<String, LedData>();

                        map.put("Lat", LedData.fromObject(location.getLatitude(), "Lat"));
                        map.put("Long", LedData.fromObject(location.getLongitude(), "Long"));
                        map.put("horizontalAccuracy", LedData.fromObject((double) location.getAccuracy(), "horizontalAccuracy"));
                        getRuntime().schedule(getPositionAction(),
                                LedData.fromObject(map, "Position"));


                        while (getRuntime().runPending());

                    }
                };

            }

            // Set on both paths, so a later computeTrigger2 reuses whichever path was chosen.
            started = true;


        }

        /**
         * The fail action runs in its own stack call with empty data, and its result is discarded.
         * endStackCall sits in finally, so the context stack is popped even if the action throws.
         * The message is logged only after that.
         */
        void reportError(String s) {
            Context2 ctx = getRuntime().beginStackCall(LedData.empty(), true);
            try {
                LedData query = getFailData();
            } finally {
                getRuntime().endStackCall(ctx);
            }

            // log here
            LogSink logger = AppLogger.getInstance();
            if (logger.isEnabled())
                logger.error("LocationManager", String.format("Error: %s", s));

        }


        /**
         * Without the fine-location permission this returns false. With it, the result follows the
         * system location setting. For example, permission granted with location mode off also
         * gives false.
         */
        public LedData getLocationStatus() {
            int gpsPermissionCheck = ActivityCompat.checkSelfPermission(LedApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            LedData result = LedData.fromObject(false);
            if (gpsPermissionCheck == PackageManager.PERMISSION_GRANTED) {
                result = getLocationEnabledData();
            }
            return result;
        }

        public LedData getLocationEnabledData() {
            LedData result;
            if (isLocationEnabled(GuiGlobals.getMessageHandler().getApplicationContext())) {
                AppLogger.getInstance().info(TAG, "LocationEnabled");
                result = LedData.fromObject(true);
            } else {
                AppLogger.getInstance().info(TAG, "Location Not Enabled");
                result = LedData.fromObject(false);
            }

            return result;
        }

        /**
         * On API 19 and above, a missing LOCATION_MODE setting is logged and locationMode keeps 0,
         * which equals LOCATION_MODE_OFF, so location counts as disabled. Older versions treat any
         * non-empty list of allowed providers as enabled.
         */
        public static boolean isLocationEnabled(Context context) {
            int locationMode = 0;
            String locationProviders;
            boolean isEnabled;

            if (Build.VERSION.SDK_INT >= 19) {
                try {
                    locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

                } catch (Settings.SettingNotFoundException e) {
                    AppLogger.getInstance().logThrowable(TAG,e);

                }

                isEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);

            } else {
                locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                isEnabled = !TextUtils.isEmpty(locationProviders);
            }

            return isEnabled;
        }


        // === actions

        public void turnOn(String type) {

            // The request code differs by caller: 4 here, 6 in turnOnWebView and 5 in beaconInit.
            int gpsPermissionCheck = ActivityCompat.checkSelfPermission(LedApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION);

            //if we don't have permission already
            if (gpsPermissionCheck != PackageManager.PERMISSION_GRANTED)
            {
                requestLocationPermission(4);
                // Only the latest trigger is kept. A second call before computeTrigger2 runs
                // overwrites the first.
                setPendingTrigger(type);
            }
            else
            { // Otherwise, if you already have permission, fire the truth
                AppLogger.getInstance().debug(TAG, "computeTrigger() " + type);
                // The permission action gets this trigger before computeTrigger2 starts or resumes
                // updates.
                fireLocationPermission(type);
                computeTrigger2();
            }
        }

        public void turnOnWebView(String type) {
            // Same flow as turnOn except that the permission request uses code 6.
            int gpsPermissionCheck = ActivityCompat.checkSelfPermission(LedApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION);

            //if we don't have permission already
            if (gpsPermissionCheck != PackageManager.PERMISSION_GRANTED)
            {
                requestLocationPermission(6);
                setPendingTrigger(type);
            }
            else
            { // Otherwise, if you already have permission, fire the truth
                AppLogger.getInstance().debug(TAG, "computeTrigger() " + type);
                fireLocationPermission(type);
                computeTrigger2();
            }
        }

        public void beaconInit() {
            // Requests permission every time, without checking whether it is already granted.
            requestLocationPermission(5);
        }

        public void onCheckShowPermissionDialog() {
            // beacon settings of the app
            BeaconSettings beaconSettings = BeaconsHelper.loadBeaconSettings();

            // check there is beacons settings in app
            if (beaconSettings != null)
            {
                // Nothing happens unless beacon settings exist with a non-empty token. If the
                // pre-permission dialog has not been shown, a missing permission dispatches
                // permissions-ready and a granted permission starts beacons. If the dialog has
                // been shown, beacons start only when permission is granted.
                String beaconSdkToken = beaconSettings.getBeaconSdkToken();
                boolean isEmptyBeaconSdkToken = beaconSdkToken.isEmpty();
                // only when a beacon SDK token is configured
                if (!isEmptyBeaconSdkToken)
                {
                    boolean dialogShown = AppPreferences.getInstance(LedApplication.getAppContext()).isPrePermissionDialogShown();
                    if (!dialogShown)
                    {
                        int gpsPermissionCheck = ActivityCompat.checkSelfPermission(LedApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION);
                        if (gpsPermissionCheck != PackageManager.PERMISSION_GRANTED)
                        {
                            // Show Dialog
                            MainActivity.dispatchPermissionsReady();
                        }
                        else
                        {
                            // Start Beacons
                            BeaconsHelper.getInstance().startBeacons(GuiGlobals.getMessageHandler().getApplicationContext());
                        }
                    }
                    else
                    {
                        int gpsPermissionCheck = ActivityCompat.checkSelfPermission(LedApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION);
                        if (gpsPermissionCheck == PackageManager.PERMISSION_GRANTED)
                        {
                            // Start Beacons
                            BeaconsHelper.getInstance().startBeacons(GuiGlobals.getMessageHandler().getApplicationContext());
                        }
                    }
                }
            }
        }

        // Asks for the fine location permission with the given request code
        private void requestLocationPermission(int permission) {
            // The main frame's context is cast to MainActivity, so it must be one when this runs.
            AppLogger.getInstance().info(TAG,"LocationManager Location permission has NOT been granted. Requesting permission.");
            ActivityCompat.requestPermissions(
                    (MainActivity) GuiGlobals.getMainFrame().getContext(),
                    new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                    permission);
        }

        // fires the truth
        public void fireLocationPermission(String type) {
            // Without an OnLocationPermission action this does nothing. Otherwise the trigger text
            // is pushed as stack data for the action's evaluation.
            if(getPermissionAction() !=null) {
                LedData positionData = LedData.fromObject(type);
                AppLogger.getInstance().debug("LocationManager.onLocationPermission", positionData.toString());

                // endStackCall in finally keeps the stack balanced even if the action throws.
                Context2 ctx = LedRuntime.current().beginStackCall(positionData, false);
                try {
                    // never mind the result
                    LedData res = getPermissionAction().getData2();

                } finally {
                    LedRuntime.current().endStackCall(ctx);

                }
            }
        }

        public void computeTrigger2() {
            // Without an OnPosition action the whole method does nothing, including the pending
            // trigger, which stays stored.
            if (getPositionAction() != null) {

                if (pendingTrigger != null)
                {
                    fireLocationPermission(pendingTrigger);
                    // Cleared after firing, so a stored trigger fires once.
                    pendingTrigger = null;
                }

                if (!started) {
                    initLocationClient();
                }
                if (usingApiClient) {
                    // apiClient.b() is called only while apiClient.d() returns false.
                    if (!apiClient.d()) {
                        apiClient.b();
                    }
                } else {
                    // On the fallback path, updates are requested again on every computeTrigger2
                    // call.
                    requestLocationUpdates();
                }
            }
        }

        public void turnOff() {
            // Before any start, usingApiClient is false and systemManager is null, so nothing
            // happens. On the apiClient path, k.b.a and apiClient.c() run only when apiClient.d()
            // is true.
            if (usingApiClient) {
                if (apiClient.d()) {
                    k.b.a(apiClient, listener);
                    apiClient.c();
                }
            } else if (systemManager != null) {
                systemManager.removeUpdates(systemListener);
            }
        }

        // Without Play services there is no API client: Android's own location manager feeds the
        // fallback listener.
        private final android.location.LocationListener systemListener = location -> locationListener.a(location);

        public void requestLocationUpdates() {
            // Registers systemListener with every currently enabled provider, using a 1000 ms
            // minimum time and a 0 m minimum distance, with callbacks on the main looper. With no
            // enabled providers, nothing is registered.
            systemManager = (android.location.LocationManager) LedApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
            for (String provider : systemManager.getProviders(true)) {
                systemManager.requestLocationUpdates(provider, 1000L, 0f, systemListener, android.os.Looper.getMainLooper());
            }
        }


        /**
         * Holds at most one trigger. It is written by turnOn and turnOnWebView and cleared by
         * computeTrigger2.
         */
        private String pendingTrigger = null;

        public void setPendingTrigger(String triggerType)
        {
            this.pendingTrigger = triggerType;
        }


        public boolean hasLocationPermission()
        {
            // Checked fresh on each call. Nothing is cached.
            return ActivityCompat.checkSelfPermission(LedApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

    }

}
