/*
 * Defines an action step for a picker element with no attributes: the instance matches no field
 * names, has no children, and its action returns null instead of data.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.ScopedElement;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

/**
 * Example usage:
 *
 <pre>
 <PickerOperation />
 </pre>
 */
public class PickerOperation extends InstanceFactory
{
	@Override
	public Instance instantiate(LedData data, Instance parent)
	{
		// The factory adds no defaults and initializes the step before returning it.
		ScopedElement instance = new PickerOperationInstance(this, data, parent);
		instance.initialize();

		return instance;
	}

	public static class PickerOperationInstance extends ActStep implements LedDataSource
	{

		public PickerOperationInstance(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}

		@Override
		public Match getMatchFor(String fieldName) {
			return SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			List<Object> list = new ArrayList<Object>();
			return list;
		}

		@Override
		public LedData doAct() {
			return null;
		}
	}
}
