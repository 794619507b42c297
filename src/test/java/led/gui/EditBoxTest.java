package led.gui;

import static led.gui.GuiTestSupport.click;
import static led.gui.GuiTestSupport.find;
import static led.gui.GuiTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import led.android.LedApp;
import led.android.clubsaul.ClubSaulActivity;

/** J35: an edit box's typed text reaches the LED program; the return key; an empty field. */
@RunWith(RobolectricTestRunner.class)
public class EditBoxTest {

    @Test
    public void typedTextAndReturnKeyReachTheProgramAndAnEmptyFieldIsSeenAsEmpty() {
        ActivityController<ClubSaulActivity> app = LedApp.start("j35.led");
        System.out.println("TEXTS " + texts(app));
        EditText box = find(app, EditText.class, null);
        assertEquals("Your name", box.getHint().toString());
        assertTrue(texts(app).contains("Type your name"));

        box.setText("Ann");
        assertEquals("[Ann]", LedApp.appVariable("typed"));
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Hello Ann", LedApp.appVariable("greeting"));
        assertTrue(texts(app).contains("Hello Ann"));

        click(app, "Clear");
        assertEquals("", box.getText().toString());
        assertEquals("[]", LedApp.appVariable("typed"));
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(texts(app).contains("Nobody here"));
    }
}
