package led.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import led.android.LedApp;
import led.android.MainActivity;
import led.android.clubsaul.ClubSaulActivity;
import led.core.LedData;
import led.core.ScopedElement;

/**
 * A label, an asset image, a file image downloaded from a local HTTP server, a progress bar,
 * buttons that click with their row's data, a guarded button and a button that serves as the
 * hardware back button.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private static Bitmap bitmapOf(ImageView view) {
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Lets the image tasks and loads of the page finish. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void widgetsShowTheirDataAndButtonsDriveTheProgram() throws Exception {
        BufferedImage png = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(png, "png", bytes);
        final byte[] body = bytes.toByteArray();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/photo.png", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            ActivityController<ClubSaulActivity> app = LedApp.start("j27.led");
            // the program asks this server for its photo
            ((ScopedElement) MainActivity.guiHost).setVariable("server",
                    LedData.fromObject("http://127.0.0.1:" + server.getAddress().getPort()));
            View root = app.get().getWindow().getDecorView();
            settle();

            TextView label = Screen.visible(root, "Fish & chips");
            assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, label.getGravity());
            assertEquals(1, label.getMaxLines());
            assertEquals(18f, label.getTextSize(), 0.01);
            assertEquals(0xFF0000FF, label.getCurrentTextColor());
            assertEquals(0xFF000000, label.getShadowColor());
            assertEquals(2f, label.getShadowDy(), 0.01);
            assertTrue(label.getShadowRadius() > 0);

            ViewGroup page = (ViewGroup) label.getParent();
            ImageView asset = (ImageView) page.getChildAt(1);
            ImageView photo = (ImageView) page.getChildAt(2);
            ProgressBar progress = (ProgressBar) page.getChildAt(3);
            assertEquals(64, bitmapOf(asset).getWidth());
            assertNull(bitmapOf(photo));
            assertEquals(25, progress.getProgress());

            // each row's button clicks with its row's data
            Screen.click(root, "Pick 2");
            assertEquals("2", LedApp.appVariable("picked"));

            // a second click within a second is dropped
            Thread.sleep(1100);
            Screen.click(root, "Tap");
            Screen.click(root, "Tap");
            assertEquals("1", LedApp.appVariable("taps"));
            assertEquals(50, progress.getProgress());

            Screen.click(root, "Download");
            settle();
            assertEquals(20, bitmapOf(photo).getWidth());
            assertEquals(10, bitmapOf(photo).getHeight());

            app.get().onBackPressed();
            assertEquals("pressed", LedApp.appVariable("back"));
            assertTrue(!app.get().isFinishing());
        } finally {
            server.stop(0);
        }
    }
}
