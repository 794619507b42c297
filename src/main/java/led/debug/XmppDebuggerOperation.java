/*
 * Script step type whose instances take no parameters, expose no children or path matches, and do
 * nothing when run.
 */
package led.debug;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.util.PathResolver;

public class XmppDebuggerOperation extends InstanceFactory {

	@Override
	public led.core.Instance instantiate(final LedData data, final led.core.Instance parent) {
		Instance instance = new Instance(this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class Instance extends ActStep implements LedDataSource{

		public Instance(final InstanceFactory factory, final LedData data, final led.core.Instance parent) {
			super(factory, data, parent);

		}

		@Override
		public PathResolver.Match getMatchFor(final String path) {
			return PathResolver.SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			return new ArrayList<Object>();
		}

		@Override
		public LedData doAct() {
			// Callers receive null here, unlike the empty LedData that the other debug operations
			// return.
			return null;
		}
	}
}
