/*
 * Runs a started Android service that scans Bluetooth LE advertisements, decodes them into Beacon
 * objects, and turns sightings into region enter, exit and update events, sent as broadcasts and
 * through EventReporter. onStartCommand maps intent actions onto messages for ScanHandler, whose
 * background looper handles scanning, config refresh and teardown one message at a time. Each scan
 * lasts 2.5 s; PROCESS_SCAN_RESULTS then stops it, runs campaign matching and checkRegions. The
 * beacons map is shared by the LE callback, the scan thread and AsyncTask work, so every access
 * locks on it. The config is fetched over HTTP with the token and cached in SharedPreferences, and
 * a repeating alarm plus a screen-on receiver trigger later scans.
 */
package com.cyrevik.androidsdk;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.cyrevik.api.model.Campaign;
import com.cyrevik.api.model.config.ConfigEntry;
import com.cyrevik.androidsdk.parser.Frame;
import com.cyrevik.androidsdk.parser.FrameParser;
import com.cyrevik.androidsdk.util.BeaconTracker;
import com.cyrevik.androidsdk.util.DistanceFilter;
import com.cyrevik.androidsdk.util.Http;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class BeaconService extends BaseService {

    /**
     * Service data stored under this UUID in a parsed Frame is passed to Beacon.decodeBlock when
     * the frame has no parser payload.
     */
    private static final ParcelUuid uuid = ParcelUuid.fromString("00001201-0000-1000-8000-00805f9b34fb");
    /**
     * Holds per-key smoothing state; recordBeacon feeds it each sighting and reads back the
     * distance used as proximity.
     */
    private final DistanceFilter distanceFilter;
    /**
     * Beacons seen since the last clear, keyed by Beacon.toKey(). clearBeacons empties it on
     * APPSTART and before each config update.
     */
    private ArrayMap<String, Beacon> beacons;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothAdapter.LeScanCallback scanCallback;
    private BeaconTracker beaconTracker;
    /**
     * Parsed campaign and region configuration. It is null until restored or fetched, and most
     * scan steps are skipped while it is null.
     */
    private RegionConfig regionConfig;
    private EventReporter reporter;
    private ScanHandler handler;
    /**
     * Current API token. Without it no config is fetched, and checkRegions reports to the server
     * only when it is non-empty.
     */
    private String token;
    /**
     * Wall-clock ms of the last config refresh attempt, persisted under "date". isScanDue compares
     * against it to decide when to queue UPDATE_CONFIG.
     */
    private long lastUpdateTime;
    private BroadcastReceiver screenReceiver;
    /**
     * Set by APPSTART so that the next START_SCAN forces a config refresh if the last one is more
     * than a minute old.
     */
    private boolean startPending;
    /**
     * True from APPSTART until the first processScanResults pass, and exposed to ScanListener
     * through isAppStarted.
     */
    private boolean appStarted;
    /**
     * Scans still to chain back-to-back: SET_HIGH_POWER sets 400, SET_LOW_POWER sets 1, and
     * processScanResults requeues START_SCAN and decrements while it is positive.
     */
    private int highPowerCountdown;
    /**
     * Start time of the current scan. checkRegions treats beacons whose getLastSeen is later than
     * this as seen in that scan.
     */
    private long lastScanTime;
    private LocationManager locationManager;
    private Map<String, ?> contextData;
    private SdkApplication application;
    private Looper scanLooper;
    /**
     * Capability codes passed to reporter.setDeviceInfo: 0 feature unavailable (for location, also
     * no permission), 1 present but off or no enabled provider, 2 usable.
     */
    private int nfcState = 0, bluetoothState = 0, locationState = 0;
    /**
     * Registration info from frames that gave no beacon, keyed by device address. The LE callback
     * reports and removes an entry once that address yields a beacon.
     */
    private SimpleArrayMap<String, FrameParser.Registration> pendingBeaconInfo;

    /**
     * Routes ScanListener callbacks back into this service's broadcast methods and its app-start
     * flag.
     */
    ScanListener scanListener = new ScanListener() {

        @Override
        public void sendNotification(Campaign.Notification notification) {
            BeaconService.this.sendNotification(notification);
        }

        @Override
        public void sendNotificationWithData(Campaign.Notification notification,
                                             Campaign.Notification.Target.Payload[] payload) {
            BeaconService.this.sendNotificationWithData(notification, payload);
        }

        @Override
        public boolean isAppStarted() {
            return appStarted;
        }
    };
    /**
     * Called for each matched campaign trigger. It looks up a beacon for the trigger's IDs and
     * reports the event JSON only when beaconTracker.track returns 2.
     */
    ScanListener.ScanResultListener resultListener = new ScanListener.ScanResultListener() {

        @Override
        public void onScanResult(ScanListener scanListener, ConfigEntry notification,
                                 ConfigEntry.Trigger target, EventReporter reporter) {

            Beacon beacon;
            // The LE callback writes to beacons at the same time, so the lookup holds its lock.
            synchronized (beacons) {
                beacon = BeaconLookup.find(target.beaconIds, beacons);
            }
            boolean foundBeacon = (beacon != null);

            if (beaconTracker.track(notification, foundBeacon) == 2) {

                JSONObject data = scanListener.buildJson(getApplicationContext(), notification,
                        target.includeRegion, foundBeacon);
                // buildJson may return null, in which case nothing is reported or flushed.
                if (data != null) {
                    EventReporter.attachBeacon(data, beacon);
                    reporter.report(data);
                    // Flushing after each report sends the event right away instead of leaving it
                    // in the batch.
                    reporter.flush(getApplicationContext());
                }
            }

        }

    };

    /**
     * The maps exist before onCreate runs, so the LE callback and the handler always find them
     * non-null.
     */
    public BeaconService() {
        this.beacons = new ArrayMap<>();
        this.beaconTracker = new BeaconTracker();
        this.pendingBeaconInfo = new ArrayMap<>();
        distanceFilter = new DistanceFilter();
    }

    private Intent buildLaunchIntent(String url) {
        Intent launchIntent;
        if (TextUtils.isEmpty(url)) {
            launchIntent = getPackageManager()
                    .getLaunchIntentForPackage(getApplicationContext().getPackageName());
        } else {
            if (!url.startsWith("http")) {
                launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } else {
                launchIntent = new Intent(getApplicationContext(), WebActivity.class);
                launchIntent.putExtra("url", url);
            }
        }
        // Required because the activity is started from a service context, which has no activity
        // task.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return launchIntent;
    }

    @Nullable
    private Beacon parseBeacon(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Beacon beacon = Beacon.parse(scanRecord, rssi);
        if (beacon == null) {
            Frame frame = Frame.parse(scanRecord);

            if (frame != null) {
                byte[] payload = FrameParser.extractPayload(frame);

                if (payload != null) {
                    beacon = FrameParser.parseBeacon(payload);

                    // A payload that is not a beacon may still carry registration info. It is
                    // parked by device address until that device yields a beacon.
                    if (beacon == null) {
                        FrameParser.Registration info = FrameParser.parseRegistration(frame);

                        if (info != null) {
                            pendingBeaconInfo.put(device.getAddress(), info);
                        }
                    }
                } else {
                    beacon = Beacon.decodeBlock(frame.getServiceData(uuid));
                    if (beacon != null) {
                        // Keeps the full raw record on the beacon decoded from service data.
                        beacon.setPayload(scanRecord);
                    }
                }
            }
        }
        return beacon;
    }

    /**
     * Starts the service with SEND_ANALYTICS. onStartCommand calls reporter.sendAnalytics and
     * queues no scan for this action.
     */
    static void sendAnalytics(Context context) {
        Intent intent = new Intent(context, BeaconService.class);
        intent.setAction("com.cyrevik.androidsdk.SEND_ANALYTICS");
        context.startService(intent);
    }

    /**
     * Sends the conversion both in-process through LocalBroadcastManager and as a system broadcast
     * restricted to this package, so receivers registered either way get it.
     */
    private static void sendConversion(Context context, String campaignId) {
        Intent conversionIntent = new Intent("CampaignConversion");
        conversionIntent.putExtra("CampaignID", campaignId);

        LocalBroadcastManager.getInstance(context).sendBroadcast(conversionIntent);
        // Setting the package only after the local send limits the system broadcast to this app.
        conversionIntent.setPackage(context.getPackageName());
        context.sendBroadcast(conversionIntent);
    }

    /**
     * Entry point for the host app. It starts the service with APPSTART, the token and any custom
     * IDs; onStartCommand persists these and queues a scan.
     */
    public static void startFromApp(Context context, String token, ServiceConfig config) {
        // Both conditions must hold. An app targeting below 26 still starts the service on 8.0 and
        // later.
        if(context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Log.e("ProximitySdk", "Android 8.0 or above are not support when using targetSdkVersion 26 or higher.");
        }
        else{
            Intent intent = new Intent(context.getApplicationContext(), BeaconService.class);
            intent.setAction("com.cyrevik.androidsdk.APPSTART");
            intent.putExtra("token", token);

            if (config != null) {
                intent.putExtra("customId1", config.getCustomId1());
                intent.putExtra("customId2", config.getCustomId2());
            }

            context.getApplicationContext().startService(intent);
        }
    }

    /**
     * "_type" 2 marks a notification without payload data; sendNotificationWithData uses 1.
     */
    private void sendNotification(Campaign.Notification notification) {
        Intent intent = new Intent("com.cyrevik.NOTIFICATION");
        intent.putExtra("_type", 2);
        intent.putExtra("campaignId", notification.campaignId);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Only payload[0] is read, so payload must hold at least one element. Its data entries become
     * string extras next to "_type" 1 and "campaignId".
     */
    private void sendNotificationWithData(Campaign.Notification notification,
                                          Campaign.Notification.Target.Payload[] payload) {
        Intent intent = new Intent("com.cyrevik.NOTIFICATION");
        intent.putExtra("_type", 1);
        intent.putExtra("campaignId", notification.campaignId);
        for (Map.Entry<String, String> stringStringEntry : payload[0].data.entrySet()) {
            intent.putExtra(stringStringEntry.getKey(),stringStringEntry.getValue());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Broadcasts a region event whose action is eventType, such as "BeaconServiceRegionEnter". It
     * carries the region ID, rssi, proximity and whichever identity the beacon has: uuid, major
     * and minor, or namespace and instance when uid is non-empty.
     */
    private void broadcastBeaconEvent(Beacon beacon, String eventType) {
        Intent intent = new Intent(eventType);
        intent.putExtra("BeaconID", beacon.getRegionId());

        if (beacon.getUuid() != null) {
            intent.putExtra("uuid", beacon.getUuid());
            intent.putExtra("major", beacon.getMajor());
            intent.putExtra("minor", beacon.getMinor());
        }

        if (!TextUtils.isEmpty(beacon.uid)) {
            intent.putExtra("namespace_id", beacon.uid);
            intent.putExtra("instance_id", beacon.tag);
        }

        intent.putExtra("rssi", beacon.getRssi());
        intent.putExtra("proximity", beacon.getProximity());

        if (regionConfig != null) {
            // Extra key/value data configured for the beacon's region, if any, is merged into the
            // intent.
            Bundle extras = regionConfig.getBundle(beacon);

            if (extras != null) {
                intent.putExtras(extras);
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Without fine location permission locationManager stays null, so lastKnownLocation returns
     * null and locationState stays 0.
     */
    private boolean hasLocationPermission() {

        int result = checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION");

        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Application app = getApplication();
        // ScanListener is attached only when the host Application subclasses SdkApplication.
        if (app instanceof SdkApplication) {
            application = (SdkApplication) app;
            scanListener.attach(application);
        }

        reporter = new EventReporter(this);
        bluetoothState = checkBluetoothState();
        nfcState = checkNfcState();

        // All scan and config work runs on this background looper, so ScanHandler messages are
        // handled one at a time, in order.
        HandlerThread thread = new HandlerThread("BeaconScanning",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        scanLooper = thread.getLooper();

        handler = new ScanHandler(scanLooper);
        // Queued before any onStartCommand message can be, so the saved token and config load
        // before the first START_SCAN or UPDATE_CONFIG.
        handler.sendEmptyMessage(ScanHandler.RESTORE_STATE);

        // Enables BootReceiver so boot, power and alarm broadcasts reach the service. TERMINATE
        // disables it again.
        setReceiverEnabled(true);

        if (hasLocationPermission()) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (locationManager != null) {
                // 1 when no location provider is enabled, 2 otherwise.
                locationState = locationManager.getProviders(true).isEmpty() ? 1 : 2;
            }
        }
    }

    /**
     * 0 without BLE hardware, 1 when the scan callback cannot be set up (API below 18, no adapter,
     * or Bluetooth off), 2 when it was created.
     */
    private int checkBluetoothState() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return 0;
        }
        return initBluetoothScan() ? 2 : 1;
    }

    /**
     * Handles a notification tap: records the conversion locally and with the reporter, then opens
     * the target from the "url" extra.
     */
    private void handleViewIntent(Intent intent) {
        sendConversion(this, intent.getStringExtra("id"));
        handleConversion(intent);

        final Intent launchIntent = buildLaunchIntent(intent.getStringExtra("url"));
        try {
            startActivity(launchIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "Could not start: " + intent.getStringExtra("url"),
                    Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // TERMINATE makes the scan thread stop any LE scan and quit its looper.
            handler.sendEmptyMessage(ScanHandler.TERMINATE);
        }

        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    /**
     * A null intent, as on a sticky restart, does nothing here; onCreate's RESTORE_STATE resumes
     * scanning. TERMINATE, VIEW and ADD_CONVERSION return early. Other actions set flags or save
     * the token, then post messages for the scan thread.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        if (intent == null) {
            return START_NOT_STICKY;
        }

        final ScanListener.ScanResultListener listener = resolveListener(intent);

        // Campaign scanning and geofence handling run on an AsyncTask, off the main thread.
        if (listener != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    scanListener.scan(listener, regionConfig, reporter);
                    handleGeofenceEvent(intent, regionConfig, reporter);
                    return null;
                }
            }.execute();
        }


        String action = intent.getAction();
        boolean updateNeeded = false;

        // Full shutdown: disables BootReceiver and the repeating scan alarm so nothing restarts
        // the service, then stops it.
        if ("com.cyrevik.androidsdk.TERMINATE".equals(action)) {
            setReceiverEnabled(false);
            setScanAlarm(false);
            stopSelf();
            return START_NOT_STICKY;
        }

        if ("com.cyrevik.androidapp.VIEW".equals(action)) {
            handleViewIntent(intent);
            return START_STICKY;
        }

        if ("com.cyrevik.androidsdk.ADD_CONVERSION".equals(action)) {
            handleConversion(intent);
            return START_STICKY;
        }

        if ("com.cyrevik.androidsdk.SEND_ANALYTICS".equals(action)) {
            // No return here; the rest of the method still runs for this action.
            reporter.sendAnalytics(this);
        }

        if ("com.cyrevik.androidsdk.APPSTART".equals(action)) {
            // Drops all sightings collected so far and attaches the capability codes from onCreate
            // to later reports.
            clearBeacons();
            reporter.setDeviceInfo(bluetoothState, nfcState, locationState);
            appStarted = true;
            startPending = true;
        }

        if ("com.cyrevik.androidsdk.UPDATE".equals(action)) {
            updateNeeded = true;
        }

        // Any intent carrying "token" updates and persists the token and custom IDs. saveConfig
        // zeroes lastUpdateTime, so the next isScanDue check (0 + 24 h < now) queues
        // UPDATE_CONFIG.
        if (intent.hasExtra("token")) {
            String newToken = intent.getStringExtra("token");
            String customId1 = intent.getStringExtra("customId1");
            String customId2 = intent.getStringExtra("customId2");

            reporter.setConfig(newToken, customId1, customId2);
            saveConfig(newToken, customId1, customId2);

            if (newToken != null && !newToken.equals(token)) {
                updateNeeded = true;
            }
        }

        if (handler == null) {
            reporter.flush(this);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (updateNeeded) {
            // Clearing before queuing means the refreshed config starts with no sightings.
            clearBeacons();
            handler.sendEmptyMessage(ScanHandler.UPDATE_CONFIG);
        }

        // SCAN arrives from the repeating alarm through BootReceiver; APPSTART also starts a scan.
        if ("com.cyrevik.androidsdk.SCAN".equals(action)
                || "com.cyrevik.androidsdk.APPSTART".equals(action)) {
            handler.sendEmptyMessage(ScanHandler.START_SCAN);
        } else if ("com.cyrevik.androidsdk.HIGH_POWER_MODE".equals(action)) {
            handler.sendEmptyMessage(ScanHandler.SET_HIGH_POWER);
        } else if ("com.cyrevik.androidsdk.LOW_POWER_MODE".equals(action)) {
            handler.sendEmptyMessage(ScanHandler.SET_LOW_POWER);
        }

        // Sticky, so the system may restart the service with a null intent after killing it.
        return START_STICKY;
    }

    private void clearBeacons() {
        synchronized (beacons) {
            this.beacons.clear();
        }

    }

    /**
     * Reads the passive provider, so no new fix is requested. A SecurityException yields null.
     */
    private Location lastKnownLocation() {
        Location location = null;

        if (locationManager != null) {
            try {
                location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            } catch (SecurityException ignored) {
            }
        }
        return location;
    }

    /**
     * Runs on the scan thread. Without a token it only stamps the update time. Otherwise it
     * flushes pending events and fetches the config for the token, user ID and coarse location. On
     * success it caches and applies the config; on failure it stamps the time.
     */
    private void fetchConfig() {
        if (token == null) {
            markUpdateTime();
            return;
        }

        reporter.flush(this);

        String tmpUrl = "https://api.proximity-sdk.example/v5/configs/" + token + "?u=" +
                EventReporter.getUserId(this);

        Location location = lastKnownLocation();
        if (location != null) {
            // One decimal place: latitude 52.5167 becomes "52.5", about 11 km of precision.
            // Locale.US forces a dot as the decimal separator.
            tmpUrl += String.format(Locale.US, "&lat=%.1f&lon=%.1f", location.getLatitude(),
                    location.getLongitude());
        }

        final String url = tmpUrl;
        byte[] content = Http.fetch(this, url);
        if (content != null) {
            saveConfigBytes(content);
            restoreRegionConfig(content);
        } else {
            // Stamping on failure makes a retry wait for the 24 h interval in isScanDue.
            markUpdateTime();
        }

        // Broadcast after every attempt, successful or not.
        Intent intent = new Intent("com.cyrevik.UPDATE");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Also zeroes lastUpdateTime in memory, though not in preferences, so the next START_SCAN
     * refreshes the config.
     */
    private void saveConfig(String token, String customId1, String customId2) {
        this.token = token;
        this.lastUpdateTime = 0;

        SharedPreferences data = getSharedPreferences("beaconservice_data", 0);
        SharedPreferences.Editor editor = data.edit();

        editor.putString("token", token);
        editor.putString("customId1", customId1);
        editor.putString("customId2", customId2);

        editor.apply();
    }

    private void setReceiverEnabled(boolean enable) {
        // DONT_KILL_APP keeps the running process alive when the component state changes.
        ComponentName component = new ComponentName(this, BootReceiver.class);
        int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
    }

    /**
     * Keeps the screen receiver and scan alarm in step with the config: both are set up when a
     * config exists and removed when none does. Returns whether scanning should continue.
     */
    private boolean updateScreenReceiver() {
        if (regionConfig != null) {
            if (screenReceiver == null) {
                registerScreenReceiver();
                setScanAlarm(true);
            }
            return true;
        }

        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
            setScanAlarm(false);
        }

        return false;
    }

    private Map<String, ?> loadContextData() {
        // Snapshot of every entry in the context-data preferences, reloaded each time a config is
        // applied.
        return getSharedPreferences("beaconservice_context_data", 0).getAll();
    }

    private void markUpdateTime() {
        SharedPreferences data = getSharedPreferences("beaconservice_data", 0);
        SharedPreferences.Editor editor = data.edit();

        lastUpdateTime = System.currentTimeMillis();
        editor.putLong("date", lastUpdateTime);
        editor.apply();
    }

    private void restoreRegionConfig(byte[] bytebuffer) {
        // Bytes that fail to parse leave the previous config in place.
        RegionConfig config = RegionConfig.parse(bytebuffer);

        if (config != null) {
            regionConfig = config;
            refreshRegions(config);
            contextData = loadContextData();
        }
    }

    /**
     * Restores the token, custom IDs, cached config and last update time from preferences.
     */
    private void loadSavedState() {
        SharedPreferences data = getSharedPreferences("beaconservice_data", 0);

        token = data.getString("token", null);
        String customId1 = data.getString("customId1", null);
        String customId2 = data.getString("customId2", null);

        if (token != null) {
            reporter.setConfig(token, customId1, customId2);

            // The cached config is Base64 text stored under the token plus "-v4".
            String base64 = data.getString(token + "-v4", null);
            if (base64 != null) {
                byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
                restoreRegionConfig(bytes);
            }
        } else {
            // Without a token, only the default beacon UUID is watched
            Campaign.Builder dashboardBuilder = new Campaign.Builder();
            dashboardBuilder.beaconIds = new String[]{"f0018b9b-7509-4c31-a905-1a27d39c003c"};
            regionConfig = new RegionConfig(dashboardBuilder);
        }

        // Defaults to 0 when never saved, so the first START_SCAN treats the config as stale.
        this.lastUpdateTime = data.getLong("date", 0);
    }

    /**
     * Screen-on is only delivered to receivers registered at runtime, so this receiver cannot come
     * from the manifest. Each screen-on queues a scan.
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        screenReceiver = new ScreenReceiver();

        registerReceiver(screenReceiver, filter);
    }

    /**
     * Stamps the fetch time and caches the raw config as Base64 text for loadSavedState.
     */
    private void saveConfigBytes(byte[] bytes) {
        String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);

        SharedPreferences data = getSharedPreferences("beaconservice_data", 0);
        SharedPreferences.Editor editor = data.edit();

        lastUpdateTime = System.currentTimeMillis();
        editor.putLong("date", lastUpdateTime);

        editor.putString(token, base64);

        if (base64 != null) {
            editor.putString(token + "-v4", base64);
        }

        editor.apply();
    }

    private int checkNfcState() {
        try {
            // 0 without NFC hardware, on API below 10, or when any lookup throws. Otherwise 1 when
            // NFC is disabled and 2 when enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 &&
                    getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
                NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
                NfcAdapter adapter = manager.getDefaultAdapter();

                return adapter.isEnabled() ? 2 : 1;
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Records a conversion from the "id" and "trigger_time" extras and sends it at once. It does
     * nothing until onCreate has created the reporter.
     */
    private void handleConversion(Intent intent) {
        if (reporter != null) {
            reporter.trackConversion(intent.getStringExtra("id"), intent.getStringExtra("trigger_time"));
            reporter.flush(this);
        }
    }

    private void setScanAlarm(boolean enable) {
        String name = Context.ALARM_SERVICE;
        AlarmManager am = (AlarmManager) getSystemService(name);
        int flags = 0x00000000;

        Intent intent = new Intent(this, BootReceiver.class);
        intent.setAction("com.cyrevik.androidsdk.SCAN");
        // Same component, action and request code 0 each time, so the PendingIntent built for
        // cancel matches the one the alarm was set with.
        PendingIntent intervalPendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                flags);

        if (enable) {
            // Fires SCAN to BootReceiver about every 30 minutes (1800000 ms). Inexact, so the
            // system may batch it.
            am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                    1800000L, intervalPendingIntent);
        } else {
            am.cancel(intervalPendingIntent);
        }
    }

    /**
     * Runs on the scan looper. highPowerCountdown and lastScanTime are written only while these
     * messages are handled.
     */
    private final class ScanHandler extends Handler {

        private static final int START_SCAN = 2;
        private static final int PROCESS_SCAN_RESULTS = 1;
        private static final int UPDATE_CONFIG = 3;
        private static final int RESTORE_STATE = 7;
        private static final int TERMINATE = 4;
        private static final int SET_HIGH_POWER = 5;
        private static final int SET_LOW_POWER = 6;

        public ScanHandler(Looper looper) {
            super(looper);
        }

        @Override
        @TargetApi(18)
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PROCESS_SCAN_RESULTS:
                    processScanResults();
                    break;

                case SET_HIGH_POWER:
                    // 400 chained scans of 2.5 s each scan almost nonstop for about 1000 s.
                    highPowerCountdown = 400;
                    // falls through: high power mode also starts a scan
                case START_SCAN:
                    // When isScanDue queues a config refresh instead, this scan is skipped;
                    // refreshCycle starts one after the update if a config exists.
                    if (!isScanDue()) {
                        startScan();
                    }
                    break;

                case UPDATE_CONFIG:
                    refreshCycle();
                    break;

                case TERMINATE:
                    stopScanning();
                    break;

                case SET_LOW_POWER:
                    // 1 rather than 0 lets the current chain run one more scan before stopping.
                    highPowerCountdown = 1;
                    break;

                case RESTORE_STATE:
                    restoreState();
                    break;
            }
        }
    }

    /**
     * Needs API 18+, a BluetoothManager, an adapter and Bluetooth on; only then does it create the
     * LE callback and return true. startScan retries it while the callback is null.
     */
    private boolean initBluetoothScan() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothManager == null) {
                Log.e("BeaconService", "Unable to initialize BluetoothManager.");
                return false;
            }

        }

        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            Log.e("BeaconService", "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            return false;
        }

        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] data) {
                Beacon beacon = null;

                // Decode errors are swallowed, so a malformed record only drops that
                // advertisement.
                try {
                    beacon = parseBeacon(device, rssi, data);
                } catch (Exception ignored) {
                }

                if (beacon != null) {
                    recordBeacon(beacon);
                } else {
                    return;
                }

                // Pending registration info is reported only once a beacon has been decoded from
                // the same device address.
                String address = device.getAddress();
                if (pendingBeaconInfo.containsKey(address)) {
                    reporter.reportRegistration(beacon, pendingBeaconInfo.get(address));
                    pendingBeaconInfo.remove(address);
                }
            }
        };

        return true;
    }

    /**
     * Starts a 2.5 s LE scan and schedules PROCESS_SCAN_RESULTS to stop it. Nothing starts if
     * another START_SCAN or a results message is queued, if Bluetooth or the callback is
     * unavailable, or if no config is loaded.
     */
    private void startScan() {
        boolean scanning = false;
        long now;
        // This runs while a START_SCAN is handled, so another queued START_SCAN means this one can
        // defer to it.
        boolean scanNeeded = !handler.hasMessages(ScanHandler.START_SCAN);
        boolean scanInProgress = !handler.hasMessages(ScanHandler.PROCESS_SCAN_RESULTS);

        if (scanNeeded && scanInProgress && bluetoothAdapter != null
                && (scanCallback != null || initBluetoothScan())) {
            if (bluetoothAdapter.isEnabled()) {
                if (regionConfig != null) {
                    now = System.currentTimeMillis();
                    lastScanTime = now;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        try {
                            scanning = bluetoothAdapter.startLeScan(scanCallback);
                        } catch (Exception ignored) {
                        }
                    }

                    if (scanning) {
                        // Only a successful start schedules the stop. If the start fails,
                        // lastScanTime is still updated but no results pass follows.
                        handler.sendEmptyMessageDelayed(ScanHandler.PROCESS_SCAN_RESULTS, 2500);
                    }
                }
            }
        }
    }

    /**
     * Decides whether a config refresh is due: more than 24 h since lastUpdateTime, or an app
     * start pending with more than 60 s since then. Example: after saveConfig zeroes the time, the
     * next check returns true. When true, the caller skips its scan.
     */
    private boolean isScanDue() {
        long now = System.currentTimeMillis();
        boolean dailyAppStart = (lastUpdateTime + 86400000L) < now;
        boolean needsRefresh = startPending && (lastUpdateTime + 60000L) < now;

        boolean refresh = dailyAppStart || needsRefresh;

        if (refresh) {
            startPending = false;
            // Stamping now stops repeated START_SCANs from queuing more refreshes before
            // UPDATE_CONFIG runs.
            lastUpdateTime = System.currentTimeMillis();
            handler.sendEmptyMessage(ScanHandler.UPDATE_CONFIG);
        }
        return refresh;
    }

    /**
     * Stops the scan started by startScan, runs campaign matching when beacons exist, evaluates
     * region events, and in high-power mode queues the next scan at once.
     */
    @TargetApi(18)
    private void processScanResults() {
        boolean doHighPower = (highPowerCountdown > 0);

        if (bluetoothAdapter != null) {
            if (scanCallback != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    try {
                        bluetoothAdapter.stopLeScan(scanCallback);
                    } catch (Exception ignored) {
                    }
                }

                if (regionConfig != null) {
                    boolean hasBeacons;
                    synchronized (beacons) {
                        hasBeacons = !beacons.isEmpty();
                    }
                    // Campaign matching needs both configured region IDs and at least one recorded
                    // beacon.
                    if ((regionConfig.getRegionIds() != null) && hasBeacons) {
                        scanListener.scan(resultListener, regionConfig, reporter);
                    }
                }

                // appStarted stays true through the first results pass, so ScanListener can see a
                // fresh start during it.
                if (appStarted) {
                    appStarted = false;
                }

                checkRegions();
                // The countdown was read before processing. Example: with 1, one more scan is
                // queued and the count drops to 0, so the next pass stops chaining.
                if (doHighPower) {
                    handler.sendEmptyMessage(ScanHandler.START_SCAN);
                    highPowerCountdown--;
                }
            }
        }
    }

    @TargetApi(18)
    private void stopScanning() {
        if (bluetoothAdapter != null && scanCallback != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                try {
                    bluetoothAdapter.stopLeScan(scanCallback);
                } catch (Exception ignored) {
                }
            }
        }

        if (scanLooper != null) {
            // Once the looper quits, no further ScanHandler messages are handled.
            scanLooper.quit();
        }
    }

    /**
     * Lets ScanListener refresh and fetches the config. It then queues a scan only if a config is
     * present; updateScreenReceiver also sets up or removes the receiver and alarm.
     */
    private void refreshCycle() {
        if (scanListener != null) scanListener.refresh();
        fetchConfig();

        if (updateScreenReceiver()) {
            handler.sendEmptyMessage(ScanHandler.START_SCAN);
        }
    }

    /**
     * Runs as the first message on the scan thread. Without a token loadSavedState installs a
     * default config, so scanning resumes whenever a saved or default config exists.
     */
    private void restoreState() {
        loadSavedState();

        if (regionConfig != null) {
            // Registers without checking for an existing receiver; RESTORE_STATE is queued only
            // once, from onCreate.
            registerScreenReceiver();
            setScanAlarm(true);
            handler.sendEmptyMessage(ScanHandler.START_SCAN);
        }
    }

    /**
     * For each recorded beacon it first reports sightings newer than lastScanTime with the last
     * known location. For beacons matching the config's UUIDs or namespaces, it maps
     * beacon.checkMissed to enter (1), exit (2) or update (0). Reports need a non-empty token, and
     * the reporter is flushed once if anything was reported.
     */
    private void checkRegions() {
        boolean canReport = (reporter != null) && !TextUtils.isEmpty(token);
        boolean regionsReported = false;
        Location location = null;

        if (regionConfig != null) {
            if (canReport) {
                location = lastKnownLocation();
            }

            synchronized (beacons) {
            for (int i = 0; i < beacons.size(); i++) {
                Beacon beacon = beacons.valueAt(i);

                if (canReport) {
                    // Sighting reports cover only beacons seen during the scan that just ended.
                    if (beacon.getLastSeen() > lastScanTime) {
                        reporter.reportLocation(beacon, location);
                    }
                }

                boolean matchesUuid = regionConfig.matchesUuid(beacon.getUuid());
                boolean matchesNamespace = regionConfig.matchesNamespace(beacon.uid);

                if (matchesUuid || matchesNamespace) {
                    int eventType = beacon.checkMissed();

                    if (eventType == 1) {
                        broadcastBeaconEvent(beacon, "BeaconServiceRegionEnter");
                        if (canReport && beacon.hasRegionId()) {
                            reporter.reportRegionEvent(beacon, location, eventType);
                            regionsReported = true;
                        }
                    } else if (eventType == 2) {
                        broadcastBeaconEvent(beacon, "BeaconServiceRegionExit");
                        if (canReport && beacon.hasRegionId()) {
                            reporter.reportRegionEvent(beacon, location, eventType);
                            regionsReported = true;
                        }
                    } else if (eventType == 0) {
                        // While in range, a server report goes out only when shouldNotify allows
                        // it. The local update broadcast needs only a fresh sighting.
                        if (canReport && beacon.hasRegionId() && beacon.shouldNotify()) {
                            reporter.reportRegionEvent(beacon, location, eventType);
                            regionsReported = true;
                        }
                        if (beacon.getLastSeen() > lastScanTime) {
                            broadcastBeaconEvent(beacon, "BeaconServiceRegionUpdate");
                        }
                    }
                }
            }
            }

            if (regionsReported) {
                reporter.flush(this);
            }
        }
    }

    /**
     * Updates the smoothed distance for the beacon's key before storing. A new key gets its beacon
     * ID resolved through regionConfig and is added; a known key is merged into the stored object.
     * regionConfig must be non-null here, and scans only start once a config is loaded.
     */
    public void recordBeacon(Beacon beacon) {
        String key = beacon.toKey();

        // The distance filter takes the rssi and txPower plus 41; prepare must run before
        // getDistance reads the value.
        distanceFilter.update(key, beacon.rssi, beacon.txPower + 41);
        distanceFilter.prepare(key);
        beacon.setProximity(distanceFilter.getDistance(key));

        synchronized (beacons) {
            Beacon existing = beacons.get(key);
            if (existing != null) {
                existing.update(beacon);
            } else {
                regionConfig.resolveBeaconId(beacon);
                beacons.put(key, beacon);
            }
        }
    }

    /**
     * Registered only from registerScreenReceiver and removed when the config goes away or the
     * service is destroyed.
     */
    private class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                handler.sendEmptyMessage(ScanHandler.START_SCAN);
            }
        }
    }
}
