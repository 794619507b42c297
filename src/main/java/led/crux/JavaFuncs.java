package led.crux;

import led.app2.AppLogger;
import led.core.Context2;
import led.core.GenerateStep;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedDataSupplier;

import org.mozilla.javascript.ScriptableObject;

/**
 * JavaFuncs object to be used in JS functions script.
 * 
 * Since JavaFuncs is an extension of ScriptableObject any public 
 * member is accessible in JavaScript.
 */
public class JavaFuncs extends ScriptableObject{
	/**
	 * The generate step this object was created with.
	 */
	private final GenerateStep context;
	
	public JavaFuncs(GenerateStep context){
		this.context = context;
	}
	
	@Override
	public String getClassName() {
		// ScriptableObject needs a class name; the fully qualified Java class name is used.
		return this.getClass().getName();
	}

	/**
	 * Value of the variable, as its text if it has one and as JSON otherwise; null if it doesn't exist.
	 */
	public String getVar(String name) {
		return toScriptValue(context.getRuntime().getContextStack().findVariable(name));
	}

	/**
	 * Sets the variable to the text value, declaring it in the current frame if it doesn't exist.
	 */
	public void setVar(String name, String value) {
		Context2 stack = context.getRuntime().getContextStack();
		if (!stack.updateVariable(name, LedData.fromObject(value))) {
			stack.declareVariable(name, LedData.fromObject(value));
		}
	}

	/**
	 * Generates the named source and returns its data like getVar.
	 */
	public String namedS(String name) {
		return toScriptValue(((LedDataSupplier) context.findSource(name)).getData3());
	}

	/**
	 * Runs the named action and returns its data like getVar.
	 */
	public String namedA(String name) {
		return toScriptValue(((LedDataSource) context.findSource(name)).getData2());
	}

	public void consoleLog(String tag, String message) {
		AppLogger.getInstance().debug(tag, message);
	}

	private static String toScriptValue(LedData value) {
		if (value == null) return null;
		String text = value.getText();
		return text != null ? text : LedData.LedDataSerializer.toJsonString(value);
	}
}
