package led.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.view.View;

import led.android.LedApp;
import led.android.clubsaul.ClubSaulActivity;

/**
 * A TabController whose first tab is a NavigationController; NavigationOperation pushes
 * pages onto it and back, pages' back buttons answer the hardware back, and tabs switch.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private static void back(ActivityController<ClubSaulActivity> app) {
        app.get().onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pagesPushAndPopWithTheHardwareBackAndTabsSwitch() throws Exception {
        ActivityController<ClubSaulActivity> app = LedApp.start("j28.led");
        View root = app.get().getWindow().getDecorView();
        assertEquals(Arrays.asList("Home page", "Open details", "Settings tab", "Club Saul"), Screen.shown(root));
        assertEquals("1", LedApp.appVariable("homeShown"));

        Screen.click(root, "Open details");
        assertEquals("created", LedApp.appVariable("details"));
        assertEquals(Arrays.asList("Back", "Details page", "More", "Club Saul"), Screen.shown(root));
        Screen.click(root, "More");
        assertEquals(Arrays.asList("Back to details", "More page", "Club Saul"), Screen.shown(root));

        // each page's back button answers the hardware back while its page shows
        back(app);
        assertEquals(Arrays.asList("Back", "Details page", "More", "Club Saul"), Screen.shown(root));
        back(app);
        assertEquals(Arrays.asList("Home page", "Open details", "Settings tab", "Club Saul"), Screen.shown(root));
        assertEquals("2", LedApp.appVariable("homeShown"));

        Screen.click(root, "Settings tab");
        assertEquals(Arrays.asList("Settings page", "Home tab", "Club Saul"), Screen.shown(root));
        Screen.click(root, "Home tab");
        assertEquals(Arrays.asList("Home page", "Open details", "Settings tab", "Club Saul"), Screen.shown(root));

        // on the root page the hardware back leaves the app, once 2 s have passed since a page's
        // back button took one
        back(app);
        assertFalse(app.get().isFinishing());
        Thread.sleep(2100);
        back(app);
        assertTrue(app.get().isFinishing());
    }
}
