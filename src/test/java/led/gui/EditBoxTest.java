package led.gui;

import static led.gui.GuiTestSupport.click;
import static led.gui.GuiTestSupport.find;
import static led.gui.GuiTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import led.android.LedApp;
import led.android.clubsaul.ClubSaulActivity;

/** J35: an edit box's typed text reaches the LED program; the return key; an empty field. */
@RunWith(RobolectricTestRunner.class)
public class EditBoxTest {

    @Test
    public void typedTextReturnKeyAnEmptyFieldAndBoxOperationsWorkWithTheProgram() {
        ActivityController<ClubSaulActivity> app = LedApp.start("j35.led");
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

        click(app, "Fill");
        assertEquals("Saul", box.getText().toString());
        assertEquals("[Saul]", LedApp.appVariable("typed"));
        InputMethodManager keyboard = (InputMethodManager) app.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(box.hasFocus());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // Robolectric's activity reports the focused view only when told
        shadowOf(app.get()).setCurrentFocus(box);
        click(app, "Done");
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
