/*
 * Starts the launcher activity with Robolectric and collects the text of every visible TextView.
 * It does this by walking the view tree depth first and skipping any subtree that is not visible.
 * visibleTexts is shared with the other app tests. The run test prints those texts. It then lays
 * out the decor view at 480 by 800 pixels, draws it into a bitmap and writes it as a PNG.
 */
package led.android;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import led.android.clubsaul.ClubSaulActivity;

/**
 * Starts the app in Robolectric, its host, as the manifest declares it: the Application, then the
 * launcher activity through create, start and resume. Prints the screen's visible texts and saves
 * a screenshot to target/screenshot.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static Activity start() {
        return Robolectric.buildActivity(ClubSaulActivity.class).setup().get();
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        // A view that is not VISIBLE is skipped together with all its children, since they cannot
        // show either.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are left out, so only text that shows on screen is listed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, so the texts come out in depth-first tree
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void run() throws Exception {
        Activity activity = start();
        View root = activity.getWindow().getDecorView();
        for (String text : visibleTexts(root)) {
            System.out.println(text);
        }
        // Exact measure specs force the fixed size, as there is no real screen to size against.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // For PNG, which is lossless, the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
