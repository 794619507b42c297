/*
 * Starts the launcher activity in Robolectric and checks the texts on screen and the variables
 * that the program's hooks set on its AppGUI, read through LedApp.appVariable. One test drives the
 * activity through pause and stop, then restart and resume, and checks the state variable after
 * each step. Another starts the app with a program from the test assets. The last uses a subclass
 * whose assets are empty during onCreate, to check that a missing background leaves the image
 * empty while the app still shows its first page.
 */
package led.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import led.android.clubsaul.ClubSaulActivity;

/** The app starts and shows its first page. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsShowsFirstPageAndRunsLifecycleHooks() {
        // setup creates, starts and resumes the activity and makes it visible, so the first page
        // is already built.
        ActivityController<ClubSaulActivity> app = Robolectric.buildActivity(ClubSaulActivity.class).setup();
        List<String> texts = StartApp.visibleTexts(app.get().getWindow().getDecorView());
        assertTrue(texts.contains("Welcome to Club Saul"));
        assertTrue(texts.contains("Start"));
        assertEquals("OnLoad", LedApp.appVariable("loaded"));
        assertEquals("OnRootControllerLoaded", LedApp.appVariable("rootLoaded"));

        // Pausing and stopping is expected to make the program set state to "background". Resuming
        // sets it back to "active".
        app.pause().stop();
        assertEquals("background", LedApp.appVariable("state"));
        app.restart().resume();
        assertEquals("active", LedApp.appVariable("state"));
    }

    @Test
    public void startsWithAProgramGivenAsInput() {
        ActivityController<ClubSaulActivity> app = LedApp.start("hello.led");
        assertTrue(StartApp.visibleTexts(app.get().getWindow().getDecorView()).contains("Hello from a test program"));
        assertEquals("yes", LedApp.appVariable("loaded"));
    }

    /** The launcher activity, whose assets are empty while it is created: no led/default. */
    public static class NoBackgroundActivity extends ClubSaulActivity {
        /**
         * Only true while onCreate runs, so only assets requested during creation come out empty.
         * Later requests get the real assets.
         */
        private boolean creating;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            creating = true;
            super.onCreate(savedInstanceState);
            creating = false;
        }

        @Override
        public AssetManager getAssets() {
            try {
                // An AssetManager made through its no-argument constructor is taken here as one
                // with no asset paths.
                return creating ? AssetManager.class.getDeclaredConstructor().newInstance() : super.getAssets();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void missingBackgroundAssetLeavesEmptyImageViewAndStillStarts() throws Exception {
        ActivityController<NoBackgroundActivity> app = Robolectric.buildActivity(NoBackgroundActivity.class).setup();
        // The frame with this id is expected to hold the background ImageView as its first child.
        FrameLayout frame = (FrameLayout) app.get().findViewById(1048576);
        assertNull(((ImageView) frame.getChildAt(0)).getDrawable());
        assertTrue(StartApp.visibleTexts(frame).contains("Welcome to Club Saul"));
    }
}
