package led.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.Tracker;

import led.android.LedApp;

/**
 * analytics.AnalyticsOperation inits the trackers of an analytics.AnalyticsManager and sends
 * a hit to each; ComoApplication starts AppsFlyer only when the app has a key.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** What a stand-in keeps, as its service would have received it. */
    private static Object kept(Object standIn, String field) throws Exception {
        Field f = standIn.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(standIn);
    }

    /** The stand-in lives as long as the test JVM: it forgets each test's app. */
    @After
    public void forgetAppsFlyer() throws Exception {
        for (String field : new String[] {"devKey", "conversionListener", "tracking"}) {
            Field f = AppsFlyerLib.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(AppsFlyerLib.getInstance(), field.equals("tracking") ? Boolean.FALSE : null);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void programInitsTrackersAndSendsAHit() throws Exception {
        LedApp.start("j47_analytics.led");
        List<String> ids = new ArrayList<String>();
        for (Tracker tracker : AnalyticsManager.trackers) {
            ids.add((String) kept(tracker, "trackingId"));
            List<Map<String, String>> hits = (List<Map<String, String>>) kept(tracker, "hits");
            assertEquals(1, hits.size());
            assertEquals("screenview", hits.get(0).get("&t"));
            assertEquals("Menu", hits.get(0).get("&cd"));
        }
        assertEquals("[UA-100-1, UA-200-2]", ids.toString());
        // without a key in the app's resources AppsFlyer is not started
        assertNull(kept(AppsFlyerLib.getInstance(), "devKey"));
        assertFalse((Boolean) kept(AppsFlyerLib.getInstance(), "tracking"));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void appWithAKeyStartsAppsFlyer() throws Exception {
        assertEquals("af-key-123", kept(AppsFlyerLib.getInstance(), "devKey"));
        assertTrue((Boolean) kept(AppsFlyerLib.getInstance(), "tracking"));
    }
}
