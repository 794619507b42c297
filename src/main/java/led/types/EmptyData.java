package led.types;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

/**
 * Factory for a generator that always gives the empty data. It has no params and no children;
 * files name it as the default of optional sources.
 */
public class EmptyData extends InstanceFactory {
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		EmptyData.EmptyDataInstance instance = new EmptyData.EmptyDataInstance(this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class EmptyDataInstance extends GenerateStep implements LedDataSupplier {
		public EmptyDataInstance(InstanceFactory factory, LedData data, Instance parent) {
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
		protected LedData doGenerate() {
			return LedData.empty();
		}
	}
}
