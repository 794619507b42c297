package led.gui;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Robolectric's WebView loads no pages: this plays the browser's part for the page a web view was
 * last asked to load. It tells the view's client the load started, fetches the page, runs its
 * scripts (Rhino) with the object the app added as "Android", and tells the client the load ended,
 * or that it failed when the page can't be fetched.
 */
public class Browser {

    public static void load(WebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (client == null) {
            client = new WebViewClient();
        }
        client.onPageStarted(view, url, null);
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
            return;
        }
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            ScriptableObject scope = cx.initStandardObjects();
            Object bridge = shadowOf(view).getJavascriptInterface("Android");
            if (bridge != null) {
                ScriptableObject.putProperty(scope, "Android", Context.javaToJS(bridge, scope));
            }
            Matcher script = Pattern.compile("<script>(.*?)</script>", Pattern.DOTALL).matcher(page);
            while (script.find()) {
                cx.evaluateString(scope, script.group(1), url, 1, null);
            }
        } finally {
            Context.exit();
        }
        client.onPageFinished(view, url);
    }
}
