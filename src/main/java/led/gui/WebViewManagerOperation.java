/*
 * Provides a script step that drives web views and a cache of preloaded pages. instantiate builds
 * and initializes an executor. Its doAct reads the Operation parameter and, ignoring case, works
 * on a PreloadableWebView instance named by WebViewName, a WebViewManager instance named by
 * WebViewManagerName, or both. Preload has the manager load a named page ahead of time. LoadUrl
 * moves that page into the view and marks it expired, Invalidate only marks it expired, and
 * GetSecondsPassed reports its age. Unknown operations are reported through the runtime's context
 * stack and return empty data.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.app2.AppLogger;
import led.core.ActStep;
import led.core.InstanceFactory;
import led.core.Instance;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

public class WebViewManagerOperation extends InstanceFactory 
{

  @Override
  public Instance instantiate(LedData context, Instance parent) 
  {
    // The step is initialized here before it is returned, so callers receive an executor that is
    // ready to use.
    ScopedElement result = new WebViewManagerOperationExecutor(this,context,parent);
    result.initialize();
    return result;
    
  }

  public static class WebViewManagerOperationExecutor extends ActStep 
  implements LedDataSource
  {
    
    // Parameters are looked up once and cached
    private Object webPageName;
    private Object webViewManagerName;
    private Object webViewName;
    private Object operation;
    private Object url;
    private Object html;

    public WebViewManagerOperationExecutor(InstanceFactory factory,LedData context,Instance parent) 
    {
      super(factory,context,parent);
      
    }
    
    
    /**
     * The raw parameter is fetched only while the field is still null, so a missing parameter is
     * looked up again on every call. The cached raw value is then resolved against the given
     * resolver each time, so the result can change with the context.
     */
    public LedData resolveWebPageName(ValueResolver resolver)
    {
      if(webPageName == null) {
          webPageName = getParam("WebPageName");
      }

      return resolveData(webPageName, resolver);
    }

    /**
     * Resolves through the resolver of the runtime's current context stack and converts the result
     * to a string, passing the parameter name along. The other no-argument accessors below follow
     * the same pattern.
     */
    public String webPageName() 
    {
      return resolveStringValue(resolveWebPageName(this.getRuntime().getContextStack().getResolver()),this.getRuntime().getContextStack().getResolver(), "WebPageName");
    }
    
    
    public LedData resolveWebViewManagerName(ValueResolver resolver)
    {
      if(webViewManagerName == null) {
          webViewManagerName = getParam("WebViewManagerName");
      }

      return resolveData(webViewManagerName, resolver);
    }

    public String webViewManagerName() 
    {
      return resolveStringValue(resolveWebViewManagerName(this.getRuntime().getContextStack().getResolver()),this.getRuntime().getContextStack().getResolver(), "WebViewManagerName");
    }
    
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

        // Operation and WebViewName are resolved up front for every branch, including Preload,
        // Invalidate and GetSecondsPassed, which never use the view name.
        String operation = operation();
        
        String webViewName=webViewName();
        
        // Because equalsIgnoreCase is used, "loadhtml" or "LOADHTML" also select this branch.
        if (operation.equalsIgnoreCase("LoadHtml")) {
            String html = html();
            AppLogger.getInstance().debug(WebViewManagerOperation.class.getSimpleName(), "WebViewManagerOperation LoadHtml");
            // The source found under WebViewName must be a PreloadableWebView.WebViewInstance, or the cast
            // throws ClassCastException.
            PreloadableWebView.WebViewInstance src = (PreloadableWebView.WebViewInstance) this.findSource(webViewName);
            src.loadHtml(html);

        } else if (operation.equalsIgnoreCase("Preload")) {
            String webPageName=webPageName();
            String url=url();
            // Every branch that uses the manager casts the found source to
            // WebViewManager.WebViewManagerInstance, and any other kind of source throws
            // ClassCastException. Preload passes the page name and the URL, so a later LoadUrl or
            // GetSecondsPassed can find the page under the same name.
            WebViewManager.WebViewManagerInstance src = (WebViewManager.WebViewManagerInstance) this.findSource(webViewManagerName());
            AppLogger.getInstance()
                    .debug(WebViewManagerOperation.class.getSimpleName(), "WebViewManagerOperation Preload webPageName: "
                            + webPageName + ",url: " + url);
            src.loadPage(webPageName, url);

        } else if (operation.equalsIgnoreCase("LoadUrl")) {
            String webPageName=webPageName();
            WebViewManager.WebViewManagerInstance src = (WebViewManager.WebViewManagerInstance) this.findSource(webViewManagerName());
            AppLogger.getInstance().debug(WebViewManagerOperation.class.getSimpleName(), "WebViewManagerOperation LoadUrl");
            PreloadableWebView.WebViewInstance target = (PreloadableWebView.WebViewInstance) this.findSource(webViewName);
            // The manager's page object is handed to the view first and only then marked expired
            // in the manager, which is the same call Invalidate makes.
            target.setWebView(src.getPage(webPageName));
            src.markExpired(webPageName);

        } else if (operation.equalsIgnoreCase("ReloadUrl")) {
            String url = url();
            AppLogger.getInstance().debug(WebViewManagerOperation.class.getSimpleName(), "WebViewManagerOperation ReloadUrl");
            PreloadableWebView.WebViewInstance target = (PreloadableWebView.WebViewInstance) this.findSource(webViewName);
            // Unlike LoadUrl, this goes straight to the view with a URL and never touches the
            // manager.
            target.loadUrl2(url);

        } else if (operation.equalsIgnoreCase("Invalidate")) {
            AppLogger.getInstance().debug(WebViewManagerOperation.class.getSimpleName(), "WebViewManagerOperation Invalidate");
            String webPageName = this.webPageName();
            WebViewManager.WebViewManagerInstance src = (WebViewManager.WebViewManagerInstance) this.findSource(webViewManagerName());
            src.markExpired(webPageName);

        } else if (operation.equalsIgnoreCase("GetSecondsPassed")) {
            String webPageName=webPageName();
            WebViewManager.WebViewManagerInstance src = (WebViewManager.WebViewManagerInstance) this.findSource(webViewManagerName());
            // If the manager has no page under that name, target is null and the answer is "-1";
            // otherwise the age comes back as a string, for example "12".
            android.webkit.WebView target = src.getPage(webPageName);
            String secondsPassed = src.getAgeSeconds(webPageName).toString();
            AppLogger.getInstance().debug(WebViewManagerOperation.class.getSimpleName(), "WebViewManagerOperation GetSecondsPassed" + ": " + secondsPassed);
            if (target == null || secondsPassed == null) {
                return LedData.fromObject("-1");
            }
            return LedData.fromObject(secondsPassed);

        } else if (operation.equalsIgnoreCase("GoBack")) {
            AppLogger.getInstance().debug(WebViewManagerOperation.class.getSimpleName(), "WebViewManagerOperation GoBack" + ": ");
            PreloadableWebView.WebViewInstance target = (PreloadableWebView.WebViewInstance) this.findSource(webViewName);
            // GoBack and GoForward return the data produced by the view's own navigation call
            // instead of empty data.
            return target.goBack();

        } else if (operation.equalsIgnoreCase("GoForward")) {
            PreloadableWebView.WebViewInstance target = (PreloadableWebView.WebViewInstance) this.findSource(webViewName);
            return target.goForward();
        } else {
            // Unknown names are reported, not thrown, and execution goes on to return empty data.
            this.getRuntime().getContextStack().reportError(String.format("Unknown string operation: %s", operation));

        }
        return LedData.empty();
    }
  
  }

}
