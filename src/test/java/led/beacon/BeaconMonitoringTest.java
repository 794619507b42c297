package led.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.cyrevik.androidsdk.BeaconService;
import com.cyrevik.androidsdk.ServiceConfig;
import com.cyrevik.androidsdk.WebActivity;
import com.sun.net.httpserver.HttpServer;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import led.android.LedApp;
import led.android.clubsaul.ClubSaulActivity;

/**
 * The LED program starts beacon monitoring, the beacon service runs with a config served from
 * this machine, a BLE advertisement is parsed into a beacon, and its region enter and exit reach
 * MainActivity's receiver, which hands them to BeaconsHelper.handleBeaconIntent. Also a geofence
 * event, and BootReceiver starting the service.
 *
 * The beacon SDK starts its service on Android 8 or later only for apps that target Android 7.1
 * or lower, which the manifest does. Robolectric records a started service; the tests create it
 * with the recorded intent, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconMonitoringTest {

    static final String UUID = "2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6";
    static final String SHELF = "\"beaconIds\":[\"" + UUID + "\"],"
            + "\"beaconDefs\":{\"shelf\":{\"keys\":{\"" + UUID + "\":{\"codes\":[65538]}},\"extras\":{\"aisle\":\"3\"}}}";

    HttpServer server;
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    volatile String config;
    Application app;
    BluetoothAdapter adapter;
    final List<ServiceController<BeaconService>> services = new ArrayList<ServiceController<BeaconService>>();
    Looper scanLooper;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) body.write(buffer, 0, n);
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path + " " + body.toString("UTF-8"));
            byte[] answer = path.startsWith("/v5/configs/") ? config.getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
        System.setProperty("cyrevik.api.base", "http://127.0.0.1:" + server.getAddress().getPort());

        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        for (ServiceController<BeaconService> service : services) service.destroy();
        server.stop(0);
        System.clearProperty("cyrevik.api.base");
        ShadowPausedAsyncTask.reset();
    }

    /** An iBeacon advertisement: flags, then Apple's manufacturer data with uuid, major, minor, tx power. */
    static byte[] iBeacon(String uuid, int major, int minor) {
        byte[] record = new byte[30];
        byte[] head = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) -59;
        return record;
    }

    /** Creates the service the app asked Android to start, with the recorded intent, and lets it settle. */
    ServiceController<BeaconService> runStartedService() {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BeaconService.class.getName(), start.getComponent().getClassName());
        List<Looper> before = scanLoopers();
        // Android creates the service and hands it the intent in two steps; the service restores
        // its saved state on its scan thread in between
        ServiceController<BeaconService> service = Robolectric.buildService(BeaconService.class, start).create();
        services.add(service);
        List<Looper> after = scanLoopers();
        after.removeAll(before);
        scanLooper = after.get(0);
        shadowOf(scanLooper).idle();
        service.startCommand(0, 1);
        shadowOf(scanLooper).idle();
        return service;
    }

    /** The loopers of the services' scan threads. */
    static List<Looper> scanLoopers() {
        List<Looper> loopers = new ArrayList<Looper>();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("BeaconScanning".equals(looper.getThread().getName())) loopers.add(looper);
        }
        return loopers;
    }

    /** One scan period of the service (it stops scanning and checks its regions after 2.5 s). */
    void scanPeriod() {
        shadowOf(scanLooper).idleFor(Duration.ofMillis(2500));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> helperLog(String prefix) {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BeaconsHelper")) {
            if (item.msg.startsWith(prefix)) lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void programStartsMonitoringAndRegionEventsReachTheReceiver() throws Exception {
        config = "{" + SHELF + "}";

        ActivityController<ClubSaulActivity> controller = LedApp.start("j54.led");
        assertEquals("requested", LedApp.appVariable("beacons"));
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(5, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // the user grants it; the activity handles the result when it resumes
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.get().onRequestPermissionsResult(5, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        controller.pause().resume();

        runStartedService();
        assertEquals("GET /v5/configs/tok54 ", requests.get(0));

        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, iBeacon(UUID, 1, 2));
        scanPeriod();
        // (the activities of earlier tests in this process keep their receivers too)
        List<String> enter = helperLog("aaa REGION ENTER");
        assertFalse(enter.isEmpty());
        assertTrue(enter.get(0), enter.get(0).contains("BeaconID=shelf") && enter.get(0).contains("aisle=3")
                && enter.get(0).contains("major=1") && enter.get(0).contains("minor=2"));
        // the service reports with the member's id that the program's settings hand over
        awaitRequest("POST /v5/events/tok54", "\"customId1\":\"member-7\"");

        // the app goes to the background and comes back: its receiver is registered again, once
        controller.pause().stop();
        controller.restart().resume();

        // the beacon is gone: after 10 s, the second scan without it is the exit
        Thread.sleep(10000);
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idle();
            scanPeriod();
        }
        List<String> exit = helperLog("aaa REGION EXIT");
        assertEquals(enter.size(), exit.size());
        assertTrue(exit.get(0), exit.get(0).contains("BeaconID=shelf"));
    }

    @Test
    public void geofenceEnterIsBroadcastAndReported() throws Exception {
        config = "{\"enabledIds\":[\"r1\"],"
                + "\"geofences\":{\"store\":{\"latitude\":52.52,\"longitude\":13.405,\"radius\":200,\"extras\":{\"shop\":\"Mitte\"}}},"
                + "\"entries\":[{\"id\":\"r1\",\"triggers\":[{\"conditions\":[{\"ids\":[\"store\"],\"onEnter\":true}],"
                + "\"payload\":{\"offer\":\"coffee\"}}],\"notification\":{\"campaignId\":\"c1\"}}]}";
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location(52.40, 13.05));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        BeaconService.startFromApp(app, "tokgeo", new ServiceConfig());
        ServiceController<BeaconService> service = runStartedService();

        // the device walks into the store's fence: Play Services starts the service with the event
        shadowOf(locationManager).simulateLocation(location(52.5201, 13.4051));
        shadowOf(Looper.getMainLooper()).idle();
        Intent event = shadowOf(app).getNextStartedService();
        assertEquals("geofence_event", event.getAction());
        service.get().onStartCommand(event, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        Intent enter = broadcast("GeofenceServiceRegionEnter");
        assertEquals("store", enter.getStringExtra("GeofenceID"));
        assertEquals("Mitte", enter.getStringExtra("shop"));
        assertEquals(200, enter.getIntExtra("radius", 0));
        assertEquals("c1", broadcast("com.cyrevik.NOTIFICATION").getStringExtra("campaignId"));
        // the config entry whose trigger the fence fired is reported to the server
        String events = awaitRequest("POST /v5/events/tokgeo", "\"geofence_trigger\"");
        assertTrue(events, events.contains("\"regionId\":\"r1\"") && events.contains("\"offer\":\"coffee\""));
    }

    @Test
    public void bootReceiverStartsTheServiceWhichMonitorsWithItsSavedConfig() throws Exception {
        config = "{" + SHELF + "}";
        // the app ran before the reboot: its service fetched and saved the config
        BeaconService.startFromApp(app, "tokboot", new ServiceConfig());
        runStartedService();
        services.remove(0).destroy();
        int fetched = requests.size();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedService().getAction());
        runStartedService();
        assertEquals(fetched, requests.size());

        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, iBeacon(UUID, 1, 2));
        scanPeriod();
        Intent enter = broadcast("BeaconServiceRegionEnter");
        assertEquals("shelf", enter.getStringExtra("BeaconID"));
        assertEquals("3", enter.getStringExtra("aisle"));
    }

    @Test
    public void campaignLinkOpensInTheSdkWebActivity() {
        config = "{" + SHELF + "}";
        shadowOf(app).checkActivities(true);
        BeaconService.startFromApp(app, "tokview", new ServiceConfig());
        ServiceController<BeaconService> service = runStartedService();

        Intent view = new Intent(app, BeaconService.class).setAction("com.cyrevik.androidapp.VIEW")
                .putExtra("id", "c1").putExtra("url", "http://127.0.0.1/offer");
        service.get().onStartCommand(view, 0, 2);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://127.0.0.1/offer", opened.getStringExtra("url"));
        assertEquals("c1", broadcast("CampaignConversion").getStringExtra("CampaignID"));
    }

    Intent broadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return intent;
        }
        throw new AssertionError("no broadcast " + action);
    }

    String awaitRequest(String start, String part) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            synchronized (requests) {
                for (String request : requests) {
                    if (request.startsWith(start) && request.contains(part)) return request;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no request " + start + " with " + part + ": " + requests);
    }

    static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
