package led.gui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.robolectric.android.controller.ActivityController;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import led.android.StartApp;
import led.android.clubsaul.ClubSaulActivity;

/** Drives the started app's screen: visible texts, finding and clicking views. */
public class GuiTestSupport {

    public static List<String> texts(ActivityController<ClubSaulActivity> app) {
        shadowOf(Looper.getMainLooper()).idle();
        return StartApp.visibleTexts(app.get().getWindow().getDecorView());
    }

    public static void click(ActivityController<ClubSaulActivity> app, String text) {
        find(app, TextView.class, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first visible view of the given class, with the given text if text is not null. */
    public static <T extends View> T find(ActivityController<ClubSaulActivity> app, Class<T> type, String text) {
        T view = find(app.get().getWindow().getDecorView(), type, text);
        assertNotNull("no visible " + type.getSimpleName() + " " + text, view);
        return view;
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
