/*
 * Runs a list of Action children one after another as a single act step. The Action children are
 * collected once and cached in an ObjectList, which also backs path matching and child listing.
 * doAct evaluates each action in list order for its side effects, discards their results and
 * returns empty data.
 */
package led.crux;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedList;
import led.util.FileUtil;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

public class Actions extends InstanceFactory {
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		Actions.ActionsInstance instance = new Actions.ActionsInstance(this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class ActionsInstance extends ActStep implements LedDataSource {
		private LedList.ObjectList<LedDataSource> actionList;

		public ActionsInstance(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}

		public LedList.ObjectList<LedDataSource> getActions() {
			if(this.actionList == null) {
				// The list is built on first access and then reused by getMatchFor, getChildren
				// and doAct.
				ArrayList list = (ArrayList)FileUtil.cast(this.getChildInstances("Action", false));
				this.actionList = new LedList.ObjectList<>(list);
			}

			return this.actionList;
		}

		@Override
		public Match getMatchFor(String childTypeName) {
			SimpleMatch match;
			if("Action".equals(childTypeName)) {
				ArrayList list = new ArrayList<>();
				for(Instance item : this.getActions()) {
					list.add(item);
				}
				match = new SimpleMatch(list, true);
			} else {
				match = SimpleMatch.empty();
			}

			return match;
		}

		@Override
		public List<Object> getChildren() {
			ArrayList<Object> childrenList = new ArrayList<>();
			for(Instance item : this.getActions()) {
				childrenList.add(item);
			}

			return childrenList;
		}

		@Override
		protected LedData doAct() {
			// Each action's getData2 result is dropped; an exception from one action ends the
			// loop, so the actions after it do not run.
			for(LedDataSource item : this.getActions()) {
				item.getData2();
			}

			return LedData.LedDataEmpty.empty();
		}
	}
}
