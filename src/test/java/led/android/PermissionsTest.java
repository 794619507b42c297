/*
 * Checks how permission answers reach a LED program. Each test writes a beacon settings file,
 * starts the app with a test program through LedApp.start, and clicks labelled buttons. It then
 * reads the program's "denied", "prompt" and "checked" variables and the latest alert dialog.
 * Answers are simulated by pausing the activity, passing a result to onRequestPermissionsResult,
 * and resuming. AppPreferences keeps its permission flags for the whole JVM, so they are cleared
 * before each test. That makes each first-time dialog behave as if it were new.
 */
package led.android;

import static led.gui.Screen.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;

import led.android.clubsaul.ClubSaulActivity;
import led.core.AppPaths;
import led.settings.AppPreferences;

/** Permission results reach the program's OnPermissionDenied hook and its pre-permission dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    /** The user answers the last permission request: the activity pauses for the system dialog and resumes. */
    private static void answer(ActivityController<ClubSaulActivity> app, int result) {
        // Takes the request code and permissions from the last request, so the answer matches what
        // the program asked for.
        ShadowActivity.PermissionsRequest request = shadowOf(app.get()).getLastRequestedPermission();
        // The pause and resume around the result stand for the system dialog covering the
        // activity.
        app.pause();
        app.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        app.resume();
    }

    /** AppPreferences is a process-wide singleton: tests in one JVM start from unset flags. */
    @Before
    public void clearPermissionFlags() {
        AppPreferences preferences = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        preferences.setCallDenied(false);
        preferences.setPermissionsAsked(false);
        preferences.setPrePermissionDialogShown(false);
    }

    private static void writeBeaconSettings() throws Exception {
        // The settings file goes into the app's cache path before the app starts, so the program
        // finds beacon settings when "Beacons" is clicked.
        File file = new File(AppPaths.getInstance().buildPath("APP_CACHE/beaconSettings.json", false));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "{\"BeaconSDKToken\":\"t1\",\"BeaconProvider\":\"cyreVik\"}".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void deniedPermissionsReachTheProgramAndAskedLocationGivesTheDialogWithoutLocation() throws Exception {
        writeBeaconSettings();
        ActivityController<ClubSaulActivity> app = LedApp.start("j48.led");
        View root = app.get().getWindow().getDecorView();

        // an interrupted request comes back with no permissions and no results
        click(root, "Call us");
        // Keeps the code of the request that the click made, so the empty answer below is
        // delivered to that request.
        int requestCode = shadowOf(app.get()).getLastRequestedPermission().requestCode;
        app.pause();
        // Empty permission and result arrays are how an interrupted request comes back. The test
        // expects the program's denied variable to stay unset.
        app.get().onRequestPermissionsResult(requestCode, new String[0], new int[0]);
        app.resume();
        assertNull(LedApp.appVariable("denied"));

        click(root, "Call us");
        answer(app, PackageManager.PERMISSION_DENIED);
        // A first denial of the call permission is expected to leave "denied" unset. Only the
        // second one reaches the hook.
        assertNull(LedApp.appVariable("denied"));
        click(root, "Call us");
        answer(app, PackageManager.PERMISSION_DENIED);
        assertEquals("CALL_PHONE_DENIED", LedApp.appVariable("denied"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Please allow it in the settings (CALL_PHONE_DENIED)", shadowOf(dialog).getMessage().toString());
        // Closes the dialog with its positive button before the next click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        click(root, "Map");
        answer(app, PackageManager.PERMISSION_DENIED);
        // A denied location request is reported as "LOCATION_DENIED_WEBVIEW".
        assertEquals("LOCATION_DENIED_WEBVIEW", LedApp.appVariable("denied"));

        click(root, "Beacons");
        // Because location was denied earlier, the pre-permission prompt is the one without
        // location.
        assertEquals("asked: without location", LedApp.appVariable("prompt"));
    }

    @Test
    public void theFirstPrePermissionDialogAsksWithLocationOnlyOnce() throws Exception {
        writeBeaconSettings();
        ActivityController<ClubSaulActivity> app = LedApp.start("j48.led");
        View root = app.get().getWindow().getDecorView();
        click(root, "Beacons");
        assertEquals("asked: with location", LedApp.appVariable("prompt"));
        click(root, "Beacons");
        // The second click keeps the first prompt's text, because the first-time dialog with
        // location is only shown once.
        assertEquals("asked: with location", LedApp.appVariable("prompt"));
    }

    @Test
    public void aProgramWithoutTheFirstTimeDialogGoesOnWhenItIsDue() throws Exception {
        writeBeaconSettings();
        ActivityController<ClubSaulActivity> app = LedApp.start("j48-one-dialog.led");
        View root = app.get().getWindow().getDecorView();
        click(root, "Beacons");
        assertNull(LedApp.appVariable("prompt"));
        // This program has no first-time dialog, so no prompt is set and the flow goes straight on
        // to the check.
        assertEquals("yes", LedApp.appVariable("checked"));
    }
}
