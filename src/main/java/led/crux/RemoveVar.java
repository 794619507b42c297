package led.crux;

import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.FileUtil;
import led.util.PathResolver;

/**
 * Remove variable.
 */
public class RemoveVar extends InstanceFactory {
	
	/****************
	 * CONSTRUCTORS *
	 ****************/
	
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		// No defaults are merged; Name must be present in the step's data.
		ScopedElement instance = new RemoveVarInstance(this, data, parent);
		instance.initialize();
		return instance;
	}
	
	/**********
	 * STEPS  *
	 **********/
	
	/**
	 * The RemoveVar step implementation.
	 */
	public static class RemoveVarInstance extends ActStep implements LedDataSource {

		private Object name;

		/**
		 * @param factory RemoveVar instance factory.
		 * @param data RemoveVar data
		 * @param parent Parent instance
		 */
		public RemoveVarInstance(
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
		public LedData getNameData(ValueResolver resolver) {
			// The Name handle is cached after the first lookup and resolved on each call.
			if (name == null) name = getParam("Name");
			return resolveData(name, resolver);
		}

		/**
		 * String value accessors
		 * @return Value of parameter.
		 */
		public String getNameValue() {
			return resolveStringValue(
					this.getNameData(getRuntime().getContextStack().getResolver()), 
					getRuntime().getContextStack().getResolver(), "Name");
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
		 * @see led.core.ActStep#doAct()
		 */
		@Override
		protected LedData doAct() {
			String name = getNameValue();

			
			// A name starting with "{" has the form "{InstanceName}var". It is split into the
			// instance name, used to find the owning instance, and the variable key. Other names
			// are removed through the runtime context.
			if(name.startsWith("{")) {
				//{InstanceName}var
				String[] prefixCap = FileUtil.splitBraces(name);
				//Find specific instance
				Instance parether= findSource(prefixCap[0]);
				String key = prefixCap[1];
				((ScopedElement)parether).removeVariable(key);
			}else {	
				getRuntime().getContextStack().removeVariable(name, false);
			}	
			// TRUE is returned whenever the removal call returns, whether or not the variable
			// existed.
			return LedData.fromObject(Boolean.TRUE);
		}
		
	}

}
