/*
 * A generate step with no children that returns the parameter currently on top of the context
 * stack. ActionWithParams uses it as the default Params and Compare as the default Source, so by
 * default those read the incoming param.
 */
package led.crux;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

public class AsInput extends InstanceFactory {
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		AsInput.AsInputInstance instance = new AsInput.AsInputInstance(this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class AsInputInstance extends GenerateStep implements LedDataSupplier {
		public AsInputInstance(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}

		@Override
		public Match getMatchFor(String childTypeName) {
			return SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			ArrayList<Object> childrenList = new ArrayList<>();
			return childrenList;
		}

		@Override
		protected LedData doGenerate() {
			// peekParam reads without popping, so the context stack is left as it was.
			LedData retVal = this.getRuntime().getContextStack().peekParam();
			return retVal;
		}
	}
}
