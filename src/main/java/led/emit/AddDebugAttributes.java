package led.emit;

import java.util.ArrayList;
import java.util.List;

import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.InstanceFactory;
import led.core.Instance;
import led.core.GenerateStep;
import led.core.ValueResolver;
import led.util.ExpressionEvaluator;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

/**
 * Expands the text of the XmlString parameter with the resolved FileIdentifier
 * and returns the result as data.
 */
public class AddDebugAttributes extends InstanceFactory {
    
	/**
	 *  Parameters: FileIdentifier, XmlString.
	 */
	public static class AddDebugAttributesInstance extends GenerateStep implements LedDataSupplier{
    	
    	/* parameter definitions, looked up on first use */
    	private Object xmlString, fileIdentifier;

		public AddDebugAttributesInstance(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}

		/**
		 * Only the parameter lookup is cached; the FileIdentifier value is resolved again on every
		 * call, in the context passed in.
		 */
		public LedData getFileIdentifier(ValueResolver context) {
			if(fileIdentifier==null){
				fileIdentifier = getParam("FileIdentifier");
			}
			return resolveData(fileIdentifier, context);
		}
		
		/**
		 *  Returns the FileIdentifier parameter resolved to a string in the current context.
		 */
		public String getFileIdentifierName() {
			return resolveStringValue(getFileIdentifier(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "FileIdentifier");
		}

		/* - Implement methods --------------- */
		
		@Override
		public Match getMatchFor(String str) {
			// No names are exposed for lookup, and the step has no children.
			return SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			List<Object> instances = new ArrayList<Object>();
			return instances;
		}

		@Override
		public LedData doGenerate() {
			// XmlString is resolved without a context, unlike FileIdentifier, which uses the
			// runtime resolver.
			if(xmlString==null){
				xmlString = getParam("XmlString");
			}
			return LedData.fromObject(
					ExpressionEvaluator.expand(resolveData(xmlString,null).getText(), getFileIdentifierName()));
		}
		
	}

	@Override
	public Instance instantiate(LedData data, Instance parent) {
		Instance instance = new AddDebugAttributesInstance(this,data,parent);
        ((AddDebugAttributesInstance)instance).initialize();
        return instance;
	}
	
}
