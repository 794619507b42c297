package led.gui;

import java.util.List;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import led.android.StartApp;

/** Finds views on the started app's screen by their text, clicks them and lists what shows. */
public class ScreenDriver {

    private final View root;

    public ScreenDriver(View root) {
        this.root = root;
    }

    public List<String> texts() {
        return StartApp.visibleTexts(root);
    }

    /** The visible view whose text is the given one, or null. */
    public TextView find(String text) {
        return find(root, text);
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void click(String text) {
        TextView view = find(text);
        if (view == null) {
            throw new AssertionError("No visible \"" + text + "\" in " + texts());
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
