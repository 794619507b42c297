/*
 * Puts a local HTTP server in the place of the Graph API and records each request it gets. Its
 * address is set in the facebook.graph.baseUrl system property before each test and cleared after.
 * Each test starts the j53.led program and clicks its buttons. It checks the log-in screen the app
 * asked for, answers it with a result, and then checks the LED app variables and the SDK's current
 * access token.
 */
package led.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import led.android.LedApp;
import led.android.clubsaul.ClubSaulActivity;
import led.gui.Screen;

/** Facebook log-in, Graph requests, publish permissions and log-out reach a LED program. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    /**
     * A new server is made for each test, on a port the system picks.
     */
    private HttpServer graph;
    /**
     * Requests are added on the server's thread and read on the test thread, so the list is
     * synchronized.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void graphServer() throws IOException {
        // The current token is static in the SDK, so it is cleared first; otherwise a log-in from
        // an earlier test would carry over.
        AccessToken.setCurrentAccessToken(null);
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A context matches every path that starts with /me, so /me/feed and any other /me/...
        // path reach this handler too.
        graph.createContext("/me", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Each record reads "METHOD path query body". A request without a query string records
            // "null" there, and one with an empty body ends in a space.
            requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestURI().getRawQuery()
                    + " " + body(exchange.getRequestBody()));
            if (path.equals("/me")) {
                answer(exchange, 200, "{\"id\":\"1001\",\"name\":\"Saul Goodman\"}");
            } else if (path.equals("/me/feed")) {
                answer(exchange, 200, "{\"id\":\"1001_77\"}");
            } else {
                // Any /me path other than /me and /me/feed gets a 400 with a Graph-style error,
                // whose message the friends test expects.
                answer(exchange, 400, "{\"error\":{\"message\":\"(#200) Requires user_friends permission\","
                        + "\"type\":\"OAuthException\",\"code\":200}}");
            }
        });
        graph.start();
        // The address is read after start(), when the chosen port is known.
        System.setProperty("facebook.graph.baseUrl", "http://127.0.0.1:" + graph.getAddress().getPort());
    }

    @After
    public void noGraphServer() {
        // Clearing the property keeps later test classes from sending Graph calls to a stopped
        // server.
        System.clearProperty("facebook.graph.baseUrl");
        // A delay of 0 stops the server without waiting for exchanges still open.
        graph.stop(0);
    }

    static String body(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        // The request body is decoded as UTF-8, as the answer is encoded.
        return bytes.toString("UTF-8");
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The exact length is sent in the headers before the body is written.
        exchange.sendResponseHeaders(status, bytes.length);
        // Closing the body stream ends the exchange, so the client gets its answer.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The login screen the app started, asking for these permissions. */
    static ShadowActivity.IntentForResult loginScreen(ActivityController<ClubSaulActivity> app, String... permissions) {
        // The request is taken off the queue of started activities, so each log-in screen can be
        // checked once.
        ShadowActivity.IntentForResult login = shadowOf(app.get()).getNextStartedActivityForResult();
        assertEquals("com.facebook.LOGIN", login.intent.getAction());
        assertEquals(0xface, login.requestCode);
        // assertArrayEquals checks the permissions in order, not just as a set.
        assertArrayEquals(permissions, login.intent.getStringArrayListExtra("permissions").toArray());
        return login;
    }

    /** The user logs in on the login screen, which answers with a token holding these permissions. */
    static void logIn(ActivityController<ClubSaulActivity> app, ShadowActivity.IntentForResult login, String token,
            String... permissions) {
        Intent result = new Intent().putExtra("access_token", token).putExtra("permissions", permissions);
        // receiveResult hands the result to the activity as the answer to the recorded request.
        shadowOf(app.get()).receiveResult(login.intent, Activity.RESULT_OK, result);
        // Callbacks that the result posts to the main thread run only when the looper is idled.
        ShadowLooper.idleMainLooper();
    }

    static ActivityController<ClubSaulActivity> startLoggedIn() {
        ActivityController<ClubSaulActivity> app = LedApp.start("j53.led");
        View root = app.get().getWindow().getDecorView();
        Screen.click(root, "Log in");
        // Every test that starts logged in holds token-1 with public_profile only.
        logIn(app, loginScreen(app, "public_profile"), "token-1", "public_profile");
        return app;
    }

    @Test
    public void logInWithReadPermissionsReachesOnDidLogin() throws Exception {
        ActivityController<ClubSaulActivity> app = LedApp.start("j53.led");
        View root = app.get().getWindow().getDecorView();
        // activatedAppId is private, so it is read through reflection; its value shows that
        // starting the app activated event logging.
        Field appId = AppEventsLogger.class.getDeclaredField("activatedAppId");
        appId.setAccessible(true);
        assertEquals("0", appId.get(null));

        Screen.click(root, "Log in");
        ShadowActivity.IntentForResult login = loginScreen(app, "public_profile");
        // Opening the log-in screen alone does not set the token; only the result does.
        assertNull(LedApp.appVariable("token"));
        logIn(app, login, "token-1", "public_profile");
        assertEquals("token-1", LedApp.appVariable("token"));
        assertEquals("token-1", AccessToken.getCurrentAccessToken().getToken());
    }

    @Test
    public void cancelledLogInReachesOnDidNotLogin() {
        ActivityController<ClubSaulActivity> app = LedApp.start("j53.led");
        View root = app.get().getWindow().getDecorView();
        Screen.click(root, "Log in");
        // A cancelled result carries no data, so null is passed.
        shadowOf(app.get()).receiveResult(loginScreen(app, "public_profile").intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals("true", LedApp.appVariable("notLoggedIn"));
        assertNull(LedApp.appVariable("token"));
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void graphRequestJsonReachesOnRequestDidLoad() {
        ActivityController<ClubSaulActivity> app = startLoggedIn();
        View root = app.get().getWindow().getDecorView();
        Screen.click(root, "Profile");
        assertEquals("profile", LedApp.appVariable("requestId"));
        assertEquals("Saul Goodman", LedApp.appVariable("name"));
        // The profile request is the first recorded one: a GET of /me with the token in the query
        // and an empty body.
        assertEquals("GET /me access_token=token-1 ", requests.get(0));
    }

    @Test
    public void graphErrorMessageReachesOnRequestDidLoad() {
        ActivityController<ClubSaulActivity> app = startLoggedIn();
        View root = app.get().getWindow().getDecorView();
        Screen.click(root, "Friends");
        assertEquals("friends", LedApp.appVariable("requestId"));
        // The message is taken from the error object inside the 400 answer.
        assertEquals("(#200) Requires user_friends permission", LedApp.appVariable("error"));
    }

    @Test
    public void publishPermissionsAreAskedForAndThenHeld() {
        ActivityController<ClubSaulActivity> app = startLoggedIn();
        View root = app.get().getWindow().getDecorView();
        Screen.click(root, "Verify");
        // Only public_profile is held so far, so Verify reports false.
        assertEquals("false", LedApp.appVariable("verified"));
        Screen.click(root, "Ask to publish");
        // The second screen asks only for publish_actions. Its answer gives a new token that holds
        // both permissions.
        logIn(app, loginScreen(app, "publish_actions"), "token-2", "public_profile", "publish_actions");
        assertEquals("token-2", LedApp.appVariable("token"));
        Screen.click(root, "Verify");
        assertEquals("true", LedApp.appVariable("verified"));
        Screen.click(root, "Ask to publish");
        // With publish_actions already held, asking again opens no log-in screen.
        assertNull(shadowOf(app.get()).getNextStartedActivityForResult());
    }

    @Test
    public void postIsPublishedToTheFeedAndReachesOnPublishCompleted() throws Exception {
        ActivityController<ClubSaulActivity> app = startLoggedIn();
        View root = app.get().getWindow().getDecorView();
        Screen.click(root, "Post");
        // The publish answer comes later, so the loop waits 50 ms and idles the looper each round,
        // giving up after 100 rounds (about 5 s).
        for (int i = 0; i < 100 && LedApp.appVariable("published") == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("PublishToGraph post-1 []", LedApp.appVariable("published"));
        String post = requests.get(0);
        // The POST has no query string, hence "null", and its fields are URL-encoded in the body:
        // "://" as %3A%2F%2F and a space as +.
        assertTrue(post, post.startsWith("POST /me/feed null "));
        assertTrue(post, post.contains("link=https%3A%2F%2Fclubsaul.example%2Fnight"));
        assertTrue(post, post.contains("name=Club+night"));
        assertTrue(post, post.contains("access_token=token-1"));
    }

    @Test
    public void logOutReachesOnDidLogoutAndForgetsTheToken() {
        ActivityController<ClubSaulActivity> app = startLoggedIn();
        View root = app.get().getWindow().getDecorView();
        Screen.click(root, "Log out");
        assertEquals("yes", LedApp.appVariable("loggedOut"));
        assertNull(AccessToken.getCurrentAccessToken());
        // With no token left, a quiet log-in reaches the not-logged-in hook without opening a
        // screen.
        Screen.click(root, "Log in quietly");
        assertEquals("true", LedApp.appVariable("notLoggedIn"));
        assertNull(shadowOf(app.get()).getNextStartedActivityForResult());
    }

    @Test
    public void failedLogInReachesOnDidLoginWithoutToken() {
        ActivityController<ClubSaulActivity> app = LedApp.start("j53.led");
        View root = app.get().getWindow().getDecorView();
        Screen.click(root, "Log in");
        // An OK result whose intent has no extras still reaches OnDidLogin, but it sets no token.
        shadowOf(app.get()).receiveResult(loginScreen(app, "public_profile").intent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        assertEquals("yes", LedApp.appVariable("didLogin"));
        assertNull(LedApp.appVariable("token"));
        assertNull(AccessToken.getCurrentAccessToken());
    }
}
