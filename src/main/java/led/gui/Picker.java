/*
 * Shows a list of titles in a number picker and runs an action when the user picks one.
 * refreshVisibility reads the Titles supplier, stores its data and loads one displayed value per
 * child text. The picker's change listener then runs OnPick inside a stack call whose data is the
 * child at the picked index. Titles and OnPick are read lazily and exposed by field name and as
 * children. The factory wraps the data with the base defaults when there are any.
 */
package led.gui;

import android.view.View;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.core.Context2;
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
		private LedDataSupplier titles;
		private LedDataSource onPick;

		public PickerInstance(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}

		public LedDataSupplier getTitles() {
			if (this.titles == null) {
				// Cached after the first non-null lookup; a missing Titles is looked up again on
				// each call.
				titles = getStackDefinition("Titles");
			}

			return titles;
		}

		public LedDataSource getOnPick() {
			if (onPick == null) {
				// The cast requires OnPick to be an LedDataSource.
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
			List<Object> list = new ArrayList<Object>();
			if (this.getTitles() != null) {
				list.add(this.getTitles());
			}

			if (this.getOnPick() != null) {
				list.add(this.getOnPick());
			}

			return list;
		}

		/**
		 * The titles, one per row of a number picker; picking one runs OnPick with its item.
		 */
		private LedData titleData;

		@Override
		protected View createView() {
			NumberPicker picker = new NumberPicker(GuiGlobals.getMainFrame().getContext());
			picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
					// With no OnPick, the change is ignored.
					LedDataSource onPick = getOnPick();
					if (onPick != null) {
						// titleData must already be filled by refreshVisibility; newVal indexes
						// its children, so picking the third row passes child 2.
						Context2 ctx = getRuntime().beginStackCall(titleData.getChild(newVal), true);
						try {
							onPick.getData2();
						} finally {
							// The stack call is ended in finally so the context stack is restored
							// even if OnPick throws.
							getRuntime().endStackCall(ctx);
						}
					}
				}
			});
			return picker;
		}

		@Override
		public void refreshVisibility() {
			super.refreshVisibility();
			LedDataSupplier titlesDef = getTitles();
			// Stored for the listener, so picks index the same data that produced the displayed
			// titles.
			titleData = titlesDef != null ? titlesDef.getData3() : null;
			String[] titles = new String[titleData != null ? titleData.size() : 0];
			for (int i = 0; i < titles.length; i++) {
				titles[i] = titleData.getChild(i).getText();
			}
			// view holds the NumberPicker built by createView.
			NumberPicker picker = (NumberPicker) view;
			// The old titles are dropped first: the picker refuses a range wider than its titles.
			picker.setDisplayedValues(null);
			picker.setMinValue(0);
			// Three titles give the range 0 to 2; with none, the range collapses to 0 to 0 and no
			// titles are displayed.
			picker.setMaxValue(Math.max(0, titles.length - 1));
			picker.setDisplayedValues(titles.length > 0 ? titles : null);
		}
	}
}
