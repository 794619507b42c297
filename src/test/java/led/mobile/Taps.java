package led.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import led.android.clubsaul.ClubSaulActivity;
import led.settings.AppPreferences;

/** What a user does on the started app, and a fresh start of the app's process. */
public class Taps {

    /** The preferences singleton keeps the first test's preferences: a new process starts without. */
    public static void freshPreferences() throws Exception {
        Field instance = AppPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * The user answers the app's last permission request: the activity is paused while the system
     * asks, gets the result and is resumed.
     */
    public static void answer(ActivityController<ClubSaulActivity> app, int requestCode, int... grants) {
        ShadowActivity.PermissionsRequest request = shadowOf(app.get()).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        app.pause();
        app.get().onRequestPermissionsResult(requestCode, request.requestedPermissions, grants);
        app.resume();
        ShadowLooper.idleMainLooper();
    }
}
