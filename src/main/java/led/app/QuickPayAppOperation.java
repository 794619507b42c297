/*
 * Supplies a script step that performs one of two QuickPay actions chosen by its Operation
 * parameter. The factory builds and initializes a QuickPayOperation. When the step runs, doAct
 * resolves the operation name through the runtime's context stack and then either broadcasts a
 * message or closes the message-handler activity with a result. The step exposes no data fields
 * and no children.
 */
package led.app;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.app2.AppLogger;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.InstanceFactory;
import led.core.ValueResolver;
import led.core.ActStep;
import led.core.Instance;
import led.core.ScopedElement;
import led.util.PathResolver;

public class QuickPayAppOperation extends InstanceFactory {

  @Override
  public Instance instantiate(LedData container, Instance parent) {

    ScopedElement step = new QuickPayOperation(this, container, parent);
    step.initialize();
    return step;
  }

  public static class QuickPayOperation extends ActStep implements LedDataSource {


    /**
     * Parameter references are looked up once on first use and cached; each resolution still
     * evaluates them against the resolver passed in.
     */
    private Object operationRef;
    private Object screenNameRef;

    public QuickPayOperation(InstanceFactory f, LedData container, Instance parent) {
      super(f, container, parent);
    }

    public LedData resolveOperation(ValueResolver r) {
      if (operationRef == null) {
        operationRef = getParam("Operation");
      }
      return resolveData(operationRef, r);
    }

    public String getOperationName() {
      return resolveStringValue(resolveOperation(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Operation");
    }

    public LedData resolveScreenName(ValueResolver r) {
      if (screenNameRef == null) {
        screenNameRef = getParam("ScreenName");
      }
      return resolveData(screenNameRef, r);
    }

    public String getScreenName() {
      return resolveStringValue(resolveScreenName(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "ScreenName");
    }

    @Override
    public PathResolver.Match getMatchFor(String fieldNameMask) {
      return PathResolver.SimpleMatch.empty();
    }

    @Override
    public List<Object> getChildren() {
      return new ArrayList<>();
    }

    @Override
    public LedData doAct() {

      try {
        String operationName = getOperationName();

        // Names are matched ignoring case, so "genericcallback" also selects this branch; a null
        // name throws and ends in the catch below.
        if (operationName.equalsIgnoreCase("GenericCallback")) {
          // The text of the parameter on top of the context stack is broadcast under action
          // from.led.MESSAGE, with the same string used as the extra key.
          String quickPayMessage = getRuntime().getContextStack().peekParam().getText();
          Intent intent = new Intent("from.led.MESSAGE");
          intent.putExtra("from.led.MESSAGE", quickPayMessage);
          GuiGlobals.getMessageHandler().sendBroadcast(intent);
          return LedData.empty();
        }

        if (operationName.equalsIgnoreCase("DismissAndDisplayScreen")) {
          String screenName = getScreenName();
          // The screen name becomes the action of the result intent returned with RESULT_OK before
          // the handler activity finishes.
          Intent result = new Intent(screenName);
          GuiGlobals.getMessageHandler().setResult(Activity.RESULT_OK, result);
          GuiGlobals.getMessageHandler().finish();
        } else {
          getRuntime().getContextStack().reportError(String.format("Unknown QuickPay operation: %s", operationName));
        }
      } catch (Exception e) {
        // Any failure is logged and turned into an empty result, the same value a normal run
        // returns.
        AppLogger.getInstance().logThrowable("QuickPay", e);
        return LedData.empty();
      }
      return LedData.empty();
    }

  }

}
