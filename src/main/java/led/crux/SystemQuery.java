package led.crux;

import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.FileUtil;
import led.util.PathResolver;

/**
 * Queries system property and returns
 * value as LedData data (doGenerate()).
 * 
 * Names: 
 * #Language  - Language of JRTE, eg. JAVA, C#
 */
public class SystemQuery extends InstanceFactory {
	
	/****************
	 * CONSTRUCTORS *
	 ****************/
	
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		// No defaults are merged; Operation must be given in the step's data.
		ScopedElement instance = new SystemQueryInstance(this, data, parent);
		instance.initialize();
		return instance;
	}
	
	/**********
	 * STEPS  *
	 **********/
	
	/**
	 * The SystemQuery step implementation.
	 */
	public static class SystemQueryInstance extends GenerateStep implements LedDataSupplier {

		private Object operation;
		
		/**
		 * @param factory SystemQuery instance factory.
		 * @param data SystemQuery data
		 * @param parent Parent instance
		 */
		public SystemQueryInstance(
				InstanceFactory factory,
				LedData data,
				Instance parent
		) {
			super(factory, data, parent);
		}


		/**
		 * Raw data accessors
		 * @return Raw data of the corresponding parameter.
		 */
		public LedData getOperationData(ValueResolver resolver) {
			if (operation == null) operation = getParam("Operation");
			return resolveData(operation, resolver);
		}

		/**
		 * String value accessors
		 * @return Value of parameter.
		 */
		public String getOperationName() {
			return resolveStringValue(
					this.getOperationData(getRuntime().getContextStack().getResolver()), 
					getRuntime().getContextStack().getResolver(), "Operation");
		}
		
		/*********************
		 * ABSTRACT GETTERS  *
		 *********************/

		@Override
		public PathResolver.Match getMatchFor(String path) {
			return PathResolver.SimpleMatch.empty();
		}
			
		@Override
		public List<Object> getChildren() {
			return new java.util.ArrayList<Object>();
		}
		
		/*******************
		 * CONTENT METHODS *
		 *******************/
		
		/**
		 * @see led.core.GenerateStep#doGenerate()
		 */
		@Override
		public LedData doGenerate() {
			String op = this.getOperationName();
			// Operation names are matched ignoring case. "Language" always yields "JAVA".
			if("Language".equalsIgnoreCase(op)) {
				return LedData.fromObject("JAVA");
			}else if("IsServer".equalsIgnoreCase(op)) {
				// IsServer is true when either the development or the production check holds.
				return LedData.fromObject(FileUtil.isDevelopment() || FileUtil.isProduction());
			}else {
				// An unrecognized operation yields data built from null rather than an error. The
				// cast picks the Object overload of fromObject.
				return LedData.fromObject((Object)null);
			}
		}
		
	}

}
