package led.gui;

import static led.gui.Screen.withText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.view.View;
import android.widget.NumberPicker;

import led.android.LedApp;
import led.android.clubsaul.ClubSaulActivity;

/** A picker shows its titles, picking one runs OnPick; the picker operation runs as a step. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    @Test
    public void pickerShowsItsTitlesAndPickingOneRunsOnPick() {
        ActivityController<ClubSaulActivity> app = LedApp.start("j36.led");
        View root = app.get().getWindow().getDecorView();
        List<String> texts = Screen.texts(root);
        assertTrue(texts.toString(), texts.contains("Pick a size") && texts.contains("Done"));
        // Robolectric's NumberPicker shadow keeps the titles apart from the text it draws.
        NumberPicker picker = Screen.find(root, NumberPicker.class).get(0);
        assertArrayEquals(new String[] {"Small", "Large"}, picker.getDisplayedValues());
        assertEquals(0, picker.getValue());

        // A tap below the middle turns the wheel on by one.
        Screen.tap(picker, picker.getWidth() / 2, picker.getHeight() - 5);
        Screen.frames(root, 1000);
        assertEquals(1, picker.getValue());
        assertEquals("Large", LedApp.appVariable("picked"));

        withText(root, "Done").performClick();
        assertEquals("yes", LedApp.appVariable("done"));
    }
}
