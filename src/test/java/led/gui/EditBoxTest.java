/*
 * Starts a program with one edit box and checks that its text reaches the program. Setting text
 * updates the "typed" variable at once. A done action stands for the return key and runs the
 * program's greeting, including for an empty field. Buttons clear or fill the box and can close
 * the keyboard. The box found first is reused throughout, so every step acts on the same field.
 */
package led.gui;

import static led.gui.Screen.click;
import static led.gui.Screen.shown;
import static led.gui.Screen.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import led.android.LedApp;
import led.android.clubsaul.ClubSaulActivity;

/** An edit box's typed text reaches the LED program; the return key; an empty field. */
@RunWith(RobolectricTestRunner.class)
public class EditBoxTest {

    @Test
    public void typedTextReturnKeyAnEmptyFieldAndBoxOperationsWorkWithTheProgram() {
        ActivityController<ClubSaulActivity> app = LedApp.start("j35.led");
        View root = app.get().getWindow().getDecorView();
        EditText box = visible(root, EditText.class, null);
        assertEquals("Your name", box.getHint().toString());
        assertTrue(shown(root).contains("Type your name"));

        box.setText("Ann");
        // The brackets make an empty text visible as "[]" later, rather than as nothing.
        assertEquals("[Ann]", LedApp.appVariable("typed"));
        // The done editor action is what the return key sends, so this drives the program's return
        // handling.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Hello Ann", LedApp.appVariable("greeting"));
        assertTrue(shown(root).contains("Hello Ann"));

        click(root, "Clear");
        assertEquals("", box.getText().toString());
        // Clearing the box must also pass the empty text on to the program, just as typing does.
        assertEquals("[]", LedApp.appVariable("typed"));
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Returning on an empty field takes the program's other branch and shows "Nobody here"
        // instead of a greeting.
        assertTrue(shown(root).contains("Nobody here"));

        click(root, "Fill");
        assertEquals("Saul", box.getText().toString());
        assertEquals("[Saul]", LedApp.appVariable("typed"));
        // Fill must also focus the box and raise the soft keyboard, both checked below.
        InputMethodManager keyboard = (InputMethodManager) app.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(box.hasFocus());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // Robolectric's activity reports the focused view only when told
        shadowOf(app.get()).setCurrentFocus(box);
        click(root, "Done");
        // Done must hide the soft keyboard again.
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
