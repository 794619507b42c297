/*
 * Shows a web page inside the program's screen and connects it to the program's own handlers.
 * WebView is the factory: it adds its defaults (empty Url, ScalesPage Y) and builds a
 * WebViewInstance. That instance's createView makes the platform view, and its refreshVisibility
 * configures the view, installs a client and loads the Url. The client turns page start, finish
 * and failure into OnDidStartLoad, OnDidEndLoad and OnFailLoad calls, and takes over navigation
 * and dialer links. Script on the page calls the bridge registered as Android, which answers a
 * version query itself and passes other messages to OnAction. The contentLoaded and historyReset
 * flags link view creation, explicit loads and goBack.
 */
package led.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import led.android.GuiGlobals;
import led.android.LedApplication;
import led.app2.AppLogger;
import led.app2.LogSink;
import led.core.Context2;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.settings.AppPreferences;
import led.xml.LedXmlException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebView extends BaseGUI {

	/**
	 * Parsed once per factory; stays null if the XML fails to parse, after the error has been
	 * reported.
	 */
	private LedData defaultData;

	public WebView() {
		try {
			this.defaultData = LedData.LedDataParser.parseXml("<Defaults Url=\"\" ScalesPage=\"Y\"/>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}

	@Override
	public void addDefaults(List<LedData> defaults) {
		// This factory's defaults go into the list ahead of those the superclass adds.
		defaults.add(defaultData);
		super.addDefaults(defaults);
	}

	@Override
	public Instance instantiate(LedData data, Instance parentScope) {
		List<LedData> defaults = new ArrayList<LedData>();
		addDefaults(defaults);
		LedData data2 = data;
		// In this class addDefaults always adds at least its own entry, so the source data is
		// always wrapped with the defaults list.
		if (defaults.size() != 0) {
			data2 = data.wrapList(defaults);
		}
		ScopedElement element = new WebViewInstance(this, data2, parentScope);
		element.initialize();
		return element;
	}

	/**
	 * True when the page shown is on the host of the address that the program gave the bridge. A
	 * page of another host, reached by a link or shown by the document viewer, fires no action.
	 */
	static boolean isSameHost(String pageUrl, String bridgeUrl) {
		// Hosts are compared ignoring case. String.valueOf turns a missing host into the text
		// "null", so two addresses that both lack a host compare equal. A null page address is
		// never a match.
		return pageUrl != null && String.valueOf(Uri.parse(pageUrl).getHost())
				.equalsIgnoreCase(String.valueOf(Uri.parse(bridgeUrl).getHost()));
	}

	public static class WebViewInstance extends BaseGUIInstance {

		/**
		 * Handler sources are looked up lazily by name and cached; a lookup that returns null is
		 * repeated on the next call.
		 */
		private LedDataSource onDidStartLoad;
		private LedDataSource onDidEndLoad;
		private LedDataSource onFailLoad;
		private LedDataSource onAction;
		/**
		 * Raw Url parameter, fetched once; resolveUrl resolves it again on every call so the value
		 * follows the current context.
		 */
		private Object urlData;
		/**
		 * Set true once loadHtml or loadPage has put content in the view, and reset to false by
		 * createView; while it is true, refreshVisibility does not load the Url.
		 */
		private boolean contentLoaded;
		/**
		 * True from view creation until the first goBack call; while it is set, goBack skips its
		 * two-step branch.
		 */
		private boolean historyReset;

		public WebViewInstance(InstanceFactory factory, LedData sourceData, Instance parentScope) {
			super(factory, sourceData, parentScope);
		}

		public LedData resolveUrl(ValueResolver vr) {
			if (urlData == null) {
				urlData = getParam("Url");
			}
			return resolveData(urlData, vr);
		}

		public String getUrl() {
			// Resolves with the runtime's current resolver. When no Url is given, the default
			// empty string comes back and refreshVisibility then loads nothing.
			return (resolveStringValue(resolveUrl(getRuntime().getContextStack().getResolver()),
					getRuntime().getContextStack().getResolver(), "Url"));

		}

		public LedDataSource getOnDidStartLoad() {
			if (onDidStartLoad == null) {
				onDidStartLoad = (LedDataSource) getInstance("OnDidStartLoad");
			}
			return onDidStartLoad;
		}

		public LedDataSource getOnDidEndLoad() {
			if (onDidEndLoad == null) {
				onDidEndLoad = (LedDataSource) getInstance("OnDidEndLoad");
			}
			return onDidEndLoad;
		}

		public LedDataSource getOnFailLoad() {
			if (onFailLoad == null) {
				onFailLoad = (LedDataSource) getInstance("OnFailLoad");
			}
			return onFailLoad;
		}

		public LedDataSource getOnAction() {
			if (onAction == null) {
				onAction = (LedDataSource) getInstance("OnAction");
			}
			return onAction;
		}

		@Override
		public Match getMatchFor(String path) {
			// Maps the four handler names to their sources for path lookups; any other path gets
			// an empty match.
			if ("OnDidStartLoad".equals(path)) {
				return new SimpleMatch(getOnDidStartLoad(), false);
			} else if ("OnDidEndLoad".equals(path)) {
				return new SimpleMatch(getOnDidEndLoad(), false);
			} else if ("OnFailLoad".equals(path)) {
				return new SimpleMatch(getOnFailLoad(), false);
			} else if ("OnAction".equals(path)) {
				return new SimpleMatch(getOnAction(), false);
			} else {
				return SimpleMatch.empty();
			}
		}

		@Override
		public List<Object> getChildren() {
			// Lists only handlers that exist, in the fixed order start, end, fail, action.
			List<Object> children = new ArrayList<Object>();
			if (getOnDidStartLoad() != null) {
				children.add(getOnDidStartLoad());
			}
			if (getOnDidEndLoad() != null) {
				children.add(getOnDidEndLoad());
			}
			if (getOnFailLoad() != null) {
				children.add(getOnFailLoad());
			}
			if (getOnAction() != null) {
				children.add(getOnAction());
			}
			return children;
		}

		@SuppressLint("NewApi")
		@Override
		protected View createView() {

			// A fresh platform view has no history and no content, so both flags start over here.
			historyReset = true;

			android.webkit.WebView wv = new android.webkit.WebView(GuiGlobals.getMainFrame().getContext());

			contentLoaded=false;

			return wv;

		}

		@Override
		public void refreshVisibility() {
			final LogSink log = AppLogger.getInstance();
			if (log.isEnabled()) {
				log.debug("doUpdateContent", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SS")
						.format(Calendar.getInstance().getTime()));
			}

			final android.webkit.WebView v = (android.webkit.WebView) this.view;

			// Read once; the same value decides below whether to load and is what the bridge is
			// given.
			final String url = getUrl();
			
			// Settings, clients and bridge are applied again on every call, replacing the client
			// set by the previous call.
			v.getSettings().setJavaScriptEnabled(true);
			
			v.getSettings().setPluginState(WebSettings.PluginState.ON);
			v.getSettings().setBuiltInZoomControls(true);
			v.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			// A wide viewport with overview mode lays the page out at its own width and zooms out
			// to fit the screen.
			v.getSettings().setUseWideViewPort(true);
			v.getSettings().setLoadWithOverviewMode(true);
			v.getSettings().setSaveFormData(true);
			v.getSettings().setDomStorageEnabled(true);
			v.getSettings().setDefaultTextEncodingName("utf-8");
			
			// A plain chrome client is set so that JavaScript alert dialogs, which the bridge uses
			// for its error replies, can be shown.
			v.setWebChromeClient(new WebChromeClient());
			
			if (log.isEnabled()) {
				log.debug("UserAgent",v.getSettings().getUserAgentString());
			}

			v.setWebViewClient(new WebViewClient() {

				// Returning true stops the view from loading the link itself; only navigation and
				// tel links are taken over, and anything else returns false and loads in the view.
				@Override
				public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
					// Check for waze navigation
					if (url.startsWith("waze://")) {
						// Extract latitude and longitude from the ll= parameter
						try {
							// Example: a query holding ll=1.5,2.5&z=10 gives "1.5,2.5", then
							// latitude 1.5 and longitude 2.5. A link with no ll= or no comma
							// throws on the array index; the catch logs it and still returns true,
							// so the link is dropped rather than loaded.
							String partToDecode = url.split("ll=")[1].split("&")[0];

							String[] splitOnComma = partToDecode.split(",");

							String latitude = splitOnComma[0];
							String longitude = splitOnComma[1];

							NavigationDialog.showNavigationDialog(latitude, longitude);

							return true;
						} catch (Exception e) {
							AppLogger.getInstance().errorWithCause("WebViewInstance", "Invalid navigation link", e);
							return true;
						}
					} else if (url.startsWith("tel:")) {
						// Invoke the native caller
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						// ACTION_DIAL opens the dialer with the number filled in; it does not
						// place the call.
						GuiGlobals.getMainFrame().getContext().startActivity(intent);

						return true;
					}
					return false;
				}

				@Override
				public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					// Fires for every page start, including pages reached by links inside the
					// view.
					fireDidStartLoad(view);
					if (log.isEnabled()) {
						log.error("onPageStarted", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SS")
						.format(Calendar.getInstance().getTime()));
					}
				}

				@Override
				public void onPageFinished(android.webkit.WebView view, String url) {
					// OnDidEndLoad runs before the superclass callback.
					fireDidEndLoad(view);
					
					super.onPageFinished(view, url);
					
					if (log.isEnabled()) {
						log.error("onPageFinished", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SS")
						.format(Calendar.getInstance().getTime()));
					}
				}

				@Override
				public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
					// Only this legacy overload fires OnFailLoad; the newer overload below only
					// logs.
					fireFailLoad(view, description);

					super.onReceivedError(view, errorCode, description, failingUrl);
				}

				/* (non-Javadoc)
				 * @see android.webkit.WebViewClient#onReceivedSslError(android.webkit.WebView, android.webkit.SslErrorHandler, android.net.http.SslError)
				 */
				@Override
				public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {
					final LogSink log = AppLogger.getInstance();
					log.error("WebViewInstance","WebView ssl error: " + error.toString());
					// The superclass handling cancels the load, so a page with a certificate error
					// is not shown.
					super.onReceivedSslError(view, handler, error);
					
				}

				/* (non-Javadoc)
				 * @see android.webkit.WebViewClient#onReceivedHttpError(android.webkit.WebView, android.webkit.WebResourceRequest, android.webkit.WebResourceResponse)
				 */
				@Override
				public void onReceivedHttpError(android.webkit.WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
					AppLogger.getInstance().error("WebViewInstance","WebView http error: " + errorResponse.toString());
					super.onReceivedHttpError(view, request, errorResponse);				
				}

				/* (non-Javadoc)
				 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, android.webkit.WebResourceRequest, android.webkit.WebResourceError)
				 */
				@Override
				public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
					final LogSink log = AppLogger.getInstance();
					log.error("WebViewInstance", "WebView error: " + error.toString());
					super.onReceivedError(view, request, error);	
				}
				
				
			});

			// Nothing is loaded when the Url is empty or when content was set through loadHtml or
			// loadPage. contentLoaded is not set here, so each later call made while it is still
			// false loads the Url again.
			if (!contentLoaded && !url.equalsIgnoreCase("")) {
				String targetUrl = url;
				// The end check is case-sensitive: an address ending in report.pdf goes through
				// the online document viewer, with the original percent-encoded in its url
				// parameter, while one ending in .PDF is loaded directly.
				if (targetUrl.endsWith("pdf"))
					targetUrl = "https://docs.google.com/viewer?embedded=true&url=" + Uri.encode(targetUrl);
				
				// The bridge keeps the original address rather than the viewer's, so host checks
				// compare against the program's own page. It is added before loadUrl because an
				// injected object becomes visible to page script only from the next load.
				v.addJavascriptInterface(new JsBridge(GuiGlobals.getMessageHandler().getApplicationContext(), url),
						"Android");
				v.loadUrl(targetUrl);
			}

			// Requests focus so the page can take key input.
			v.requestFocus(View.FOCUS_DOWN);

		}
		
		void fireDidStartLoad(android.webkit.WebView theView) {
			LedDataSource did = getOnDidStartLoad();
			if (did != null) {
				// Runs the handler in its own call frame with empty arguments; the finally block
				// restores the saved frame even if the handler throws.
				Context2 save = getRuntime().beginStackCall(LedData.empty(), true);
				try {
					did.getData2();
				} finally {
					getRuntime().endStackCall(save);
				}
			}
		}

		void fireDidEndLoad(android.webkit.WebView theView) {
			// Forces a redraw of the finished page before the handler runs.
			theView.invalidate();
			LedDataSource did = getOnDidEndLoad();
			if (did != null) {
				Context2 save = getRuntime().beginStackCall(LedData.empty(), true);
				try {
					did.getData2();
				} finally {
					getRuntime().endStackCall(save);
				}
			}
		}
		
		void fireFailLoad(android.webkit.WebView theView, String description) {
			LedDataSource fail = getOnFailLoad();
			if (fail != null && fail != null) {
				Context2 save = getRuntime().beginStackCall(LedData.empty(), true);
				try {
					fail.getData2();
				} finally {
					getRuntime().endStackCall(save);
				}
			}
		}

		/**
		 * Display an HTML string in the web view
		 * @param html the HTML string to display
		 */
		public void loadHtml(String html) {
			final LogSink log = AppLogger.getInstance();

			// Before initialization there is no view to load into, so the call is only logged.
			if(!initialized) {
				log.debug("loadHTML", "GUI Not inited");
				return;
			}

			final android.webkit.WebView v = (android.webkit.WebView) this.view;

			// Set before loading so that a following refreshVisibility does not replace this HTML
			// with the Url.
			contentLoaded=true;
			// With a null base address the HTML has no origin to resolve relative links and
			// resources against.
			v.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			
		}
		
		/**
		 * Load an HTML page from a URL into the web view
		 * @param path the URL to load
		 */
		public void loadPage(String path) {
			final LogSink log = AppLogger.getInstance();

			if(!initialized) {
				log.debug("loadUrl", "GUI Not inited");
				return;
			}

			final android.webkit.WebView v = (android.webkit.WebView) this.view;
			
			contentLoaded=true;

			String targetUrl = path;
			if (targetUrl.endsWith("pdf"))
				targetUrl = "https://docs.google.com/viewer?embedded=true&url=" + Uri.encode(targetUrl);
			
			// A new bridge under the same name replaces the one from earlier loads and carries
			// this path for the host check.
			v.addJavascriptInterface(new JsBridge(GuiGlobals.getMessageHandler().getApplicationContext(), path),
					"Android");
			
			v.loadUrl(targetUrl);
			v.clearHistory();
				

		}


		public LedData goBack() {
			final LogSink log = AppLogger.getInstance();

			android.webkit.WebView v = (android.webkit.WebView) this.view;

			LedData data;
			// Example: with exactly one back entry and historyReset false, the first branch moves
			// by -2 and returns false. The first goBack after createView takes the else branch,
			// goes back one step and clears the flag. The result is true only when goBack itself
			// was called.
			if (v.canGoBack()) {
				if (!v.canGoBackOrForward(-2) && v.canGoBackOrForward(-1) && !historyReset) {
					v.goBackOrForward(-2);
					data = LedData.fromObject(Boolean.FALSE);
				} else {
					if (historyReset) {
						historyReset = false;
					}
					v.goBack();
					data = LedData.fromObject(Boolean.TRUE);
				}
			} else {
				if (historyReset) {
					historyReset = false;
				}
				log.debug("GoBack", "Can't GoBack!!");
				data = LedData.fromObject(Boolean.FALSE);
			}
			return data;
		}

		public LedData goForward() {
			final LogSink log = AppLogger.getInstance();

			android.webkit.WebView v = (android.webkit.WebView) this.view;

			LedData data;
			// Returns true only when a forward entry existed and the view moved to it.
			if (v.canGoForward()) {
				v.goForward();
				log.debug("GoForward", "GoForward");
				data = LedData.fromObject(Boolean.TRUE);
			} else {
				log.debug("GoForward", "Can't GoForward!!");
				data = LedData.fromObject(Boolean.FALSE);
			}
			return data;
		}
	

	public void fireAction(String data) {
		// Unlike the load handlers, this frame gets the page's raw JSON message as its argument,
		// and the frame is opened even when no OnAction handler exists.
		Context2 save = getRuntime().beginStackCall(LedData.fromObject(data), true);
		try {
			LedDataSource action = getOnAction();
			if (action != null)
				action.getData2();
		} finally {
			getRuntime().endStackCall(save);
		}
	}
	
	/**
	 * Run an arbitrary command through Javascript on the web page
	 * @param javascript to run as one long line
	 */
	private void runJavascript(final String javascript) {
		
		((android.webkit.WebView) view).post(new Runnable() {
			
			@Override
			public void run() {
				// Posted to the view's thread because bridge calls arrive off the UI thread. On
				// KitKat and later, a fresh local data object is declared ahead of the script so
				// snippets that assign data.x have an object to write to; older versions run the
				// script alone through a javascript: address.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					((android.webkit.WebView) view).evaluateJavascript("var data = {}; " + javascript, null);
				} else {
					((android.webkit.WebView) view).loadUrl("javascript:" + javascript);
				}
				
			}
		});
		
	}

	/**
	 * Bridge object that allows Javascript to interract with Android
	 */
	public class JsBridge {
		
		/**
		 * Raw JSON of the last message that passed parsing and reached the OnAction step.
		 */
		String lastMessage = "";
        Context context;
        /**
         * Address given at load time; its host is compared with the host of the page actually
         * shown before OnAction fires.
         */
        String pageUrl;
        
        /** Instantiate the interface and set the context and the address of the program's page */
        JsBridge(Context c, String pageUrl) {
            context = c;
            this.pageUrl = pageUrl;
        }

        
        /**
		 * Direct call from the Javascript
		 * 
		 * @param paramsJSON raw JSON string of message from page
		 */
		@JavascriptInterface
		public String deviceCallback(final String paramsJSON) {
							
			// The page always gets this same text back; results reach it only through scripts run
			// on the view.
			String ret = "Response from deviceCallback";
			
			JSONObject msg = null;
			JSONArray params = null;
			String api = null;
			
			try {
				// Expected shape: an object with a Content array whose first element names the
				// API, e.g. {"Content":[{"name":"hostVersion"}]}. A missing or non-array Content,
				// or a first element without a name, throws JSONException and ends in the catch.
				msg = new JSONObject(paramsJSON);
				// extract content and api name
				params = msg.getJSONArray("Content");
				JSONObject first = params.optJSONObject(0);
				api = first != null ? first.getString("name") : null;
				
				// An empty array, or a first element that is not an object, leaves api null, and
				// the page gets an alert.
				if (api == null || params.length() == 0) {
					runJavascript("data = \"Invalid action specified\";alert(data);");
					return ret;
				} else if (api != null && api.equals("hostVersion")) {
					runJavascript("data.hostVersion = \"" + AppPreferences.getInstance(LedApplication.getAppContext()).getZappVersion() + "\";"
    			             + "data.jsApiAvailableVersion = \"" + AppPreferences.getInstance(LedApplication.getAppContext()).getJavascriptAvailableVersion() + "\";"
    			             + "data.jsApiDeprecatedVersion = \"" + AppPreferences.getInstance(LedApplication.getAppContext()).getJavascriptDeprecatedVersion() + "\";"
    			             + "comoMobileAPI.setHostVersion(data);");
					return ret;
				}

            } catch (JSONException e) {
            	AppLogger.getInstance().errorWithCause("WebViewInstance", "JSONException", e);
            	runJavascript("data = \"Invalid parameter\";alert(data);");
            	return ret;
            }
			
			// Any other API name falls through, and OnAction receives the whole original JSON
			// string.
			final String message = paramsJSON;
			lastMessage = message;
                
            // Handed to the UI thread because the view and the runtime are used there; the view's
            // current address is read only when the task runs.
            GuiGlobals.getMessageHandler().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Fire the OnAction handler on the UI thread
                	if (isSameHost(((android.webkit.WebView) view).getUrl(), pageUrl))
                		fireAction(message);
                }
            });

	        
	        if (msg != null) {
				
				final LogSink log = AppLogger.getInstance();
				if (log.isEnabled()) {
					
					log.debug("GoForward", msg.toString());
				}
			}
			return ret;
		}
		
	}


	
}
}
