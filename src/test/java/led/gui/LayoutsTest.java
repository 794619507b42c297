package led.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

import android.graphics.drawable.PaintDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import led.android.LedApp;

/**
 * A page laid out by nested LinearLayouts (LayoutSize weights and dp, margins), a
 * FloatLayout (ViewSize, Position), a PanelView, a ScrollView over a ViewSeries, and a
 * GridLayout of buttons that grow the series and scroll it to the bottom.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    private static String fontOf(TextView view) {
        return ((ShadowLegacyTypeface) Shadow.extract(view.getTypeface())).getFontDescription().getFamilyName();
    }

    @Test
    public void nestedLayoutsPlaceTheirViewsAndButtonsGrowAndScrollTheSeries() {
        View root = LedApp.start("j26.led").get().getWindow().getDecorView();

        // header row: OuterMargin 5, widths 1w and 2w; fonts from the app's assets or the system
        TextView left = Screen.visible(root, "Left");
        TextView right = Screen.visible(root, "Right");
        assertEquals(5, ((View) left.getParent()).getLeft());
        assertEquals(2 * left.getWidth(), right.getWidth(), 1);
        assertEquals("fonts/DejaVuSans.otf", fontOf(left));
        assertEquals("NoSuchFont", fontOf(right));
        assertEquals(20f, left.getTextSize(), 0.01);
        assertEquals(0xFF112233, left.getCurrentTextColor());

        // float layout 120 high under the header, its 5 dp margins and a 10 dp inner margin
        View panel = (View) Screen.visible(root, "In panel").getParent();
        ViewGroup floating = (ViewGroup) panel.getParent();
        assertEquals(5 + 50 + 5 + 10, floating.getTop());
        assertEquals(120, floating.getHeight());
        assertEquals(floating.getWidth() - 10 - 100, panel.getLeft());
        assertEquals(20, panel.getTop());
        assertEquals(40, panel.getHeight());
        assertEquals(0xFF0000FF, ((PaintDrawable) panel.getBackground()).getPaint().getColor());
        TextView under = Screen.visible(root, "Under");
        assertEquals(80, under.getWidth());
        assertEquals(30, under.getHeight());

        // the series shows a row per item; the grid places its second button 100 dp in
        assertTrue(Screen.shown(root).containsAll(java.util.Arrays.asList("Row 0", "Row 1", "Row 2")));
        assertTrue(!Screen.shown(root).contains("Row 3"));
        assertEquals(100, Screen.visible(root, "To bottom").getLeft() - Screen.visible(root, "More rows").getLeft());

        Screen.click(root, "More rows");
        assertTrue(Screen.shown(root).contains("Row 29"));
        android.widget.ScrollView scroller = (android.widget.ScrollView) Screen.visible(root, "Row 29").getParent().getParent();
        assertEquals(0, scroller.getScrollY());
        Screen.click(root, "To bottom");
        assertEquals(30 * 40 - scroller.getHeight(), scroller.getScrollY());
    }

    @Test
    public void aLayoutHiddenByItsDataShowsAgainWhenTheDataSaysNo() {
        View root = LedApp.start("j26hidden.led").get().getWindow().getDecorView();
        assertTrue(Screen.shown(root).contains("Boxed"));
        Screen.click(root, "Hide");
        assertTrue(!Screen.shown(root).contains("Boxed"));
        Screen.click(root, "Show");
        assertTrue(Screen.shown(root).contains("Boxed"));
        // a value that is no boolean leaves the visibility as it was
        Screen.click(root, "Garble");
        assertTrue(Screen.shown(root).contains("Boxed"));
        assertEquals("ran", LedApp.appVariable("after"));
    }
}
