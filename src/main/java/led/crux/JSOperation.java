package led.crux;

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
import led.util.PathResolver;

/**
 * JavaScript operations.
 * 
 * Init: Passes the JSFuncs parameter to JSManager.
 */
public class JSOperation extends InstanceFactory {

	/****************
	 * CONSTRUCTORS *
	 ****************/
	
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		// No defaults are merged for this step, so Operation and JSFuncs must both come from the
		// step's own data.
		ScopedElement instance = new JSOperationInstance(this, data, parent);
		instance.initialize();
		return instance;
	}
	
	/**************
	 * PROPERTIES *
	 **************/
	
	public static final String TAG = "JSOperation";
	
	/**********
	 * STEPS  *
	 **********/
	
	/**
	 * The JSOperation step implementation.
	 */
	public static class JSOperationInstance extends ActStep implements LedDataSource {
				
		private Object operation;
		private Object jsFuncs;
		
		/**
		 * @param factory JSOperation instance factory.
		 * @param data JSOperation data
		 * @param parent Parent instance
		 */
		public JSOperationInstance(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}

		/**
		 * Raw data accessors
		 * @return Raw data of the corresponding parameter.
		 */
		public LedData getOperationData(ValueResolver resolver) {
			// The parameter handle is fetched once and cached, but it is resolved against the
			// given resolver on every call, so the value can differ between runs.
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

		/**
		 * Raw data accessors
		 * @return Raw data of the corresponding parameter.
		 */
		public LedData getJsFuncsData(ValueResolver resolver) {
			if (jsFuncs == null) jsFuncs = getParam("JSFuncs");
			return resolveData(jsFuncs, resolver);
		}
		
		/**
		 * String value accessors
		 * @return Value of parameter.
		 */
		public String getJsFuncsName() {
			return resolveStringValue(
					this.getJsFuncsData(getRuntime().getContextStack().getResolver()), 
					getRuntime().getContextStack().getResolver(), "JSFuncs");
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
			return new ArrayList<Object>();
		}

		/*******************
		 * CONTENT METHODS *
		 *******************/
		
		/**
		 * @see led.core.ActStep#doAct()
		 */
		@Override
		public LedData doAct() {
			String opName = "";
			try {
				opName = this.getOperationName();
				
				// The name is compared ignoring case, so "init" also matches. Any other name falls
				// through and yields empty data with no effect.
				if(opName.equalsIgnoreCase("Init")){
					JSManager.getInstance().setScript(this.getJsFuncsName());
					return LedData.empty();
				}
				 
			} catch (Exception e) {
				// Failures are logged, not rethrown, so a failing script setup still ends the step
				// with empty data. opName keeps whatever was read before the failure.
				AppLogger.getInstance().error("JSOperation." + opName, e.getMessage());
			}
			return LedData.empty();
		}
		
	}

}
