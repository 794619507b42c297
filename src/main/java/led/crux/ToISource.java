package led.crux;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedDataSupplier;
import led.core.ScopedElement;
import led.util.PathResolver;

/**
 * Convert Action (e.g. any name value query action) to source.
 */
public class ToISource extends InstanceFactory {
	
	/****************
	 * CONSTRUCTORS *
	 ****************/
	
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		// No defaults are merged; the Action child must come from the step's data.
		ScopedElement instance = new ToISourceInstance(this, data, parent);
		instance.initialize();
		return instance;
	}
	
	/**********
	 * STEPS  *
	 **********/
	
	/**
	 * The ToISource step implementation.
	 */
	public static class ToISourceInstance extends GenerateStep implements LedDataSupplier {

		private LedDataSource action;
		
		/**
		 * @param factory ToISource instance factory.
		 * @param data ToISource data
		 * @param parent Parent instance
		 */
		public ToISourceInstance(
				InstanceFactory factory,
				LedData data,
				Instance parent
		) {
			super(factory, data, parent);
		}


		/**
		 * Get action.
		 * @return Action.
		 */
		public LedDataSource getAction(){
			// The Action instance is cast to LedDataSource on first access and cached. A child of
			// another type fails this cast.
			if(action==null) action = (LedDataSource) getInstance("Action");
			return action;
		}

		/**
		 * Generate action data from associated value.
		 * @return Source data.
		 */
		public LedData getActionData(){
			LedDataSource act = this.getAction();
			// The action is run again each time data is generated; its result is not cached.
			return act.getData2();
		}
		
		/*********************
		 * ABSTRACT GETTERS  *
		 *********************/

		@Override
		public PathResolver.Match getMatchFor(String path) {
			PathResolver.Match match;
			
			if("Action".equals(path)) {
				// Only "Action" resolves, as a single match on the action instance.
				match = new PathResolver.SimpleMatch(this.getAction() ,false);
			}else {
				match = PathResolver.SimpleMatch.empty();
			}
			return match;
		}
		
		@Override
		public List<Object> getChildren() {
			ArrayList<Object> list = new ArrayList<Object>();
			// An absent Action is left out of the child list.
			if(this.getAction()!=null) list.add(this.getAction());
			return list;
		}
		
		/*******************
		 * CONTENT METHODS *
		 *******************/
		
		/**
		 * @see led.core.GenerateStep#doGenerate()
		 */
		@Override
		public LedData doGenerate() {
			//Action data is returned as is, no conversion is done.
			return this.getActionData();
		}
		
	}

}
