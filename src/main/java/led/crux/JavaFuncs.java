package led.crux;

import led.core.GenerateStep;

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
}
