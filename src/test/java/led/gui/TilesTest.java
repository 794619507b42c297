package led.gui;

import static led.gui.Screen.idle;
import static led.gui.Screen.swipe;
import static led.gui.Screen.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ViewFlipper;

import led.android.LedApp;
import led.android.clubsaul.ClubSaulActivity;

/** Tile containers with their collections and tiles, and tile view pagers. */
@RunWith(RobolectricTestRunner.class)
public class TilesTest {

    /**
     * Robolectric's ViewAnimator shadow switches a flipper's children without animating them: the
     * flipper's in-animation is played on the child it now shows, as the device would.
     */
    static void playFlip(View root) {
        for (ViewFlipper flipper : Screen.find(root, ViewFlipper.class)) {
            if (flipper.getInAnimation() != null && !flipper.getInAnimation().hasStarted()) {
                flipper.getCurrentView().startAnimation(flipper.getInAnimation());
            }
        }
        idle(1100);
    }

    @Test
    public void tileContainerShowsCollectionsAndTilesClickSwipeAndFlip() {
        ActivityController<ClubSaulActivity> app = LedApp.start("j31.led");
        View root = app.get().getWindow().getDecorView();
        List<String> texts = Screen.texts(root);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Tile background", "News", "Offer 1")));
        assertFalse(texts.contains("Offer 2"));
        assertEquals("Home", LedApp.appVariable("collection"));
        idle(500);

        // A tile's click carries its place in the collection.
        ((View) withText(root, "Offer 1").getParent().getParent()).performClick();
        assertEquals("tile 1", LedApp.appVariable("clicked"));
        ((View) withText(root, "News").getParent()).performClick();
        assertEquals("tile 0", LedApp.appVariable("clicked"));

        // An operation shows the tile's second page.
        withText(root, "Second offer").performClick();
        assertEquals("1", LedApp.appVariable("willShow"));
        playFlip(root);
        texts = Screen.texts(root);
        assertTrue(texts.toString(), texts.contains("Offer 2"));
        assertFalse(texts.contains("Offer 1"));

        // A swipe to the left goes on to the next page, round to the first.
        swipe((View) withText(root, "Offer 2").getParent().getParent(), 300, 20);
        assertEquals("Next", LedApp.appVariable("swiped"));
        assertEquals("0", LedApp.appVariable("willShow"));
        idle(500);
        assertTrue(Screen.texts(root).contains("Offer 1"));

        // The container swaps in a collection built from its profile.
        withText(root, "More").performClick();
        assertEquals("More", LedApp.appVariable("collection"));
        texts = Screen.texts(root);
        assertTrue(texts.toString(), texts.contains("Help"));
        assertFalse(texts.contains("News"));
    }

    @Test
    public void tileViewPagerPagesBySwipesAndClicks() {
        ActivityController<ClubSaulActivity> app = LedApp.start("j31pager.led");
        View root = app.get().getWindow().getDecorView();
        assertTrue(Screen.texts(root).containsAll(Arrays.asList("Page 1", "Single page")));
        ViewPager pager = Screen.find(root, ViewPager.class).get(0);
        swipe(pager, 400, 50);
        idle(600);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Next", LedApp.appVariable("swiped"));
        assertEquals("1", LedApp.appVariable("willShow"));
        swipe(pager, 50, 400);
        idle(600);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Previous", LedApp.appVariable("swiped"));
        assertEquals("0", LedApp.appVariable("willShow"));
        // A swipe is no tap; a tap on a swipeable pager runs its OnClick with the TileKey.
        assertNull(LedApp.appVariable("clicked"));
        Screen.tap(pager, 5, 5);
        assertEquals("swipeable 0", LedApp.appVariable("clicked"));

        // A tap on a tile view pager runs its OnClick with the TileKey.
        Screen.tap((View) withText(root, "Single page").getParent(), 5, 5);
        assertEquals("pager 0", LedApp.appVariable("clicked"));
    }
}
