/*
 * Provides a script step that acts on a single WebView instance. instantiate builds and
 * initializes an executor. Its doAct resolves the Operation and WebViewName parameters, finds the
 * WebView instance and then, ignoring case, loads HTML, loads a URL, or goes back or forward.
 * Unknown operations are reported through the runtime's context stack and return empty data.
 */
package led.gui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import led.app2.AppLogger;
import led.app2.LogSink;
import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

public class WebViewOperation extends InstanceFactory
{

    @Override
    public Instance instantiate(LedData context, Instance parent) 
    {
        ScopedElement result = new WebViewOperationExecutor(this,context,parent);
        result.initialize();
        return result;
    }

    public static class WebViewOperationExecutor extends ActStep 
    implements LedDataSource
    {

        // Parameters are looked up once and cached
        private Object webViewName;
        private Object operation;
        private Object url;
        private Object html;

        public WebViewOperationExecutor(InstanceFactory factory,LedData context,Instance parent) 
        {
          super(factory,context,parent);
        }

        /**
         * The raw parameter is fetched only while the field is null, so a missing one is looked up
         * again on each call; each call then resolves the cached value against the current
         * context. The other accessor pairs follow the same pattern.
         */
        public LedData resolveWebViewName(ValueResolver resolver)
        {
          if(webViewName == null) {
              webViewName = getParam("WebViewName");
          }

          return resolveData(webViewName, resolver);
        }

        public String webViewName() 
        {
          return resolveStringValue(resolveWebViewName(this.getRuntime().getContextStack().getResolver()),this.getRuntime().getContextStack().getResolver(), "WebViewName");
        }

        public LedData resolveOperation(ValueResolver resolver)
        {
          if(operation == null) {
              operation = getParam("Operation");
          }

          return resolveData(operation, resolver);
        }

        public String operation() 
        {
          return resolveStringValue(resolveOperation(this.getRuntime().getContextStack().getResolver()),this.getRuntime().getContextStack().getResolver(), "Operation");
        }


        public LedData resolveUrl(ValueResolver resolver)
        {
          if(url == null) {
              url = getParam("Url");
          }

          return resolveData(url, resolver);
        }

        public String url() 
        {
          return resolveStringValue(resolveUrl(this.getRuntime().getContextStack().getResolver()),this.getRuntime().getContextStack().getResolver(), "Url");
        }


        public LedData resolveHtml(ValueResolver resolver)
        {
          if(html == null) {
              html = getParam("Html");
          }

          return resolveData(html, resolver);
        }

        public String html() 
        {
          return resolveStringValue(resolveHtml(this.getRuntime().getContextStack().getResolver()),this.getRuntime().getContextStack().getResolver(), "Html");
        }

        @Override
        public Match getMatchFor(String s) 
        {
          // Path matches against this step always come back empty, and it reports no children.
          return SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() 
        {
          return new ArrayList<Object>();
        }

        @Override
        public LedData doAct() 
        {
            String operation = operation();

            // The source is found and cast before any branch is chosen, so even an unknown
            // operation needs WebViewName to name a WebView.WebViewInstance; any other kind of
            // source throws ClassCastException.
            WebView.WebViewInstance src = (WebView.WebViewInstance) this.findSource(webViewName());
            if (operation.equalsIgnoreCase("LoadHtml")) {
                src.loadHtml(html());
                return LedData.empty();
            }
            if (operation.equalsIgnoreCase("LoadUrl")) {
                LogSink logger = AppLogger.getInstance();
                // Timestamps before and after loadPage are written at error level, and only when
                // logging is enabled. The pattern's SS pads milliseconds to at least two digits,
                // so 7 ms prints as 07 and 345 ms as 345.
                if (logger.isEnabled()) {
                    logger.error("LoadURL", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SS")
                            .format(Calendar.getInstance().getTime()));

                }
                src.loadPage(url());

                // Paired with the first timestamp, this shows how long the loadPage call itself
                // took.
                if (logger.isEnabled()) {

                    logger.error("Finish?", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SS").format(Calendar
                            .getInstance().getTime()));
                }

                return LedData.empty();
            }
            if (operation.equalsIgnoreCase("GoBack")) {
                // Back and forward return the view's own result instead of empty data.
                return src.goBack();
            }
            if (operation.equalsIgnoreCase("GoForward")) {
                return src.goForward();
            }

            // Reached only when no branch above matched the operation name.
            this.getRuntime().getContextStack().reportError(String.format("Unknown string operation: %s", operation));
            return LedData.empty();
        }
  
    }
}
