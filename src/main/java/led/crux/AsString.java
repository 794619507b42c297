/*
 * Produces a string value and expands it through the context resolver a configurable number of
 * times. Value is used when non-empty; otherwise the step's own definition data, or its child
 * named by DataName, is serialized to XML text. Defaults set Expand to 1, so by default the text
 * is resolved once.
 */
package led.crux;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

public class AsString extends InstanceFactory {
	private LedData defaults = null;

	public AsString() {
		try {
			this.defaults = LedData.LedDataParser.parseXml("<Defaults Expand=\"1\"/>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}

	}

	@Override
	public Instance instantiate(LedData data, Instance parent) {
		data = data.appendChild(this.defaults);
		AsString.AsStringInstance instance = new AsString.AsStringInstance(this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class AsStringInstance extends GenerateStep implements LedDataSupplier {
		private Object value;
		private Object dataName;
		private Object expand;

		public AsStringInstance(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}

		public LedData resolveValue(ValueResolver vr) {
			if(this.value == null) {
				this.value = this.getParam("Value");
			}

			return this.resolveData(this.value, vr);
		}

		public LedData resolveDataName(ValueResolver vr) {
			if(this.dataName == null) {
				this.dataName = this.getParam("DataName");
			}

			return this.resolveData(this.dataName, vr);
		}

		public LedData resolveExpand(ValueResolver vr) {
			if(this.expand == null) {
				this.expand = this.getParam("Expand");
			}

			return this.resolveData(this.expand, vr);
		}

		public int getExpand() {
			ValueResolver vr = this.getRuntime().getContextStack().getResolver();
			return this.resolveInteger(this.resolveExpand(vr), vr, "Expand");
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
			// Value is resolved with a null resolver, unlike DataName and Expand, which use the
			// context resolver.
			LedData retVal = this.resolveValue((ValueResolver)null);
			if(retVal.isEmpty()) {
				LedData d = this.getData();
				String name = this.resolveDataName(this.getRuntime().getContextStack().getResolver()).getText();
				// When DataName resolves to no text the whole definition data is serialized, and
				// that data already carries the Defaults node appended at instantiation.
				if(name != null) {
					d = this.getData().getFirstNode(name);
				}

				retVal = LedData.fromObject(LedData.LedDataSerializer.toXmlString(d));
			}

			// Expand counts resolution passes: Expand 2 resolves the text and then resolves that
			// result again; 0 or a negative value returns the text unresolved.
			for(int expandCount = this.getExpand(); expandCount > 0; --expandCount) {
				retVal = LedData.fromObject(this.getRuntime().getContextStack().getResolver().resolveString(retVal, (String)null));
			}

			return retVal;
		}
	}
}
