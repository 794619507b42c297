/*
 * Pairs a Value parameter with one Action child, both read lazily on first use. Running the case
 * returns the action's getData2 result as is. The Value plays no part in doAct and is only read
 * through getValue.
 */
package led.crux;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

/**
 * Factory for a Switch case: a Value and a single "Action" child, which doAct runs. The action
 * is exposed through getAction, getMatchFor and getChildren.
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
		private Object value;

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

		/**
		 * Unlike the resolve and get pairs in sibling classes, the raw Value is fetched and
		 * resolved in one method, against the current context resolver on each call.
		 */
		public String getValue() {
			if(this.value == null) {
				this.value = this.getParam("Value");
			}

			ValueResolver vr = this.getRuntime().getContextStack().getResolver();
			return this.resolveStringValue(this.resolveData(this.value, vr), vr, "Value");
		}

		@Override
		public LedData doAct() {
			// Requires an Action child: if getAction returns null, this call throws a
			// NullPointerException.
			return this.getAction().getData2();
		}
	}
}
