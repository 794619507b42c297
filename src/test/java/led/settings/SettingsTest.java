package led.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import led.android.LedApp;
import led.android.clubsaul.ClubSaulActivity;

/**
 * AppPreferences keeps the camera denial across a restart of the app, so the second denial
 * reaches the LED OnPermissionDenied hook, whose settings.SettingsOperation opens the app's
 * settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The system answers the camera request (code 1) with a denial while the app is paused. */
    private static void denyCamera(ActivityController<ClubSaulActivity> app) {
        app.pause();
        app.get().onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        app.resume();
    }

    /** A new process: the preferences are read afresh from storage. */
    private static void newProcess() throws Exception {
        Field instance = AppPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void secondDenialAfterRestartOpensTheAppSettings() throws Exception {
        newProcess();
        ActivityController<ClubSaulActivity> app = LedApp.start("j43_settings.led");
        denyCamera(app);
        assertNull(LedApp.appVariable("denied"));
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        app.pause().stop().destroy();

        newProcess();
        app = LedApp.start("j43_settings.led");
        denyCamera(app);
        assertEquals("CAMERA_DENIED", LedApp.appVariable("denied"));
        Intent settings = shadowOf(app.get()).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:led.android.clubsaul", settings.getDataString());
    }
}
