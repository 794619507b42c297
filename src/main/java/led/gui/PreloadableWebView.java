/*
 * Shows web content for a GUI element inside a FrameLayout and creates the WebView lazily, on the
 * first loadHtml or loadUrl2 call. setWebView puts that WebView into the frame. A page loaded by
 * url gets a JavaScript bridge named "Android". Its deviceCallback answers a "hostVersion" request
 * by running script in the page. Any other named action is posted to the UI thread, where it runs
 * the OnAction handler with the raw message as the call's data, but only when
 * led.gui.WebView.isSameHost accepts the current url against the url that was loaded. goBack and
 * goForward move through the web view history and return boolean data.
 */
package led.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import led.android.GuiGlobals;
import led.android.LedApplication;
import led.core.Context2;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedReporter;
import led.app2.AppLogger;
import led.app2.LogSink;
import led.settings.AppPreferences;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreloadableWebView extends BaseGUI {

	/**
	 * Parsed once in the constructor and shared by every instance this factory makes.
	 */
	private LedData defaults;

	public PreloadableWebView() {
		// Default attributes are parsed once.
		try {
			defaults = LedData.LedDataParser
					.parseXml("<Defaults Url=\"\" ScalesPage=\"Y\"/>");
		} catch (LedXmlException e) {
			// Should not happen, but just in case
			LedReporter.getReporter().reportException(e);
		}
	}

	/**
	 * This element's defaults go into the list ahead of the base class's defaults.
	 */
	@Override
	public void addDefaults(List<LedData> scopes) {
		scopes.add(defaults);
		super.addDefaults(scopes);
	}

	@Override
	public Instance instantiate(LedData data, Instance parent) {

		// ds is never empty here, because addDefaults always adds this factory's defaults entry,
		// so the data is always wrapped.
		List<LedData> ds = new ArrayList<LedData>();
		// Inject the default values first.
		addDefaults(ds); // this will also add the defaults from the base
							// implementation
		if (ds.size() != 0) {
			// Wrap the data after adding the defaults to it.
			data = data.wrapList(ds);
		}
		PreloadableWebView.WebViewInstance instance = new PreloadableWebView.WebViewInstance(
				this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class WebViewInstance extends BaseGUIInstance {

		/**
		 * Filled on the first getOnActionHandler call from the "OnAction" instance; once it is
		 * non-null it is kept.
		 */
		private LedDataSource onActionHandler;

		private WebView webView;

		/**
		 * Set to true by both load methods and reset to false when the view is built.
		 */
		private boolean pageLoading;

		public LedDataSource getOnActionHandler() {
			if (this.onActionHandler == null)
				this.onActionHandler = (LedDataSource) getInstance("OnAction");
			return onActionHandler;
		}

		public WebViewInstance(InstanceFactory factory, LedData data,
				Instance parent) {
			super(factory, data, parent);
		}

		/**
		 * No path fragment resolves inside this element, and getChildren below returns a new empty
		 * list on each call.
		 */
		@Override
		public Match getMatchFor(String pathFragment) {

			return SimpleMatch.empty();

		}

		@Override
		public List<Object> getChildren() {
			List<Object> children = new ArrayList<Object>();
			return children;
		}

		/**
		 * The frame starts empty; a WebView is added only through setWebView. backPending is set
		 * so that the first goBack after the view is built takes the plain goBack path.
		 */
		@SuppressLint("NewApi")
		@Override
		protected View createView() {
			backPending = true;
			FrameLayout layout = new FrameLayout(GuiGlobals.getMainFrame().getContext());
			pageLoading = false;
			return layout;
		}

		/**
		 * Stores the view and, once the frame exists, replaces anything the frame holds with the
		 * new view sized to fill it. If this is called before createView, only the field is set.
		 */
		public void setWebView(WebView view) {
			this.webView = view;

			if (this.view != null) {
				((ViewGroup) this.view).removeAllViews();
				((ViewGroup) this.view).addView(view,
						new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}

		@Override
		public void refreshVisibility() {

			LogSink log = AppLogger.getInstance();
			if (log.isEnabled()) {
				log.debug(
						"doUpdateContent",
						new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SS")
								.format(Calendar.getInstance().getTime()));
			}

			// No web view is shown until a page is handed over or loaded.
			if (this.webView != null)
				this.webView.setVisibility(View.VISIBLE);
		}

		/**
		 * The argument is loaded as HTML markup, not as a location, with no base url. Unlike
		 * loadUrl2 this adds no JavaScript bridge. Before initialization it only logs.
		 */
		public void loadHtml(String location) {

			if (!this.initialized) {
				AppLogger.getInstance().debug("loadHTML", "GUI Not initialized");
			} else {

				pageLoading = true;
				if (this.webView == null)
					setWebView(new WebView(GuiGlobals.getMainFrame().getContext()));
				this.webView.loadDataWithBaseURL(null, location, "text/html",
						"utf-8", null);
			}

		}

		/**
		 * pageLoading is set even when the call returns early because the GUI is not initialized.
		 */
		public void loadUrl2(String url) {

			pageLoading = true;
			if (!this.initialized) {
				AppLogger.getInstance().debug("loadUrl", "GUI Not initialized");
			} else {

				WebView w = null;
				if (this.webView != null) {
					w = this.webView;
				} else {
					w = new WebView(GuiGlobals.getMainFrame().getContext());
					setWebView(w);
				}

				pageLoading = true;
				String pageUrl = url;

				// PDF documents are shown through the Google Docs viewer.
				if (url.endsWith("pdf"))
					url = "https://docs.google.com/viewer?embedded=true&url="
							+ Uri.encode(url);

				// Each call builds a new bridge bound to this call's page url, with the
				// application context from the message handler.
				w.addJavascriptInterface(
						new JavascriptBridge(GuiGlobals.getMessageHandler()
								.getApplicationContext(), pageUrl),
						"Android"
				);

				w.loadUrl(url);

				w.clearHistory();
			}

		}

		/**
		 * True after createView; the first goBack that takes the plain goBack branch or the
		 * cannot-go-back branch clears it.
		 */
		private boolean backPending;

		/**
		 * Needs a web view set by an earlier load. With history A, B, C and C showing, a two-step
		 * back is possible, so this goes back to B and returns true. When only one page lies
		 * behind and backPending is false, the else branch runs and the result is false.
		 */
		public LedData goBack() {
			if (webView.canGoBack()) {
				if (webView.canGoBackOrForward(-2) ||
						!webView.canGoBackOrForward(-1) || backPending) {
					if (backPending)
						backPending = false;
					webView.goBack();
					return LedData.fromObject(true);

				} else {
					webView.goBackOrForward(-2);
					return LedData.fromObject((false));
				}
			} else {
				if (backPending)
					backPending = false;
				AppLogger.getInstance().debug("GoBack", "Can't GoBack!!");
				return LedData.fromObject((false));
			}
		}

		/**
		 * Returns true only when a forward entry existed and the step was made.
		 */
		public LedData goForward() {
			if (webView.canGoForward()) {
				webView.goForward();
				AppLogger.getInstance().debug("GoForward", "GoForward");

				return LedData.fromObject((true));
			} else {
				AppLogger.getInstance().debug("GoForward", "Can't GoForward!!");
				return LedData.fromObject((false));
			}

		}

		/**
		 * Pushes a call frame that carries the message string as data and runs the OnAction
		 * handler, if there is one. The finally block always pops the frame, even when the handler
		 * throws.
		 */
		public void fireAction(String paramsStr) {
			Context2 ctx = getRuntime().beginStackCall(LedData.fromObject(paramsStr), true);

			try {
				LedDataSource actionSrc = this.getOnActionHandler();
				if (actionSrc != null) {
					actionSrc.getData2();
				}
			} finally {

				getRuntime().endStackCall(ctx);
			}
		}

		// Posts the script to the UI thread of the view.
		private void runJavascript(final String msg) {

			// Bridge calls arrive off the UI thread, so the script is posted to the view's thread
			// before it touches the WebView.
			view.post(new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					// On API 19 and later the script is prefixed with a fresh empty data object,
					// so replies such as the hostVersion one set fields on it. The older
					// javascript: url path gets no such prefix.
					if (Build.VERSION.SDK_INT >= 19)
						webView.evaluateJavascript("var data = {}; "
								+ msg, null);
					else
						webView
								.loadUrl(("javascript:" + msg)
										);

				}
			});
		}

		/**
		 * A non-static inner class, so it can reach this instance's webView, runJavascript and
		 * fireAction.
		 */
		public class JavascriptBridge {
			JavascriptBridge(Context c, String pageUrl) {
				this.context = c;
				this.pageUrl = pageUrl;
			}

			Context context;
			String pageUrl;
			String lastMessage = "";

			// use @JavascriptInterface to make functions visible to Javascript
			@JavascriptInterface
			public String deviceCallback(String msg) {

				// The message must be JSON with a "Content" array whose first item has a "name".
				// {"Content":[]} makes firstItem null, which gives the invalid-action alert. A
				// missing "Content" key or a first item without "name" throws JSONException, which
				// gives the invalid-parameter alert. Every path returns the same string.
				JSONObject jobj = null;
				try {

					jobj = new JSONObject(msg);

					JSONArray contentObj = jobj.getJSONArray("Content");
					JSONObject firstItem = contentObj.optJSONObject(0);
					String action = firstItem == null ? null : firstItem.getString(
							"name");
					if (action == null || contentObj.length() == 0) {

						runJavascript("data = \"Invalid action specified\";alert(data);");
						return "Response from deviceCallback";
					} else {

						if (action != null) {

							if (action.equals("hostVersion")) {

								// Builds the reply from three version strings in the app
								// preferences and passes it to comoMobileAPI.setHostVersion in the
								// page.
								runJavascript("data.hostVersion = \""
										+ AppPreferences.getInstance(
												LedApplication.getAppContext())
												.getZappVersion()
										+ "\";"
										+ "data.jsApiAvailableVersion = \""
										+ AppPreferences.getInstance(
												LedApplication.getAppContext())
												.getJavascriptAvailableVersion()
										+ "\";"
										+ "data.jsApiDeprecatedVersion = \""
										+ AppPreferences.getInstance(
												LedApplication.getAppContext())
												.getJavascriptDeprecatedVersion()
										+ "\";"
										+ "comoMobileAPI.setHostVersion(data);");

								return "Response from deviceCallback";
							}

						}

					}
				} catch (JSONException e) {
					AppLogger.getInstance().errorWithCause(
							"WebViewInstance", "JSONException", e);
					runJavascript("data = \"Invalid parameter\";alert(data);");
					return "Response from deviceCallback";

				}

				// This point is reached only for a parsed message whose first item is named with
				// anything other than "hostVersion".
				lastMessage = msg;
				final String message = msg;
				// The hop to the UI thread lets webView.getUrl and the handler run there. The host
				// check compares the page now shown with the url given to loadUrl2.
				GuiGlobals.getMessageHandler().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (led.gui.WebView.isSameHost(webView.getUrl(), pageUrl))
							fireAction(message);
					}
				});

				if (jobj != null) {

					final LogSink logger = AppLogger.getInstance();
					if (logger.isEnabled()) {
						logger.debug("GoForward", jobj.toString());
					}
				}

				return "Response from deviceCallback";
			}

		}

	}
}
