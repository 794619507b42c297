package led.crux;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedDataSupplier;
import led.core.ScopedElement;
import led.util.PathResolver;

/**
 * Convert any value to action (IAction) value.
 */
public class ToIAction extends InstanceFactory {
	
	/****************
	 * CONSTRUCTORS *
	 ****************/
	
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		// No defaults are merged, so a Source child must be supplied or running the action throws.
		ScopedElement instance = new ToIActionInstance(this, data, parent);
		instance.initialize();
		return instance;
	}
	
	/**********
	 * STEPS  *
	 **********/
	
	/**
	 * The ToIAction step implementation.
	 */
	public static class ToIActionInstance extends ActStep implements LedDataSource {

		private LedDataSupplier source;
		
		/**
		 * @param factory ToIAction instance factory.
		 * @param data ToIAction data
		 * @param parent Parent instance
		 */
		public ToIActionInstance(
				InstanceFactory factory,
				LedData data,
				Instance parent
		) {
			super(factory, data, parent);
		}


		/**
		 * Get source.
		 * @return Source.
		 */
		public LedDataSupplier getSource(){
			// The Source child supplier is looked up once and cached.
			if(source==null) source = getStackDefinition("Source");
			return source;
		}

		/**
		 * Generate source data from associated value.
		 * @return Source data.
		 * @throws RuntimeException If source is null.
		 */
		public LedData getSourceData(){
			LedDataSupplier src = this.getSource();
			if(src==null) {
				// A missing Source surfaces when the action runs, not when the step is built.
				throw new RuntimeException("Failed to generate \"Source\" since it is null");
			}
			return src.getData3();
		}
		
		/*********************
		 * ABSTRACT GETTERS  *
		 *********************/

		@Override
		public PathResolver.Match getMatchFor(String path) {
			PathResolver.Match match;
			
			if("Source".equals(path)) {
				// Only "Source" resolves, and it resolves to the supplier itself as a single
				// match.
				match = new PathResolver.SimpleMatch(this.getSource() ,false);
			}else {
				match = PathResolver.SimpleMatch.empty();
			}
			return match;
		}
		
		@Override
		public List<Object> getChildren() {
			ArrayList<Object> list = new ArrayList<Object>();
			// An absent Source is omitted rather than listed as null.
			if(this.getSource()!=null) list.add(this.getSource());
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
			//Source data is returned as is, no conversion is done.
			return this.getSourceData();
		}
		
	}

}
