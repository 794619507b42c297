package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedDataSupplier;
import led.core.ScopedElement;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

/**
 * Example:
 <pre>
 <Picker>
 <Titles />
 <OnPick />
 </Picker>
 </pre>
 */
public class Picker extends BaseGUI
{
	@Override
	public Instance instantiate(LedData data, Instance parent)
	{
		List<LedData> defaults = new ArrayList<LedData>();
		addDefaults(defaults);
		if (defaults.size() != 0)
		{
			data = data.wrapList(defaults);
		}

		ScopedElement instance = new PickerInstance(this, data, parent);
		instance.initialize();

		return instance;
	}

	public static class PickerInstance extends BaseGUIInstance
	{
		/**
		 * Titles is a stack definition and OnPick is an instance. Each is cached once a lookup
		 * returns non-null.
		 */
		private LedDataSupplier titles;
		private LedDataSource onPick;

		public PickerInstance(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}

		public LedDataSupplier getTitles() {
			if (this.titles == null) {
				titles = getStackDefinition("Titles");
			}

			return titles;
		}

		public LedDataSource getOnPick() {
			if (onPick == null) {
				onPick = (LedDataSource)getInstance("OnPick");
			}

			return onPick;
		}

		@Override
		public Match getMatchFor(String fieldName) {
			if ("Titles".equals(fieldName)) {
				return new SimpleMatch(this.getTitles(), false);
			}
			else if ("OnPick".equals(fieldName)) {
				return new SimpleMatch(this.getOnPick(), false);
			}
			else {
				return SimpleMatch.empty();
			}
		}

		@Override
		public List<Object> getChildren() {
			// Children are listed titles first, then OnPick, skipping any that are null.
			List<Object> list = new ArrayList<Object>();
			if (this.getTitles() != null) {
				list.add(this.getTitles());
			}

			if (this.getOnPick() != null) {
				list.add(this.getOnPick());
			}

			return list;
		}
	}
}
