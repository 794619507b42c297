/*
 * Starts the app on one program and drives its operations in order on a single activity. Clicking
 * "News" must start a view intent for a web address. "Call us" must first ask for the call
 * permission and start the call only once the grant result arrives. "Load" must set the greeting
 * variable, and "Quit" must finish the activity. Every check reads the same shadow's queue of
 * started activities, so each step has to take its own intents before the next step runs.
 */
package led.gui;

import static led.gui.Screen.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import led.android.LedApp;
import led.android.clubsaul.ClubSaulActivity;

/** App operations open a URL, call a number after the permission request, load PTBEs and close the app. */
@RunWith(RobolectricTestRunner.class)
public class AppOperationTest {

    @Test
    public void opensUrlCallsAfterPermissionLoadsProfilesAndCloses() {
        ActivityController<ClubSaulActivity> app = LedApp.start("j40.led");
        ShadowActivity screen = shadowOf(app.get());
        View root = app.get().getWindow().getDecorView();

        click(root, "News");
        Intent view = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://clubsaul.example/news", view.getDataString());

        click(root, "Call us");
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, screen.getNextStartedActivity().getAction());
        // Before the grant, the permission request is the only thing started; no call intent may
        // slip out ahead of it.
        assertNull(screen.getNextStartedActivity());
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        // The result at 48 is delivered with this same code 3, so the app can match the answer to
        // its request.
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        // The pause and resume around the grant stand for the system's permission dialog covering
        // the activity.
        app.pause();
        // Robolectric's grant makes a permission check made while the result is handled see
        // CALL_PHONE as granted.
        screen.grantPermissions(Manifest.permission.CALL_PHONE);
        app.get().onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        app.resume();
        Intent call = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:035551234", call.getDataString());

        click(root, "Load");
        assertEquals("Shalom Saul", LedApp.appVariable("greeting"));

        click(root, "Quit");
        assertTrue(app.get().isFinishing());
    }
}
