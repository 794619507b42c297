/*
 * Bridges the Facebook SDK's login, Graph and publish APIs to script-defined event handlers. The
 * factory publishes each new instance in GuiGlobals after initializing it, and FacebookOperation
 * drives it by calling signIn, signOut, the permission checks, executeGraphRequest, publishToFeed
 * and handleOpenUrl. Results come back by pushing a data object onto the runtime's context stack,
 * running the matching handler (OnDidLogin, OnDidNotLogin, OnDidLogout, OnRequestDidLoad or
 * OnPublishCompleted), and popping the context in a finally block. Interactive login goes through
 * the callback registered in createCallbackManager, whose success, cancel and error branches end
 * in the same notify methods.
 */
package led.social;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import led.android.GuiGlobals;
import led.app2.AppLogger;
import led.app2.LogSink;
import led.core.Context2;
import led.core.Instance;
import led.core.LedData;
import led.util.PathResolver;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager extends led.core.InstanceFactory {

    @Override
    public Instance instantiate(LedData instanceData, Instance parent) {
        FacebookManagerInstance result = new FacebookManagerInstance(this, instanceData, parent);
        result.initialize();
        // Registration comes after initialize(), so the globally held manager is already
        // initialized when it is published.
        GuiGlobals.setFacebookManager(result);
        return result;
    }

    public static class FacebookManagerInstance extends led.core.ScopedElement {
        public FacebookManagerInstance(led.core.InstanceFactory type, led.core.LedData instanceData, Instance parent) {
            super(type, instanceData, parent);
        }

        /**
         * Each handler field caches the child instance looked up by name on first access. A
         * missing handler stays null and is looked up again on every call. The cast assumes the
         * child implements LedDataSource.
         */
        private led.core.LedDataSource onDidLoginListener;

        public led.core.LedDataSource onDidLogin() {
            if (onDidLoginListener == null) {
                onDidLoginListener = (led.core.LedDataSource) getInstance("OnDidLogin");
            }
            return onDidLoginListener;
        }

        private led.core.LedDataSource onDidLogoutListener;

        public led.core.LedDataSource onDidLogout() {
            if (onDidLogoutListener == null) {
                onDidLogoutListener = (led.core.LedDataSource) getInstance("OnDidLogout");
            }
            return onDidLogoutListener;
        }

        private led.core.LedDataSource onDidNotLoginListener;

        public led.core.LedDataSource onDidNotLogin() {
            if (onDidNotLoginListener == null) {
                onDidNotLoginListener = (led.core.LedDataSource) getInstance("OnDidNotLogin");
            }
            return onDidNotLoginListener;
        }

        private led.core.LedDataSource onPermissionRequestFinishedListener;

        public led.core.LedDataSource onPermissionRequestFinished() {
            if (onPermissionRequestFinishedListener == null) {
                onPermissionRequestFinishedListener = (led.core.LedDataSource) getInstance("OnPermissionRequestFinished");
            }
            return onPermissionRequestFinishedListener;
        }

        private led.core.LedDataSource onRequestDidLoadListener;

        public led.core.LedDataSource onRequestDidLoad() {
            if (onRequestDidLoadListener == null) {
                onRequestDidLoadListener = (led.core.LedDataSource) getInstance("OnRequestDidLoad");
            }
            return onRequestDidLoadListener;
        }

        private led.core.LedDataSource onPublishCompletedListener;

        public led.core.LedDataSource onPublishCompleted() {
            if (onPublishCompletedListener == null) {
                onPublishCompletedListener = (led.core.LedDataSource) getInstance("OnPublishCompleted");
            }
            return onPublishCompletedListener;
        }

        /**
         * Exposes the six handlers to path lookups by their exact, case-sensitive names; any other
         * name gets an empty match.
         */
        @Override
        public PathResolver.Match getMatchFor(String propertyName) {
            if ("OnDidLogin".equals(propertyName)) {
                return new PathResolver.SimpleMatch(onDidLogin(), false);
            }
            if ("OnDidLogout".equals(propertyName)) {
                return new PathResolver.SimpleMatch(onDidLogout(), false);
            }
            if ("OnDidNotLogin".equals(propertyName)) {
                return new PathResolver.SimpleMatch(onDidNotLogin(), false);
            }
            if ("OnPermissionRequestFinished".equals(propertyName)) {
                return new PathResolver.SimpleMatch(onPermissionRequestFinished(), false);
            }
            if ("OnRequestDidLoad".equals(propertyName)) {
                return new PathResolver.SimpleMatch(onRequestDidLoad(), false);
            }
            if ("OnPublishCompleted".equals(propertyName)) {
                return new PathResolver.SimpleMatch(onPublishCompleted(), false);
            }
            return PathResolver.SimpleMatch.empty();
        }

        /**
         * Lists only the handlers that exist, in a fixed order; a manager defining just OnDidLogin
         * and OnDidLogout yields a two-element list.
         */
        @Override
        public List<Object> getChildren() {
            ArrayList<Object> children = new ArrayList<Object>();
            if (onDidLogin() != null) {
                children.add(onDidLogin());
            }
            if (onDidLogout() != null) {
                children.add(onDidLogout());
            }
            if (onDidNotLogin() != null) {
                children.add(onDidNotLogin());
            }
            if (onPermissionRequestFinished() != null) {
                children.add(onPermissionRequestFinished());
            }
            if (onRequestDidLoad() != null) {
                children.add(onRequestDidLoad());
            }
            if (onPublishCompleted() != null) {
                children.add(onPublishCompleted());
            }
            return children;
        }

        /**
         * Each call creates a new CallbackManager and registers a new login callback with the
         * shared LoginManager. The returned manager is the one that must receive the login
         * activity's results for these callbacks to fire.
         */
        public CallbackManager createCallbackManager() {
            // Callback registration
            CallbackManager callbackManager;
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback() {
                @Override
                public void onSuccess(Object obj) {
                    // The SDK hands back an untyped object, which is cast to LoginResult and then
                    // only logged; loginAndNotify reads the token from
                    // AccessToken.getCurrentAccessToken() instead.
                    handleSuccess((LoginResult) obj);
                }

                public void handleSuccess(LoginResult loginResult) {
                    String TAG2 = FacebookManager.class.getSimpleName();
                    AppLogger.getInstance().debug(TAG2, "FacebookManagerSignOn MainActivity registerCallback onSuccess " + loginResult);
                    loginAndNotify(true);
                }

                @Override
                public void onCancel() {
                    String TAG2 = FacebookManager.class.getSimpleName();
                    AppLogger.getInstance().error(TAG2, " FacebookManagerSignOn MainActivity registerCallback onCancel ");
                    // Cancel runs OnDidNotLogin, while an SDK error below runs OnDidLogin with a
                    // false success flag. Scripts therefore tell errors apart through that flag,
                    // not through a separate handler.
                    notifyDidNotLogin();
                }

                @Override
                public void onError(FacebookException error) {
                    String TAG2 = FacebookManager.class.getSimpleName();
                    AppLogger.getInstance().error(TAG2, "registerCallback MainActivity onError " + error);
                    loginAndNotify(false);
                }
            });
            return callbackManager;
        }

        private void loginAndNotify(boolean isSuccess) {

            createCallbackManager();
            // After a failed login there is no current token: OnDidLogin then gets empty data.
            AccessToken current = AccessToken.getCurrentAccessToken();
            LedData accessToken = current == null ? LedData.empty() : LedData.fromObject(current.getToken());

            // The token string (or empty data) becomes the pushed context data and isSuccess the
            // second argument, so OnDidLogin can read both; a cached token on silent sign-in
            // pushes that token with true.
            Context2 context = getRuntime().beginStackCall(accessToken, isSuccess);
            try {
                led.core.LedDataSource onDidLogin = onDidLogin();
                if (onDidLogin != null) {
                    onDidLogin.getData2();
                }
            } finally {
                // endStackCall sits in finally so an exception from the handler still pops the
                // context and keeps the stack balanced for later calls.
                getRuntime().endStackCall(context);
            }
        }

        public void signIn(String appId, java.util.ArrayList<String> permissions, boolean silent) {

            // Silent mode shows no login UI: without a cached token it reports OnDidNotLogin, and
            // with one it reports success at once.
            if (silent) {
                String TAG2 = FacebookManager.class.getSimpleName();
                AppLogger.getInstance().debug(TAG2, "aaaa: " + AccessToken.getCurrentAccessToken());
                if (null == AccessToken.getCurrentAccessToken()) {
                    notifyDidNotLogin();
                } else {
                    loginAndNotify(true);
                }
            } else {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken == null) {
                    // With no token, this starts the interactive read-permission login; the
                    // outcome arrives later through the callback from createCallbackManager, not
                    // through this call. When a token already exists, the permissions argument is
                    // not used.
                    LoginManager.getInstance().logInWithReadPermissions(GuiGlobals.getMessageHandler(), permissions);
                } else {
                    loginAndNotify(true);
                }
            }
        }

        /** Runs OnDidNotLogin, after a silent sign-in without token or a cancelled login. */
        private void notifyDidNotLogin() {
            led.core.LedDataSource onDidNotLogin = onDidNotLogin();
            if (onDidNotLogin != null) {
                Context2 context = getRuntime().beginStackCall(LedData.fromObject(Boolean.TRUE), false);
                try {
                    onDidNotLogin.getData2();
                } finally {
                    getRuntime().endStackCall(context);
                }
            }
        }

        public void signOut() {

            // Logging out first means anything OnDidLogout does through the SDK sees no current
            // token; the handler gets empty data and a false flag.
            LoginManager.getInstance().logOut();
            led.core.LedDataSource onDidLogout = onDidLogout();
            if (onDidLogout != null) {
                Context2 context = getRuntime().beginStackCall(LedData.empty(), false);
                try {
                    onDidLogout.getData2();
                } finally {
                    getRuntime().endStackCall(context);
                }
            }
        }

        /**
         * containsAll means an empty requirement list is always satisfied; required [a, b] against
         * granted {a, c} is false because b is missing.
         */
        boolean hasAllPermissions(List<String> permissions, Set<String> current) {
            return current.containsAll(permissions);
        }

        /**
         * Returns false whenever there is no current token or it has no permission set, even for
         * an empty list; operationId only feeds the debug log.
         */
        boolean hasPermissions(List<String> permissions, String operationId) {
            boolean hasAllPermissions = false;

            if (AccessToken.getCurrentAccessToken() != null &&
                    AccessToken.getCurrentAccessToken().getPermissions() != null) {

                LogSink log = AppLogger.getInstance();
                if (log.isEnabled()) {
                    String msg = "checking permissions for operation " + operationId;
                    log.debug("FacebookManager", msg);
                }
                hasAllPermissions = hasAllPermissions(permissions,
                        AccessToken.getCurrentAccessToken().getPermissions());
            }
            return hasAllPermissions;
        }

        /**
         * Without a current token this does nothing, so sign-on has to come first; the request's
         * outcome arrives through the login callback registered in createCallbackManager.
         */
        void requestPublishPermissions(List<String> publishPermissions, String operationId) {
            // only ask when some of the publish permissions are still missing
            if (AccessToken.getCurrentAccessToken() != null &&
                    AccessToken.getCurrentAccessToken().getPermissions() != null &&
                    !hasAllPermissions(publishPermissions,
                            AccessToken.getCurrentAccessToken().getPermissions())) {
                LoginManager.getInstance().logInWithPublishPermissions(GuiGlobals.getMessageHandler(), publishPermissions);
            }
        }

        /**
         * A Graph error is only logged here; OnRequestDidLoad still runs, with Result null when
         * the response carried no JSON body.
         */
        void onGraphRequestCompleted(String operationId, JSONObject jsonObject, FacebookRequestError e) {
            if (e != null) {
                LogSink log = AppLogger.getInstance();
                if (log.isEnabled()) {
                    String msg = String.format("error in requestCompletedForOperationId: %s",
                            e.getErrorMessage());
                    log.warn("FacebookManager", msg);
                }
            }
            led.core.LedDataSource onRequestDidLoadListener = onRequestDidLoad();
            if (onRequestDidLoadListener != null) {
                HashMap<String, Object> values = new HashMap<String, Object>();
                values.put("OperationId", operationId);
                // The JSON body is re-parsed from its string form into LedData so the handler
                // reads it like any other data.
                values.put("Result", jsonObject == null ? null : led.core.LedData.LedDataParser.parseJson(jsonObject.toString()));
                // OperationId and Result are wrapped in one object named "Response", which becomes
                // the pushed context data for the handler.
                led.core.LedData result = led.core.LedData.fromObject(values, "Response", true);
                Context2 context = getRuntime().beginStackCall(result, false);
                try {
                    onRequestDidLoadListener.getData2();
                } finally {
                    getRuntime().endStackCall(context);
                }
            }
        }

        public void executeGraphRequest(String path, final String operationId) {
            List<GraphRequest> requests = new ArrayList<GraphRequest>();
            GraphRequest.Callback callback = new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    FacebookRequestError e = response.getError();
                    if (e != null) {
                        AppLogger.getInstance().error("FacebookManager", e.getErrorMessage());
                    }
                    // Listeners are notified before the id is logged, and even on error; the early
                    // return below only skips the id logging when no JSON came back.
                    onGraphRequestCompleted(operationId, response.getJSONObject(), e);

                    JSONObject graphObjects = response.getJSONObject();
                    if (graphObjects == null) {
                        return;
                    }
                    try {
                        // A response without an "id" field throws JSONException, which is logged
                        // with its cause and not rethrown.
                        String idString = graphObjects.getString("id");
                        AppLogger.getInstance().info("FacebookManager", "facebook post id: " + idString);
                    } catch (JSONException e1) {
                        AppLogger.getInstance().errorWithCause("FacebookManager", "FacebookRequestError", e1);
                    }
                }
            };
            // Uses the current token, which is null when nobody has signed on; the path comes
            // straight from the caller, and no parameters or method are given.
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                    path, null, null, callback);

            requests.add(request);
            // Blocks the calling thread until the one-request batch completes, unlike
            // publishToFeed, which runs asynchronously.
            GraphRequest.executeBatchAndWait(requests);
        }

        void publishCompleted(String operation,
                              String operationId,
                              String result,
                              FacebookRequestError e) {
            // Builds the "Response" map for OnPublishCompleted, which always holds OperationId and
            // Operation. On error it also holds the raw response text as Result, plus Error,
            // ErrorDomain (the error category) and ErrorCode as strings. On success Result is null
            // and Error is the empty string, which scripts can test to detect success.
            HashMap<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put("OperationId", operationId);
            if (e != null) {
                LogSink log = AppLogger.getInstance();
                if (log.isEnabled()) {
                    String msg = String.format("error in publishCompletedForOperationId: %s",
                            e.getErrorMessage());
                    log.info("FacebookManager", "FacebookManager.publishCompletedForOperationId" + msg);
                }
                resultMap.put("Result", result);
                resultMap.put("Error", e.toString());
                resultMap.put("ErrorDomain", String.valueOf(e.getCategory()));
                resultMap.put("ErrorCode", String.valueOf(e.getErrorCode()));
            } else {
                resultMap.put("Result", null);
                resultMap.put("Error", "");
            }
            resultMap.put("Operation", operation);
            led.core.LedData resultData = led.core.LedData.fromObject(resultMap, "Response", true);
            // The context is pushed before the listener check; the early return inside try still
            // passes through finally, so the context is popped even when no OnPublishCompleted
            // handler exists.
            Context2 context = getRuntime().beginStackCall(resultData, false);
            try {
                led.core.LedDataSource onPublishCompletedListener = onPublishCompleted();
                if (onPublishCompletedListener == null) {
                    return;
                }
                onPublishCompletedListener.getData2();
            } finally {
                getRuntime().endStackCall(context);
            }
        }

        /**
         * Copies a string value only when the data holds one, so absent fields are left out of the
         * request instead of being sent as null.
         */
        void putBundleValue(String propertyName, led.core.LedData savedData, Bundle bundle) {
            String savedValue = savedData.getString(propertyName);
            if (savedValue != null) {
                bundle.putString(propertyName, savedValue);
            }
        }

        void publishToFeed(final String graphPath,
                           led.core.LedData data,
                           final String operationId,
                           final String operation) {
            LogSink log = AppLogger.getInstance();
            if (log.isEnabled()) {
                log.debug("FacebookManager", data.toDebugString());
            }
            // Only these five keys are copied from the supplied data; any other field in it is
            // ignored.
            Bundle params = new Bundle();
            putBundleValue("link", data, params);
            putBundleValue("picture", data, params);
            putBundleValue("name", data, params);
            putBundleValue("caption", data, params);
            putBundleValue("description", data, params);

            GraphRequest.Callback callback = new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    FacebookRequestError e = response.getError();
                    // The full response string is passed along so that, on error,
                    // OnPublishCompleted receives it as Result; the handler runs before the post
                    // id is logged.
                    publishCompleted(operation, operationId, response.toString(), e);
                    if (e != null) {
                        AppLogger.getInstance().error("FacebookManager", e.getErrorMessage());
                    } else {
                        JSONObject graphObjects = response.getJSONObject();
                        try {
                            String idString = graphObjects.getString("id");
                            AppLogger.getInstance().info("FacebookManager", "facebook post id: " + idString);
                        } catch (JSONException e1) {
                            AppLogger.getInstance().errorWithCause("FacebookManager", "FacebookRequestError", e1);
                        }
                    }
                }
            };
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                    "me/feed", params, HttpMethod.POST, callback);
            // Runs asynchronously: this method returns before the post finishes, and completion is
            // reported only through OnPublishCompleted.
            request.executeAsync();
        }

        boolean handleOpenUrl(URL url) {
            return true;
        }
    }
}
