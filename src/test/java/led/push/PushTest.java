package led.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import led.android.LedApp;
import led.android.clubsaul.ClubSaulActivity;
import led.android.comoapp.Service.FirebaseInstanceIDService;
import led.android.comoapp.Service.FirebaseMessagingService;
import led.settings.AppPreferences;

/**
 * The push token reaches the LED program and the preferences; push.PushOperation registers
 * and reports the status; a message reaches OnPushReceived at once in the foreground, and in the
 * background through a notification and its tap.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static AppPreferences preferences() {
        return AppPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    @Before
    public void newProcess() throws Exception {
        Field instance = AppPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void deliver(String title, String body, String pushdata) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        message.putExtra("gcm.notification.title", title);
        message.putExtra("gcm.notification.body", body);
        message.putExtra("pushdata", pushdata);
        Robolectric.buildService(FirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void tokensAndMessagesReachTheProgram() throws Exception {
        // the program registers on load; the activity then stores a valid token
        ActivityController<ClubSaulActivity> app = LedApp.start("j45_push.led");
        assertEquals("yes", LedApp.appVariable("registered"));
        assertEquals("true", LedApp.appVariable("enabled"));
        for (int i = 0; i < 100 && preferences().getFcmToken() == null; i++) {
            Thread.sleep(20);
        }
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, preferences().getFcmToken());

        // a refreshed token is stored and handed to OnPushTokenRefreshed
        FirebaseInstanceId.getInstance().deleteInstanceId();
        Robolectric.buildService(FirebaseInstanceIDService.class).create().startCommand(0, 1);
        String refreshed = FirebaseInstanceId.getInstance().getToken();
        assertTrue(!refreshed.equals(token));
        assertEquals(refreshed, preferences().getFcmToken());
        assertEquals(refreshed, LedApp.appVariable("token"));

        // in the foreground a message goes straight to OnPushReceived
        NotificationManager nm = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(nm);
        deliver("Club Saul", "Happy hour 50%", "{\"offer\":\"A12\"}");
        assertEquals("active Club Saul: Happy hour 50% (A12)", LedApp.appVariable("push"));
        assertEquals(0, notifications.size());
        // a message with a title and no body text still reaches the hook
        deliver("Club Saul", null, "{\"offer\":\"C3\"}");
        assertTrue(LedApp.appVariable("push").contains("(C3)"));
        deliver("Club Saul", "Happy hour 50%", "{\"offer\":\"A12\"}");

        // in the background it is shown as a notification; its tap brings the app back to the hook
        app.pause().stop();
        deliver("Club Saul", "Doors open", "{\"offer\":\"B7\"}");
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Doors open", shadowOf(shown).getContentText());
        assertEquals("push", shown.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("push").getImportance());
        assertTrue(LedApp.appVariable("push").contains("A12"));
        assertTrue(shadowOf(shown.contentIntent).isImmutable());

        shown.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ClubSaulActivity.class.getName(), tap.getComponent().getClassName());
        app.restart().start().resume();
        assertEquals("active Club Saul: Doors open (B7)", LedApp.appVariable("push"));
        assertEquals(0, notifications.size());

        // the next start registers with the stored token
        app.pause().stop().destroy();
        LedApp.start("j45_push.led");
        assertEquals(refreshed, LedApp.appVariable("token"));
    }
}
