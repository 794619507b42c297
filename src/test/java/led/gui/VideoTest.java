package led.gui;

import static led.gui.Screen.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import android.view.View;
import android.widget.VideoView;

import led.android.LedApp;
import led.android.clubsaul.ClubSaulActivity;

/** A video plays its Url on its page, one without a Url plays nothing; the operation runs as a step. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    @Test
    public void videoPlaysItsUrlAndTheOperationRunsAsAStep() {
        ActivityController<ClubSaulActivity> app = LedApp.start("j38.led");
        View root = app.get().getWindow().getDecorView();
        List<String> texts = Screen.texts(root);
        assertTrue(texts.toString(), texts.contains("Welcome film") && texts.contains("Skip"));
        List<VideoView> videos = Screen.find(root, VideoView.class);
        assertEquals(2, videos.size());
        assertEquals("file:///sdcard/Movies/welcome.mp4", shadowOf(videos.get(0)).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(videos.get(0)).getCurrentVideoState());
        assertNull(shadowOf(videos.get(1)).getVideoURIString());

        withText(root, "Skip").performClick();
        assertEquals("yes", LedApp.appVariable("skipped"));
    }
}
