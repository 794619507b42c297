package led.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.View;

import led.android.LedApp;

/**
 * A page built from a profile (InflateIViewController over a NamedIViewController over a
 * ViewController), a view shared through NamedIGUI, and the GUIOperation steps that buttons run.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesAndControllersTest {

    private static int fill(View view) {
        return ((PaintDrawable) ((LayerDrawable) view.getBackground()).getDrawable(0)).getPaint().getColor();
    }

    @Test
    public void pageFromProfileShowsAndButtonsUpdateRestyleAndRebuildIt() {
        View root = LedApp.start("j25.led").get().getWindow().getDecorView();
        // OnCreate ran once when the page was set up, OnViewDidAppear once it was shown
        assertEquals("1", LedApp.appVariable("created"));
        assertEquals("yes", LedApp.appVariable("appeared"));
        assertTrue(Screen.shown(root).contains("Count 0"));
        assertTrue(Screen.shown(root).contains("Shared 0"));

        // UpdateViewContent refreshes only the counter
        Screen.click(root, "Add");
        assertEquals("1", LedApp.appVariable("count"));
        assertTrue(Screen.shown(root).contains("Count 1"));
        assertTrue(Screen.shown(root).contains("Shared 0"));

        // UpdateControllerContent refreshes the whole page, the shared label too
        Screen.click(root, "Update page");
        assertTrue(Screen.shown(root).contains("Shared 1"));

        // SetViewStyle applies the new background colour, RefreshViewContent the new count
        assertEquals(0xFFFFFFFF, fill(Screen.visible(root, "Shared 1")));
        Screen.click(root, "Restyle");
        assertEquals(0xFF00FF00, fill(Screen.visible(root, "Shared 2")));
        assertTrue(Screen.shown(root).contains("Count 1"));

        // Refresh drops the inflated controller; InitializeController sets up a new one
        Screen.click(root, "Rebuild");
        assertEquals("2", LedApp.appVariable("created"));
    }
}
