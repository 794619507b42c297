/*
 * Runs a nested Action child with a parameter built from a Params child, as an act step. Defaults
 * are appended to each instance's data, so Params falls back to a crux.AsInput step and
 * AddDefaults to True. At act time doAct evaluates Params and, when AddDefaults holds, appends the
 * current context parameter to it. It then passes the Action and that data to the context stack's
 * runWithParam and returns whatever that call yields.
 */
package led.crux;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

public class ActionWithParams extends InstanceFactory {
	private LedData defaults;

	public ActionWithParams() {
		try {
			// Parsed once per factory; if parsing fails the error is reported and defaults stays
			// null, and that null is what instantiate then appends.
			this.defaults = LedData.LedDataParser.parseXml("<Defaults AddDefaults=\"True\"><Params t=\"crux.AsInput\"/></Defaults>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}

	}

	@Override
	public Instance instantiate(LedData data, Instance parent) {
		// Every instance sees the defaults node as a child of its data, which is where the Params
		// and AddDefaults fallbacks come from.
		data = data.appendChild(this.defaults);
		ActionWithParams.ActionWithParamsInstance instance = new ActionWithParams.ActionWithParamsInstance(this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class ActionWithParamsInstance extends ActStep implements LedDataSource {
		private LedDataSource action;
		/**
		 * Cached on first getParams call; a null lookup result is not cached, so the lookup is
		 * repeated on later calls.
		 */
		private LedDataSupplier params3;
		private Object addDefaults;

		public ActionWithParamsInstance(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}

		public LedDataSource getAction() {
			if(this.action == null) {
				this.action = (LedDataSource)this.getInstance("Action");
			}

			return this.action;
		}

		public LedDataSupplier getParams() {
			if(this.params3 == null) {
				this.params3 = this.getStackDefinition("Params");
			}

			return this.params3;
		}

		public LedData getParamsData() {
			LedDataSupplier supplier = this.getParams();
			if(supplier == null) {
				throw new RuntimeException("Failed to generate \"Params\" since it is null");
			} else {
				return supplier.getData3();
			}
		}

		/**
		 * The raw AddDefaults parameter is fetched once and cached, but it is resolved again on
		 * each call against the resolver passed in, so its value can follow the current context.
		 */
		public LedData resolveAddDefaults(ValueResolver vr) {
			if(this.addDefaults == null) {
				this.addDefaults = this.getParam("AddDefaults");
			}

			return this.resolveData(this.addDefaults, vr);
		}

		public boolean isAddDefaults() {
			ValueResolver vr = this.getRuntime().getContextStack().getResolver();
			return this.resolveBoolean(this.resolveAddDefaults(vr), vr, "AddDefaults");
		}

		@Override
		public Match getMatchFor(String childTypeName) {
			return "Action".equals(childTypeName)?new SimpleMatch(this.getAction(), false):("Params".equals(childTypeName)?new SimpleMatch(this.getParams(), false):SimpleMatch.empty());
		}

		@Override
		public List<Object> getChildren() {
			ArrayList<Object> childrenList = new ArrayList<>();
			if(this.getAction() != null) {
				childrenList.add(this.getAction());
			}

			if(this.getParams() != null) {
				childrenList.add(this.getParams());
			}

			return childrenList;
		}

		@Override
		protected LedData doAct() {
			LedData params = this.getParamsData();
			// With AddDefaults true the current param from peekParam becomes a child of the Params
			// data; with the default AsInput Params, the action receives the incoming param with
			// that same param appended to it. Otherwise Params goes through unchanged.
			LedData paramsWithDefaults = params;
			if(this.isAddDefaults()) {
				paramsWithDefaults = params.appendChild(this.getRuntime().getContextStack().peekParam());
			}

			return this.getRuntime().getContextStack().runWithParam(this.getAction(), paramsWithDefaults);
		}
	}
}
