/*
 * Drives the j49.led app under Robolectric and checks the app variables its program sets. The
 * tests tap buttons, answer permission requests through Taps, and feed locations through the
 * shadow of Android's LocationManager. A location counts only once ShadowLooper.idleMainLooper has
 * run the main thread's pending work. Permission is either granted on the shadow application or
 * given as an answer to a request. For Find me a denial reaches the program only the second time;
 * the web map's is told at once and beacon denials never.
 */
package led.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.View;

import led.android.LedApp;
import led.core.AppPaths;
import led.android.clubsaul.ClubSaulActivity;
import led.gui.Screen;

/** Locations of the device's provider and location permission results reach a LED program. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * Each test starts from the preferences that Taps.freshPreferences sets, which the
     * first-then-second denial checks rely on.
     */
    @Before
    public void freshProcess() throws Exception {
        Taps.freshPreferences();
    }

    /**
     * Builds a GPS fix at the given coordinates with 5 metres accuracy and the current time.
     */
    static Location location(double lat, double lon) {
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Returns the shadow of the application's LocationManager, whose simulateLocation hands fixes
     * to the listeners registered with it.
     */
    static ShadowLocationManager provider() {
        return shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
    }

    /** The device has no Play services: the fallback listener hears Android's location manager. */
    @Test
    public void locationOfTheProviderReachesTheProgramUntilTurnedOff() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<ClubSaulActivity> app = LedApp.start("j49.led");
        View root = app.get().getWindow().getDecorView();

        Screen.click(root, "Find me");
        assertEquals("map", LedApp.appVariable("trigger"));
        // The fix reaches the program only after the main looper has run; position then shows both
        // coordinates with eight decimals.
        provider().simulateLocation(location(52.37, 4.89));
        ShadowLooper.idleMainLooper();
        assertEquals("52.37000000,4.89000000", LedApp.appVariable("position"));

        Screen.click(root, "Status");
        assertEquals("true", LedApp.appVariable("status"));
        assertEquals("true", LedApp.appVariable("permitted"));

        // After Stop, a second fix at other coordinates must not replace position.
        Screen.click(root, "Stop");
        provider().simulateLocation(location(48.85, 2.35));
        ShadowLooper.idleMainLooper();
        assertEquals("52.37000000,4.89000000", LedApp.appVariable("position"));
    }

    /** With Play services installed the locations come through the API client. */
    @Test
    public void withPlayServicesLocationComesThroughTheApiClientUntilTurnedOff() {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        // Installing a package under the Play services name makes the app treat Play services as
        // present.
        shadowOf(application.getPackageManager()).installPackage(services);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<ClubSaulActivity> app = LedApp.start("j49.led");
        View root = app.get().getWindow().getDecorView();

        Screen.click(root, "Find me");
        provider().simulateLocation(location(52.37, 4.89));
        ShadowLooper.idleMainLooper();
        assertEquals("52.37000000,4.89000000", LedApp.appVariable("position"));

        Screen.click(root, "Stop");
        provider().simulateLocation(location(48.85, 2.35));
        ShadowLooper.idleMainLooper();
        assertEquals("52.37000000,4.89000000", LedApp.appVariable("position"));
    }

    @Test
    public void secondDenialReachesOnPermissionDeniedAndAGrantFiresThePendingTrigger() {
        ActivityController<ClubSaulActivity> app = LedApp.start("j49.led");
        View root = app.get().getWindow().getDecorView();
        Screen.click(root, "Find me");
        // The number passed to Taps.answer differs per button: 4 for Find me, 5 for Beacons and 6
        // for the web map.
        Taps.answer(app, 4, PackageManager.PERMISSION_DENIED);
        // A first denial is not told to the program.
        assertNull(LedApp.appVariable("denied"));
        Screen.click(root, "Find me");
        Taps.answer(app, 4, PackageManager.PERMISSION_DENIED);
        assertEquals("LOCATION_DENIED", LedApp.appVariable("denied"));
        // Denials leave trigger unset.
        assertNull(LedApp.appVariable("trigger"));

        Screen.click(root, "Find me");
        // Granting on the shadow before answering makes the granted result match the real
        // permission state; the trigger waiting since the tap then fires.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Taps.answer(app, 4, PackageManager.PERMISSION_GRANTED);
        assertEquals("map", LedApp.appVariable("trigger"));
        provider().simulateLocation(location(52.37, 4.89));
        ShadowLooper.idleMainLooper();
        assertEquals("52.37000000,4.89000000", LedApp.appVariable("position"));
    }

    @Test
    public void webViewDenialIsToldAtOnceAndBeaconDenialNever() {
        ActivityController<ClubSaulActivity> app = LedApp.start("j49.led");
        View root = app.get().getWindow().getDecorView();
        Screen.click(root, "Beacons");
        Taps.answer(app, 5, PackageManager.PERMISSION_DENIED);
        Screen.click(root, "Beacons");
        Taps.answer(app, 5, PackageManager.PERMISSION_DENIED);
        // Beacon denials are not told, even the second time.
        assertNull(LedApp.appVariable("denied"));

        Screen.click(root, "Web map");
        Taps.answer(app, 6, PackageManager.PERMISSION_DENIED);
        // The web map's denial is told on the first answer.
        assertEquals("LOCATION_DENIED_WEBVIEW", LedApp.appVariable("denied"));
        Screen.click(root, "Status");
        assertEquals("false", LedApp.appVariable("status"));
        assertEquals("false", LedApp.appVariable("permitted"));
    }

    @Test
    public void beaconAppWithoutPermissionShowsThePrePermissionDialog() throws Exception {
        ActivityController<ClubSaulActivity> app = LedApp.start("j49.led");
        View root = app.get().getWindow().getDecorView();
        // The beacon settings go into the app cache path; its parent folder is made first, as it
        // may not exist yet.
        File settings = new File(AppPaths.getInstance().buildPath("APP_CACHE/beaconSettings.json", false));
        settings.getParentFile().mkdirs();
        Files.write(settings.toPath(), "{\"BeaconSDKToken\":\"sdk-token\",\"BeaconProvider\":\"cyreVik\"}".getBytes("UTF-8"));
        try {
            Screen.click(root, "Ask first");
            assertEquals("shown", LedApp.appVariable("prePermission"));
        } finally {
            // The settings file is deleted in finally, so it cannot reach later tests even when
            // the assert fails.
            settings.delete();
        }
    }
}
