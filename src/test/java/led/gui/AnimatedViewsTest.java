/*
 * Starts the j39.led app and checks that its animated view shows the named slides in turn,
 * switching every five seconds on the main looper's clock. Views are read from the RelativeLayout
 * that holds them. Its last child is the overlay and its second-to-last child is the page in
 * front.
 */
package led.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import led.android.LedApp;
import led.android.clubsaul.ClubSaulActivity;

/** Animated views cycle through the named views under their overlay, fading each one in. */
@RunWith(RobolectricTestRunner.class)
public class AnimatedViewsTest {

    /** The text of the page just under the overlay, the frontmost one shown. */
    private static String front(RelativeLayout slides) {
        // Relies on the pages being TextViews and on the overlay staying the last child.
        View page = slides.getChildAt(slides.getChildCount() - 2);
        return ((TextView) page).getText().toString();
    }

    private static void runClock(long millis) {
        // Advances the clock of Robolectric's paused main looper so that scheduled switches run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void cyclesThroughTheNamedViewsEverySpeedSeconds() {
        ActivityController<ClubSaulActivity> app = LedApp.start("j39.led");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("First,Second", LedApp.appVariable("slides"));
        View root = app.get().getWindow().getDecorView();
        RelativeLayout slides = Screen.visible(root, RelativeLayout.class, null);
        View overlay = slides.getChildAt(slides.getChildCount() - 1);
        // The overlay is a translucent black layer drawn over the pages.
        assertEquals(0x33000000, ((ColorDrawable) overlay.getBackground()).getColor());
        assertEquals("First slide", front(slides));
        assertTrue(Screen.shown(root).contains("First slide"));

        // 4900 ms is still before the first switch; 200 ms more passes five seconds, which brings
        // the second slide to the front. Another 5000 ms wraps back to the first slide.
        runClock(4900);
        assertEquals("First slide", front(slides));
        runClock(200);
        assertEquals("Second slide", front(slides));
        runClock(5000);
        assertEquals("First slide", front(slides));
        // The overlay is still on top after the pages change places.
        assertEquals(overlay, slides.getChildAt(slides.getChildCount() - 1));
    }
}
