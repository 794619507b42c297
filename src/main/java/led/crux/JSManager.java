/*
 * Runs JavaScript snippets with Rhino on behalf of a generate step. evaluate first runs the script
 * stored by setScript in a fresh ImporterTopLevel scope, then registers Java helper functions
 * backed by a JavaFuncs for the given step. It finally wraps the snippet as a function and calls
 * it with the value as its params argument. Each evaluate builds its own Context and scope, so
 * only the stored script carries over between calls.
 */
package led.crux;

import android.util.Log;

import com.faendir.rhino_android.b;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import led.android.GuiGlobals;
import led.app2.AppLogger;
import led.core.GenerateStep;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Scriptable;

public class JSManager {
  private static JSManager instance = null;
  private String script;

  protected JSManager() {
    // Exists only to defeat instantiation.
  }

  /**
   * Creates the single instance on the first call and returns the same one afterwards.
   */
  public static JSManager getInstance() {
    if (instance == null) {
      instance = new JSManager();
    }
    return instance;
  }

  public Object evaluate(String code, String value, GenerateStep element) {
    Object ret = null;
    Context context = null;
    try {
      context = new b(GuiGlobals.getMessageHandler()).a();
      // Level -1 makes Rhino interpret scripts instead of generating JVM bytecode, which Android
      // cannot load.
      context.setOptimizationLevel(-1);
      // ImporterTopLevel gives scripts importPackage and importClass.
      ImporterTopLevel scope2 = new ImporterTopLevel(Context.getCurrentContext());

      context.evaluateString(scope2, script, "JavaScript", 1, null);

      registerJavaFunctions(scope2, element, getFunctionSignatures());

      // Example: code 'return params.x;' and value '{x:1}' give '(function(params){ return
      // params.x;})({x:1})'. So value must be a JavaScript expression and code a function body.
      String str = "(function(params){ " + code + "})(" + value + ")";

      AppLogger.getInstance().debug("ComputeJs", "executeUsingRhino params " + value);
      ret = context.compileString(str, "Test", 1, null).exec(context, scope2);

    } catch (Exception e) {
      // Any failure is logged and ret stays null, so callers cannot tell a failure from a script
      // that returns null.
      Log.e("JSManager", "executeUsingRhino e: " + e);
    } finally {
      // Exit runs only when a context was obtained, so a failure while creating it skips the exit.
      if (context != null) {
        Context.exit();
      }
    }
    return ret;
  }

  private void registerJavaFunctions(Scriptable scope2, GenerateStep element, Map<String, Class[]> apiSignatures) {

    try {
      for (Map.Entry<String, Class[]> entry : apiSignatures.entrySet()) {
        String functionName = entry.getKey();
        Class[] parameterTypes = entry.getValue();

        // Each function gets its own JavaFuncs bound to the step. funcs is handed to
        // JavaFuncObject as its scope, which Rhino makes the function's parent scope.
        Scriptable funcs = new JavaFuncs(element);
        funcs.setParentScope(scope2);

        // Reflection finds a public method with exactly these parameter types. Because the catch
        // sits outside the loop, one missing method stops the registration of the remaining ones.
        Method method = funcs.getClass().getMethod(functionName, parameterTypes);
        FunctionObject anotherFunction = new JavaFuncObject(functionName, method, funcs);
        scope2.put(functionName, scope2, anotherFunction);
      }
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    }
  }

  public void setScript(String script) {
    this.script = script;
  }

  /**
   * Maps each function name exposed to scripts to the parameter types of its JavaFuncs method. A
   * new map is built on every call.
   */
  public Map<String, Class[]> getFunctionSignatures() {
    Map<String, Class[]> ret = new HashMap<>();
    ret.put("getVar", new Class[]{String.class});
    ret.put("setVar", new Class[]{String.class, String.class});
    ret.put("namedS", new Class[]{String.class});
    ret.put("namedA", new Class[]{String.class});
    ret.put("consoleLog", new Class[]{String.class, String.class});
    return ret;
  }

  private static class JavaFuncObject extends FunctionObject {
    private JavaFuncObject(String name, Member methodOrConstructor, Scriptable scope) {
      super(name, methodOrConstructor, scope);
    }

    /**
     * Rhino would invoke the method on thisObj. Passing the parent scope instead makes every call
     * run on the JavaFuncs instance, whatever this is in the script.
     */
    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
      // Calls the Java method with the parent scope as the this object.
      return super.call(cx, scope, getParentScope(), args);
    }
  }
}
