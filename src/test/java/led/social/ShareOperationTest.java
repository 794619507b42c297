/*
 * Starts the j44_share.led program and clicks its buttons. It checks that social.ShareOperation
 * starts a chooser that wraps a plain-text send intent. A button whose operation is unknown starts
 * no activity.
 */
package led.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.view.View;

import led.android.LedApp;
import led.android.clubsaul.ClubSaulActivity;
import led.gui.Screen;

/** social.ShareOperation opens the chooser with the text to share. */
@RunWith(RobolectricTestRunner.class)
public class ShareOperationTest {

    @Test
    public void sharesTextThroughTheChooser() throws Exception {
        ActivityController<ClubSaulActivity> app = LedApp.start("j44_share.led");
        View root = app.get().getWindow().getDecorView();
        // a button takes clicks from one second after it is made
        Thread.sleep(1000);
        // performClick runs the button's LED action on the test thread, so the started intent can
        // be read right after.
        Screen.visible(root, "Share").performClick();
        // The chooser is the outer intent; its title comes from the program.
        Intent chooser = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Tell a friend", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The intent to send is carried inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Meet me at Club Saul", send.getStringExtra(Intent.EXTRA_TEXT));

        // an unknown operation starts nothing
        Screen.visible(root, "Broken").performClick();
        // The queue of started activities was emptied by the read above, so null here shows the
        // Broken button started nothing.
        assertNull(shadowOf(app.get()).getNextStartedActivity());
    }
}
