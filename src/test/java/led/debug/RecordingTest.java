package led.debug;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.appsee.Appsee;

import led.android.LedApp;
import led.android.clubsaul.ClubSaulActivity;

/**
 * VideoRecordingOperation hands its EnableRecording event to MainActivity, which passes it
 * on to Appsee when the session starts, and straight to Appsee while a session is active.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /** The events the Appsee stand-in was given. */
    @SuppressWarnings("unchecked")
    static List<Object[]> appseeEvents() throws Exception {
        Field events = Appsee.class.getDeclaredField("events");
        events.setAccessible(true);
        return (List<Object[]>) events.get(null);
    }

    @Test
    public void recordingEventReachesAppseeOnceASessionRuns() throws Exception {
        appseeEvents().clear();
        // the program stores the Appsee token on load and sends the event each time it becomes
        // active; without a token no session runs, so MainActivity keeps the event
        ActivityController<ClubSaulActivity> controller = LedApp.start("j56.led");
        assertEquals("1", LedApp.appVariable("visits"));
        assertEquals(0, appseeEvents().size());

        // back in the foreground the session starts with the token: the kept event goes first
        controller.pause().resume();
        assertEquals("2", LedApp.appVariable("visits"));
        List<String> sent = new ArrayList<String>();
        for (Object[] event : appseeEvents()) {
            Map<?, ?> properties = (Map<?, ?>) event[1];
            assertEquals("EnableRecording", event[0]);
            assertEquals("member-7", properties.get("CommonExtID"));
            sent.add((String) properties.get("LocationId"));
        }
        assertEquals("[visit-1, visit-2]", sent.toString());
    }
}
