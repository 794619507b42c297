package led.gui;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.view.View;
import android.widget.ListView;

import led.android.LedApp;
import led.android.clubsaul.ClubSaulActivity;

/** Tables with rows from a list, a row's click with its data, sections and an empty list. */
@RunWith(RobolectricTestRunner.class)
public class TableTest {

    @Test
    public void tablesShowRowsSectionsAndTheEmptyMessageAndClickARow() {
        ActivityController<ClubSaulActivity> app = LedApp.start("j30.led");
        View root = app.get().getWindow().getDecorView();
        // The sections table is 60 dp high: it shows its first two rows.
        assertEquals(Arrays.asList("Apples costs 3", "Pears costs 4", "== Fruit (0)", "- Plum (0)",
                "Nothing on sale"), Screen.texts(root).subList(0, 5));
        ListView rows = Screen.find(root, ListView.class).get(0);
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        assertEquals("Pears/4", LedApp.appVariable("clicked"));
        // The click moved the sections table to its second section.
        assertEquals(Arrays.asList("Apples costs 3", "Pears costs 4", "== Nuts (1)", "- Pecan (0)",
                "Nothing on sale"), Screen.texts(root).subList(0, 5));
    }
}
