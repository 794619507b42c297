package led.crux;

import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedDataSupplier;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.FileUtil;
import led.util.PathResolver;

/**
 * Set variable.
 */
public class SetVar extends InstanceFactory {
	
	/****************
	 * CONSTRUCTORS *
	 ****************/
	
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		ScopedElement instance = new SetVarInstance(this, data, parent);
		instance.initialize();
		return instance;
	}
	
	/**********
	 * STEPS  *
	 **********/
	
	/**
	 * The SetVar step implementation.
	 */
	public static class SetVarInstance extends ActStep implements LedDataSource {

		private Object name;
		private LedDataSupplier value;

		/**
		 * @param factory SetVar instance factory.
		 * @param data SetVar data
		 * @param parent Parent instance
		 */
		public SetVarInstance(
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
		
		/**
		 * Get child instance.
		 * @return Value supplier.
		 */
		public LedDataSupplier getValue(){
			// The Value child supplier is looked up once and cached.
			if(value==null) value = this.getStackDefinition("Value");
			return value;
		}

		/**
		 * Generate value.
		 * @return Value.
		 * @throws RuntimeException If source is null.
		 */
		public LedData getValueData(){
			LedDataSupplier src = this.getValue();
			if(src==null) {
				throw new RuntimeException("Failed to generate \"Value\" since it is null");
			}
			return src.getData3();
		}
		
		/*********************
		 * ABSTRACT GETTERS  *
		 *********************/

		@Override
		public PathResolver.Match getMatchFor(String path) {
			// Only the "Value" path resolves, and it gives the supplier itself as a single,
			// non-list match.
			return "Value".equals(path) 
					? new PathResolver.SimpleMatch(this.getValue() ,false)
					: PathResolver.SimpleMatch.empty();
		}
			
		@Override
		public List<Object> getChildren() {
			java.util.ArrayList<Object> list = new java.util.ArrayList<Object>();
			// A missing Value child is left out rather than added as null.
			if(this.getValue()!=null) list.add(this.getValue());
			return list;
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
			// The value is generated before the name is inspected, so a missing Value child throws
			// before any variable is touched.
			LedData val = this.getValueData();

			
			// "{InstanceName}var" stores the value on the named instance under the key after the
			// braces. Plain names go through the runtime context.
			if(name.startsWith("{")) {
				//{InstanceName}var
				String[] prefixCap = FileUtil.splitBraces(name);
				//Find specific instance
				Instance parether= findSource(prefixCap[0]);
				String key = prefixCap[1];
				((ScopedElement)parether).setVariable(key, val);
			}else {	
				// setVariable runs only when trySetVariable reports false.
				if(!getRuntime().getContextStack().updateVariable(name, val)) {
					getRuntime().getContextStack().declareVariable(name, val);
				}
			}	
			// TRUE is returned once the value has been stored.
			return LedData.fromObject(Boolean.TRUE);
		}
		
	}

}
