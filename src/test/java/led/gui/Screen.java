package led.gui;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import led.android.StartApp;

/** Lays the screen out as a 480x800 display would, finds views in it and drives them. */
public class Screen {

    public static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    public static List<String> texts(View root) {
        layout(root);
        return StartApp.visibleTexts(root);
    }

    public static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    public static TextView withText(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    /** The first visible view showing exactly this text: a TextView, a Button or the like. */
    public static TextView visible(View root, String text) {
        return visible(root, TextView.class, text);
    }

    /**
     * The first visible view of the given type, showing exactly the given text unless text is null;
     * fails listing the visible texts if there is none.
     */
    public static <T extends View> T visible(View root, Class<T> type, String text) {
        T found = firstVisible(root, type, text);
        if (found == null) {
            throw new AssertionError("no visible " + type.getSimpleName() + (text == null ? "" : " \"" + text + "\"")
                    + " in " + StartApp.visibleTexts(root));
        }
        return found;
    }

    private static <T extends View> T firstVisible(View view, Class<T> type, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view) && (text == null
                || view instanceof TextView && text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = firstVisible(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the visible view showing exactly this text and lets the main looper run what the click posted. */
    public static void click(View root, String text) {
        visible(root, text).performClick();
        idle();
    }

    /**
     * The texts of the visible views as the screen is laid out now, once the main looper has run
     * what it has due (texts(root) lays the screen out as a 480x800 display first).
     */
    public static List<String> shown(View root) {
        idle();
        return StartApp.visibleTexts(root);
    }

    /** Lets the main looper run what it has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run for the given time. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the main looper run for the given time, drawing the screen every frame as a device does. */
    public static void frames(View root, long ms) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888);
        for (long t = 0; t < ms; t += 16) {
            idle(16);
            layout(root);
            root.draw(new android.graphics.Canvas(bitmap));
        }
    }

    /** A quick horizontal drag on the view from x0 to x1. */
    public static void swipe(View view, float x0, float x1) {
        long t = SystemClock.uptimeMillis();
        float y = 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 3; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, y, 0));
    }

    /** A tap on the view at (x, y). */
    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
