/*
 * Defines an action step that finds a scratch card by its ScratchCardName and, when the Operation
 * is "StartNew" in any letter case, resets the card's scratching. Any other operation name is
 * reported as an error on the context stack. Both paths return empty data.
 */
package led.gui;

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

public class ScratchCardOperation extends InstanceFactory {

	@Override
	public Instance instantiate(LedData data, Instance parent) {
		ScratchCardOperationInstance instance = new ScratchCardOperationInstance(
				this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class ScratchCardOperationInstance extends ActStep implements
			LedDataSource {

		/**
		 * These fields cache the raw parameters; each read resolves them again against the current
		 * resolver.
		 */
		private Object scratchCardName;
		private Object operation;

		public ScratchCardOperationInstance(InstanceFactory factory,
				LedData data, Instance parent) {
			super(factory, data, parent);
		}

		public LedData getScratchCardName(ValueResolver resolver) {
			if (scratchCardName == null)
				scratchCardName = getParam("ScratchCardName");
			return resolveData(scratchCardName, resolver);
		}

		public String getScratchCardNameValue() {
			return resolveStringValue(
					getScratchCardName(getRuntime().getContextStack().getResolver()),
					getRuntime().getContextStack().getResolver(), "ScratchCardName");
		}

		public LedData getOperation(ValueResolver resolver) {
			if (operation == null)
				operation = getParam("Operation");
			return resolveData(operation, resolver);
		}

		public String getOperationValue() {
			return resolveStringValue(
					getOperation(getRuntime().getContextStack().getResolver()),
					getRuntime().getContextStack().getResolver(), "Operation");
		}

		@Override
		public Match getMatchFor(String pathFragment) {
			// Defined evaluators are not path resolvable.
			return SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			ArrayList<Object> children = new ArrayList<Object>();
			return children;
		}

		@Override
		public LedData doAct() {
			// The lookup and the cast run before the operation is checked, so they also run for an
			// unknown operation.
			String operation = this.getOperationValue();
			ScratchCard.ScratchCardInstance scratchCard = (ScratchCard.ScratchCardInstance) findSource(getScratchCardNameValue());
			// The match ignores case, so "startnew" is accepted as well.
			if (operation.equalsIgnoreCase("StartNew")) {
				scratchCard.startNew();
			} else {
				getRuntime().getContextStack().reportError(
						String.format("Unknown ScrollView operation: %s",
								operation));
			}
			return LedData.empty();
		}

	}

}
