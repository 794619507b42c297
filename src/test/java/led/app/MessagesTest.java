/*
 * Drives a LED program started from j46_messages.led the way a host app would: the test
 * application broadcasts each message, and a receiver registered before the program starts
 * collects the program's answers in the order they arrive. The program's "log" app variable shows
 * which messages it has handled. The activity is paused and stopped between two messages to check
 * that a message sent while stopped is handled only after the activity resumes. A final "close"
 * message is checked for finishing the activity with RESULT_OK and a HOME result intent.
 */
package led.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import led.android.LedApp;
import led.android.clubsaul.ClubSaulActivity;

/**
 * Messages from the host app (broadcast led.android.RECIEVE_MESSAGE) reach the LED OnMessage
 * hook, at once or on return when they come while the app is stopped; app.QuickPayAppOperation
 * answers the host with a broadcast, or closes the app with the screen to show.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Idling the main looper after the broadcast delivers it before send returns, so the
     * assertions that follow already see its effect.
     */
    private static void send(String text) {
        Intent message = new Intent("led.android.RECIEVE_MESSAGE");
        message.putExtra("led.celleb.MESSAGE", text);
        RuntimeEnvironment.getApplication().sendBroadcast(message);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void hostMessagesReachTheProgramAndItAnswers() {
        Application host = RuntimeEnvironment.getApplication();
        final List<String> answers = new ArrayList<String>();
        host.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getStringExtra("from.led.MESSAGE"));
            }
        }, new IntentFilter("from.led.MESSAGE"));

        ActivityController<ClubSaulActivity> app = LedApp.start("j46_messages.led");
        send("hi");
        // The log starts as "-", and each handled message is appended in brackets, so "hi" gives
        // -[hi].
        assertEquals("-[hi]", LedApp.appVariable("log"));
        // The program's answer is a separate broadcast that needs another pass of the main looper
        // before the receiver sees it.
        ShadowLooper.idleMainLooper();
        assertEquals("[hi]", answers.toString());

        app.pause().stop();
        send("later");
        // While the activity is stopped, "later" has not reached the program yet.
        assertEquals("-[hi]", LedApp.appVariable("log"));
        app.restart().start().resume();
        // The held message is handled only once the activity has resumed and the looper runs,
        // which appends [later] and sends a second answer.
        ShadowLooper.idleMainLooper();
        assertEquals("-[hi][later]", LedApp.appVariable("log"));
        assertEquals("[hi, later]", answers.toString());

        send("close");
        assertTrue(app.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(app.get()).getResultCode());
        assertEquals("led.quickpay.HOME", shadowOf(app.get()).getResultIntent().getAction());
    }
}
