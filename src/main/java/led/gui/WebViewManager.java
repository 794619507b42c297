/*
 * Keeps a set of web views, each created and loaded ahead of use and stored under a caller's key
 * together with the time it was loaded, so that pages can be fetched and their age checked later.
 * loadPage builds and configures a new view and stores it. getPage, getLoadTime and getAgeSeconds
 * read the map, and markExpired moves a stored time back. Every view gets the same kind of client
 * and its own bridge object, and all of them report to the one set of OnDidStartLoad,
 * OnDidEndLoad, OnFailLoad and OnAction handlers on the instance. A key must have been loaded
 * before markExpired is called on it.
 */
package led.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.v4.util.Pair;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.settings.AppPreferences;
import led.xml.LedXmlException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewManager extends InstanceFactory {

	/**
	 * Empty defaults element, appended as a child of each instance's source data; null if parsing
	 * fails, after the error has been reported.
	 */
	private LedData defaultData;

	public WebViewManager() {
		try {
			this.defaultData = LedData.LedDataParser.parseXml("<Defaults/>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}

	@Override
	public Instance instantiate(LedData data, Instance parentScope) {
		LedData d = data.appendChild(this.defaultData);
		ScopedElement element = new WebViewManagerInstance(this, d, parentScope);
		element.initialize();
		return element;
	}

	public static class WebViewManagerInstance extends ScopedElement {

		private static final String logTag = WebViewManagerInstance.class.getSimpleName();
		
		/**
		 * Looked up lazily and cached; every page in the map shares these handlers.
		 */
		private LedDataSource onDidStartLoad;
		private LedDataSource onDidEndLoad;
		private LedDataSource onFailLoad;
		private LedDataSource onAction;
		
		/**
		 * Key to view and load time in whole seconds since the epoch; a new load under an existing
		 * key replaces the entry and drops the old view from the map.
		 */
		Map<String, Pair<android.webkit.WebView, Long>> pages = new HashMap<String, Pair<android.webkit.WebView, Long>>();
		

		public WebViewManagerInstance(InstanceFactory factory, LedData sourceData, Instance parentScope) {
			super(factory, sourceData, parentScope);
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
		
		public android.webkit.WebView getPage(String urlKey) {
			// Null when the key has never been loaded.
			return (pages.get(urlKey) != null) ? pages.get(urlKey).first : null;
		}
		
		public Long getLoadTime(String urlKey) {
			// Load time in epoch seconds, or -1 for an unknown key.
			return (pages.get(urlKey) != null) ? pages.get(urlKey).second : Long.valueOf(-1l);
		}
		
		public Long getAgeSeconds(String urlKey) {
			// Example: loaded at 1000 s and asked at 1030 s gives 30; an unknown key gives -1
			// rather than an age.
			return (pages.get(urlKey) != null) ? (System.currentTimeMillis() / 1000) - getLoadTime(urlKey) : Long.valueOf(-1l);
					
		}
		
		public void loadPage(String urlKey, String path) {
			
			android.webkit.WebView v;
			
			// A new view is built on every call, even when the key already has one.
			v = new android.webkit.WebView(GuiGlobals.getMainFrame().getContext());
			
			// Configured before it is stored; the load starts inside configure and continues
			// asynchronously.
			configure(v, path);
			pages.put(urlKey, new Pair<android.webkit.WebView, Long>(v, System.currentTimeMillis() / 1000));
		}
		
		public void markExpired(String urlKey) {
			// Keeps the view but sets its time 10000 seconds before now, so getAgeSeconds reports
			// at least 10000 right afterwards. The key must already be in the map, since otherwise
			// pages.get gives null and reading .first throws.
			pages.put(urlKey, new Pair<android.webkit.WebView, Long>(pages.get(urlKey).first, (System.currentTimeMillis() / 1000) - 10000));
		}
		
		
		private void configure(final android.webkit.WebView v, final String url) {
			

			// Each view gets its own bridge tied to that view, so replies and the host check go to
			// the page that called. It is added before loadUrl below so the first page already
			// sees it.
			v.addJavascriptInterface(new ManagerJsBridge(GuiGlobals.getMessageHandler().getApplicationContext(), v, url),
					"Android");

			v.getSettings().setJavaScriptEnabled(true);

			v.getSettings().setPluginState(WebSettings.PluginState.ON);
			v.getSettings().setBuiltInZoomControls(true);
			v.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			v.getSettings().setUseWideViewPort(true);
			v.getSettings().setLoadWithOverviewMode(true);
			v.getSettings().setSaveFormData(true);
			v.getSettings().setDomStorageEnabled(true);
			v.getSettings().setDefaultTextEncodingName("utf-8");

			v.setWebChromeClient(new WebChromeClient());

			final LogSink log = AppLogger.getInstance();
			if (log.isEnabled()) {
				log.debug("UserAgent", v.getSettings().getUserAgentString());
			}

			v.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
					// Check for waze navigation
					if (url.startsWith("waze://")) {
						// Extract latitude and longitude from the ll= parameter
						try {
							// Example: a query holding ll=1.5,2.5&z=10 gives latitude 1.5 and
							// longitude 2.5. Without ll= or a comma the index throws, the error is
							// logged, and the link is still consumed.
							String partToDecode = url.split("ll=")[1].split("&")[0];

							String[] splitOnComma = partToDecode.split(",");

							String latitude = splitOnComma[0];
							String longitude = splitOnComma[1];

							NavigationDialog.showNavigationDialog(latitude, longitude);

							return true;
						} catch (Exception e) {
							AppLogger.getInstance().errorWithCause(logTag, "Invalid navigation link", e);
							return true;
						}
					} else if (url.startsWith("tel:")) {
						// Invoke the native caller
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						// ACTION_DIAL opens the dialer with the number in place; it does not place
						// the call.
						GuiGlobals.getMainFrame().getContext().startActivity(intent);

						return true;
					}
					return false;
				}

				@Override
				public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
					// Hidden while loading and shown again in onPageFinished, so a half-drawn page
					// is not seen.
					view.setVisibility(View.INVISIBLE);
					super.onPageStarted(view, url, favicon);
					fireDidStartLoad(view);
					if (log.isEnabled()) {
						log.error("onPageStarted", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SS")
								.format(Calendar.getInstance().getTime()));
					}
				}

				@Override
				public void onPageFinished(android.webkit.WebView view, String url) {
					view.setVisibility(View.VISIBLE);
					
					// OnDidEndLoad runs after the view has been made visible again.
					fireDidEndLoad(view);

					super.onPageFinished(view, url);

					if (log.isEnabled()) {
						log.error("onPageFinished", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SS")
								.format(Calendar.getInstance().getTime()));
					}
				}

				@Override
				public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
					// Only this legacy overload calls OnFailLoad; the newer overload below only
					// logs.
					fireFailLoad(view, description);

					super.onReceivedError(view, errorCode, description, failingUrl);
				}

				/*
				 * (non-Javadoc)
				 * @see android.webkit.WebViewClient#onReceivedSslError(android.webkit.WebView, android.webkit.SslErrorHandler, android.net.http.SslError)
				 */
				@Override
				public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {
					final LogSink log = AppLogger.getInstance();
					log.error(logTag, "WebViewManager ssl error: " + error.toString());
					// The superclass handling cancels the load on a certificate error.
					super.onReceivedSslError(view, handler, error);

				}

				/*
				 * (non-Javadoc)
				 * @see android.webkit.WebViewClient#onReceivedHttpError(android.webkit.WebView, android.webkit.WebResourceRequest, android.webkit.WebResourceResponse)
				 */
				@Override
				public void onReceivedHttpError(android.webkit.WebView view, WebResourceRequest request,
						WebResourceResponse errorResponse) {
					AppLogger.getInstance().error(logTag, "WebViewManager http error: " + errorResponse.toString());
					super.onReceivedHttpError(view, request, errorResponse);
				}

				/*
				 * (non-Javadoc)
				 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, android.webkit.WebResourceRequest, android.webkit.WebResourceError)
				 */
				@Override
				public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
					final LogSink log = AppLogger.getInstance();
					log.error(logTag, "WebViewManager error: " + error.toString());
					super.onReceivedError(view, request, error);
				}

			});

				String targetUrl = url;
				// An empty url skips the pdf check and is passed to loadUrl unchanged.
				if (!url.equalsIgnoreCase("")) {
					// The end check is case-sensitive: an address ending in pdf goes through the
					// online document viewer with the original percent-encoded. The bridge still
					// holds the original address, so actions sent from the viewer page fail the
					// host check.
					if (targetUrl.endsWith("pdf"))
						targetUrl = "https://docs.google.com/viewer?embedded=true&url=" + Uri.encode(targetUrl);
				}
				v.requestFocus(View.FOCUS_DOWN);
	
				v.loadUrl(targetUrl);
	
				v.clearHistory();
			
		}
		
		void fireDidStartLoad(android.webkit.WebView theView) {
			LedDataSource did = getOnDidStartLoad();
			if (did != null) {
				// Empty-argument call frame for the handler; the finally block restores the saved
				// frame even if the handler throws.
				Context2 save = getRuntime().beginStackCall(LedData.empty(), true);
				try {
					did.getData2();
				} finally {
					getRuntime().endStackCall(save);
				}
			}
		}

		void fireDidEndLoad(android.webkit.WebView theView) {
			// Redraws the finished page before the handler runs.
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
		
		public void fireAction(String data) {
			// The frame carries the page's raw JSON. The one handler serves every page in the map,
			// and the call itself does not say which key's page sent the message.
			Context2 save = getRuntime().beginStackCall(LedData.fromObject(data), true);
			try {
				LedDataSource action = getOnAction();
				if (action != null)
					action.getData2();
			} finally {
				getRuntime().endStackCall(save);
			}
		}

		public class ManagerJsBridge {

			String lastMessage = "";
			Context context;
			/**
			 * The view this bridge belongs to; script replies and the current-address check both
			 * use it.
			 */
			android.webkit.WebView webView;
			String pageUrl;

			/** Instantiate the interface and set the context, the view and the address of the program's page */
			ManagerJsBridge(Context c, android.webkit.WebView webView, String pageUrl) {
				this.context = c;
				this.webView = webView;
				this.pageUrl = pageUrl;
			}

			/**
			 * Direct call from the Javascript
			 * 
			 * @param paramsJSON
			 *            raw JSON string of message from page
			 */
			@JavascriptInterface
			public String deviceCallback(final String paramsJSON) {

				// The page always gets this fixed text back; answers arrive only as scripts run on
				// the view.
				String ret = "Response from deviceCallback";

				JSONObject msg = null;
				JSONArray params = null;
				String api = null;

				try {
					// Expected: an object with a Content array whose first element has a name. A
					// missing Content or name throws JSONException and ends in the catch's alert.
					msg = new JSONObject(paramsJSON);
					// extract content and api name
					params = msg.getJSONArray("Content");
					JSONObject first = params.optJSONObject(0);
					api = first != null ? first.getString("name") : null;

					// An empty array, or a first element that is not an object, leaves api null,
					// and the page gets an Invalid parameter alert.
					if (api == null || params.length() == 0) {
						// Scripts go through the UI thread because bridge calls arrive on a
						// background thread; KitKat and later use evaluateJavascript, older
						// versions a javascript: address.
						GuiGlobals.getMessageHandler().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
									webView.evaluateJavascript("var data = \"Invalid parameter\";alert(data);", null);
								} else {
									webView.loadUrl(
											"javascript:" + "var data = \"Invalid parameter\";alert(data);");
								}
							}
						});
						return ret;
					} else if (api != null && api.equals("hostVersion")) {
				        			        		
				    	// hostVersion is answered here and never reaches OnAction; the script
				    	// declares its own data object, so it behaves the same on both paths.
				    	GuiGlobals.getMessageHandler().runOnUiThread(new Runnable() {
				        		        			        		
				            @Override
				            public void run() {
				            	String script = 
				            		"var data = {};\n" + 
				            		"data.hostVersion = \"" + AppPreferences.getInstance(LedApplication.getAppContext()).getZappVersion() + "\";\n"
				    	            + "data.jsApiAvailableVersion = \"" + AppPreferences.getInstance(LedApplication.getAppContext()).getJavascriptAvailableVersion() + "\";\n"
				    	            + "data.jsApiDeprecatedVersion = \"" + AppPreferences.getInstance(LedApplication.getAppContext()).getJavascriptDeprecatedVersion() + "\";\n"
				    	            + "comoMobileAPI.setHostVersion(data);";
					        	
					        	if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					        		webView.evaluateJavascript(script, null);
					        	} else {
									webView.loadUrl(
											"javascript:" + script);
								}
				            }
				            
				        });
				    	return ret;
					}

				} catch (JSONException e) {
					AppLogger.getInstance().errorWithCause(logTag, "JSONException", e);
					GuiGlobals.getMessageHandler().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
								webView.evaluateJavascript("var data = \"Invalid parameter\";alert(data);", null);
							} else {
								webView.loadUrl(
										"javascript:" + "var data = \"Invalid parameter\";alert(data);");
							}
						}
					});
					return ret;
				}

				// Other API names fall through, and OnAction gets the whole original JSON string.
				final String message = paramsJSON;
				lastMessage = message;

				// The view's address is read when the task runs on the UI thread, and its host is
				// compared with that of the address this bridge was made for.
				GuiGlobals.getMessageHandler().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Fire the OnAction handler on the UI thread
						if (WebView.isSameHost(webView.getUrl(), pageUrl))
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
