package led.gui;

import static led.gui.Screen.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import android.view.View;
import android.webkit.WebView;

import led.android.LedApp;
import led.android.MainActivity;
import led.android.clubsaul.ClubSaulActivity;
import led.core.LedData;
import led.core.ScopedElement;

/** Web views load pages from a server, report their loads and hear the page's bridge calls. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    private HttpServer server;

    /** A page whose script calls the app's bridge with an action named after the page. */
    private static String page(String action) {
        return "<html><body><h1>" + action + "</h1><script>"
                + "Android.deviceCallback(JSON.stringify({Content: [{name: '" + action + "', item: 'tea'}]}));"
                + "</script></body></html>";
    }

    private static String bridgeCall(String action) {
        return "{\"Content\":[{\"name\":\"" + action + "\",\"item\":\"tea\"}]}";
    }

    /** The same server under another host name, as a page that the program didn't load. */
    private String otherHost(String action) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + action + ".html";
    }

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = page(path.substring(1, path.indexOf('.'))).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Starts the app and tells its program where the server is, and an address where none is. */
    private ActivityController<ClubSaulActivity> start(String file) throws IOException {
        ActivityController<ClubSaulActivity> app = LedApp.start(file);
        ScopedElement program = (ScopedElement) MainActivity.guiHost;
        program.setVariable("server", LedData.fromObject("http://127.0.0.1:" + server.getAddress().getPort()));
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            program.setVariable("elsewhere", LedData.fromObject("http://127.0.0.1:" + closed.getLocalPort()));
        }
        return app;
    }

    @Test
    public void webViewLoadsAPageReportsItsLoadAndHearsTheBridge() throws IOException {
        View root = start("j33.led").get().getWindow().getDecorView();
        withText(root, "Offers").performClick();
        WebView web = Screen.find(root, WebView.class).get(0);
        Browser.load(web);
        assertEquals("ended", LedApp.appVariable("webLoad"));
        assertEquals(bridgeCall("offers"), LedApp.appVariable("webAction"));
        // A page of another host, reached from there, isn't heard.
        web.loadUrl(otherHost("other"));
        Browser.load(web);
        assertEquals(bridgeCall("offers"), LedApp.appVariable("webAction"));

        withText(root, "Offers elsewhere").performClick();
        Browser.load(web);
        assertEquals("failed", LedApp.appVariable("webLoad"));
    }

    @Test
    public void webViewLoadsThePageOfItsUrlParamWithTheBridge() throws IOException {
        View root = start("j33card.led").get().getWindow().getDecorView();
        // the view shows again once the program knows the server
        withText(root, "Show card").performClick();
        Browser.load(Screen.find(root, WebView.class).get(0));
        assertEquals(bridgeCall("card"), LedApp.appVariable("cardAction"));
    }

    @Test
    public void webViewManagerPreloadsAPageForAPreloadableWebView() throws IOException {
        View root = start("j33.led").get().getWindow().getDecorView();
        // The preloadable web view shows nothing until it has a page.
        assertEquals(1, Screen.find(root, WebView.class).size());
        withText(root, "Reload menu").performClick();
        List<WebView> webs = Screen.find(root, WebView.class);
        assertEquals(2, webs.size());
        Browser.load(webs.get(1));
        assertEquals(bridgeCall("menu"), LedApp.appVariable("preloadedAction"));
        webs.get(1).loadUrl(otherHost("other"));
        Browser.load(webs.get(1));
        assertEquals(bridgeCall("menu"), LedApp.appVariable("preloadedAction"));

        // A page preloaded by the manager, then handed to the preloadable web view.
        withText(root, "Preload menu").performClick();
        withText(root, "Show menu").performClick();
        WebView preloaded = Screen.find(root, WebView.class).get(1);
        Browser.load(preloaded);
        assertEquals("ended", LedApp.appVariable("pagesLoad"));
        assertEquals(View.VISIBLE, preloaded.getVisibility());
        assertEquals(bridgeCall("menu"), LedApp.appVariable("pagesAction"));
        preloaded.loadUrl(otherHost("other"));
        Browser.load(preloaded);
        assertEquals(bridgeCall("menu"), LedApp.appVariable("pagesAction"));
        // A page handed over counts as expired.
        assertEquals("10000", LedApp.appVariable("menuAge"));
    }
}
