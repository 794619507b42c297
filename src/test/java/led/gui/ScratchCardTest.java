package led.gui;

import static led.gui.Screen.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import led.android.LedApp;
import led.core.AppPaths;
import led.android.clubsaul.ClubSaulActivity;

/** A scratch card clears where it is scratched and reports the cleared share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchCardTest {

    @Test
    public void scratchingTheCardReportsTheClearedShare() throws IOException {
        // The card's image, a red square (zero bytes in each pixel, none of them cleared), where
        // the program names it: under the app's data.
        File image = new File(AppPaths.getInstance().buildPath("APP_DATA/j37/card.png", false));
        image.getParentFile().mkdirs();
        BufferedImage red = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                red.setRGB(x, y, 0xFFCC0000);
            }
        }
        ImageIO.write(red, "png", image);

        ActivityController<ClubSaulActivity> app = LedApp.start("j37.led");
        View root = app.get().getWindow().getDecorView();
        Screen.layout(root);
        // A fresh card is all covered.
        assertEquals(0, Double.parseDouble(LedApp.appVariable("scratched")), 0);

        // A 40 px stroke across the card clears a twentieth of it or so.
        ScratchView card = Screen.find(root, ScratchView.class).get(0);
        float y = card.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, card.getWidth() / 2f, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, card.getWidth(), y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, card.getWidth(), y, 0));
        double cleared = Double.parseDouble(LedApp.appVariable("scratched"));
        assertTrue("cleared " + cleared, cleared >= 3 && cleared <= 8);

        // The operation covers the card again.
        withText(root, "New card").performClick();
        assertEquals(0, Double.parseDouble(LedApp.appVariable("scratched")), 0);
    }

    @Test
    public void aCardWithoutItsImageStillLaysOut() {
        new File(AppPaths.getInstance().buildPath("APP_DATA/j37/card.png", false)).delete();
        View root = LedApp.start("j37.led").get().getWindow().getDecorView();
        Screen.layout(root);
        assertTrue(Screen.shown(root).contains("New card"));
    }
}
