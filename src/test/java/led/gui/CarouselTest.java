/*
 * Starts a program with two view pagers and checks that paging works. The first pager must start
 * on item 1, show its centred cell at 0.8 scale, page to item 2 on a leftward swipe and shrink the
 * cell that moved off centre. Clicks on the centred cells must reach the program's variables. The
 * second pager must page the same way.
 */
package led.gui;

import static led.gui.Screen.swipe;
import static led.gui.Screen.withText;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.support.v4.view.ViewPager;
import android.view.View;

import led.android.LedApp;
import led.android.clubsaul.ClubSaulActivity;

/** Carousels page through their items, the centred cell large, and click the centred item. */
@RunWith(RobolectricTestRunner.class)
public class CarouselTest {

    @Test
    public void carouselsPageThroughTheirItemsAndClickTheCentredOne() {
        ActivityController<ClubSaulActivity> app = LedApp.start("j32.led");
        View root = app.get().getWindow().getDecorView();
        // texts lays the screen out at 480x800 first; these five are the first pager's three
        // cells, then the second pager's two.
        assertEquals(Arrays.asList("Green #1", "Red #0", "Blue #2", "Spring", "Summer"),
                Screen.texts(root).subList(0, 5));
        List<ViewPager> pagers = Screen.find(root, ViewPager.class);
        ViewPager carousel = pagers.get(0);
        // The carousel starts at its Index, the centred cell shown larger.
        assertEquals(1, carousel.getCurrentItem());
        assertEquals(0.8f, withText(root, "Green #1").getScaleX(), 0.01f);
        withText(root, "Green #1").performClick();
        assertEquals("Green", LedApp.appVariable("clicked"));

        // Dragging from x 400 to x 50 moves the content left, which turns the first pager from
        // item 1 to item 2.
        swipe(carousel, 400, 50);
        // 800 ms at one frame per 16 ms is 50 drawn frames, enough for the page to settle and the
        // cells to rescale.
        Screen.frames(root, 800);
        assertEquals(2, carousel.getCurrentItem());
        assertEquals(0.8f, withText(root, "Blue #2").getScaleX(), 0.01f);
        // Once Blue is centred, Green sits beside it at the smaller 0.6 scale.
        assertEquals(0.6f, withText(root, "Green #1").getScaleX(), 0.01f);
        withText(root, "Blue #2").performClick();
        assertEquals("Blue", LedApp.appVariable("clicked"));

        ViewPager org = pagers.get(1);
        swipe(org, 400, 50);
        Screen.frames(root, 800);
        assertEquals(1, org.getCurrentItem());
        withText(root, "Summer").performClick();
        assertEquals("Summer", LedApp.appVariable("season"));
    }
}
