package led.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;

import led.android.LedApp;

/**
 * J25: a page built from a profile (InflateIViewController over a NamedIViewController over a
 * ViewController), a view shared through NamedIGUI, and the GUIOperation steps that buttons run.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesAndControllersTest {

    private static int fill(android.view.View view) {
        return ((PaintDrawable) ((LayerDrawable) view.getBackground()).getDrawable(0)).getPaint().getColor();
    }

    @Test
    public void pageFromProfileShowsAndButtonsUpdateRestyleAndRebuildIt() {
        ScreenDriver screen = new ScreenDriver(LedApp.start("j25.led").get().getWindow().getDecorView());
        // OnCreate ran once when the page was set up, OnViewDidAppear once it was shown
        assertEquals("1", LedApp.appVariable("created"));
        assertEquals("yes", LedApp.appVariable("appeared"));
        assertTrue(screen.texts().contains("Count 0"));
        assertTrue(screen.texts().contains("Shared 0"));

        // UpdateViewContent refreshes only the counter
        screen.click("Add");
        assertEquals("1", LedApp.appVariable("count"));
        assertTrue(screen.texts().contains("Count 1"));
        assertTrue(screen.texts().contains("Shared 0"));

        // UpdateControllerContent refreshes the whole page, the shared label too
        screen.click("Update page");
        assertTrue(screen.texts().contains("Shared 1"));

        // SetViewStyle applies the new background colour, RefreshViewContent the new count
        assertEquals(0xFFFFFFFF, fill(screen.find("Shared 1")));
        screen.click("Restyle");
        assertEquals(0xFF00FF00, fill(screen.find("Shared 2")));
        assertTrue(screen.texts().contains("Count 1"));

        // Refresh drops the inflated controller; InitializeController sets up a new one
        screen.click("Rebuild");
        assertEquals("2", LedApp.appVariable("created"));
    }
}
