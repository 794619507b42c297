package led.actions;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

/**
 * Factory for an action that does nothing. It has no params and no children; files name it as
 * the default of optional actions.
 */
public class NOP extends InstanceFactory {
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		NOP.NOPInstance instance = new NOP.NOPInstance(this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class NOPInstance extends ActStep implements LedDataSource {
		public NOPInstance(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}

		@Override
		public Match getMatchFor(String childTypeName) {
			return SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			return new ArrayList<Object>();
		}

		@Override
		protected LedData doAct() {
			return LedData.empty();
		}
	}
}
