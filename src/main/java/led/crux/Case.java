package led.crux;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.util.Matches.Match;
import led.util.Matches.SimpleMatch;

/**
 * Factory for a step with a single "Action" child. The action is exposed through getAction,
 * getMatchFor and getChildren, while doAct returns null.
 */
public class Case extends InstanceFactory {
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		Case.CaseInstance instance = new Case.CaseInstance(this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class CaseInstance extends ActStep implements LedDataSource {
		private LedDataSource action;

		public CaseInstance(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}

		public LedDataSource getAction() {
			if(this.action == null) {
				this.action = (LedDataSource)this.getInstance("Action");
			}

			return this.action;
		}

		@Override
		public Match getMatchFor(String childTypeName) {
			return "Action".equals(childTypeName)?new SimpleMatch(this.getAction(), false):SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			ArrayList<Object> childrenList = new ArrayList<>();
			if(this.getAction() != null) {
				childrenList.add(this.getAction());
			}

			return childrenList;
		}

		@Override
		public LedData doAct() {
			return null;
		}
	}
}
