/*
 * Compares two values with a pluggable comparator and returns the integer result as data. Source
 * and To are parameters resolved against the current context. Defaults appended at instantiation
 * make Source a crux.AsInput step, so it reads the incoming param, and make the comparator a
 * list.StringComperator. The comparator is created through the TypeRegistry from the Comperator
 * node's t attribute and cached.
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
import led.core.TypeRegistry;
import led.core.ValueResolver;
import led.list.Comperator;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

public class Compare extends InstanceFactory {
	private LedData defaults = null;

	public Compare() {
		try {
			this.defaults = LedData.LedDataParser.parseXml("<Defaults><Source t=\"crux.AsInput\"/><Comperator t=\"list.StringComperator\"/></Defaults>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}

	}

	@Override
	public Instance instantiate(LedData data, Instance parent) {
		data = data.appendChild(this.defaults);
		Compare.CompareInstance instance = new Compare.CompareInstance(this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class CompareInstance extends GenerateStep implements LedDataSupplier {
		private Object source;
		private Object to;
		private Comperator.ComparatorNode comperator;

		public CompareInstance(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}

		public LedData getSourceData() {
			ValueResolver vr = this.getRuntime().getContextStack().getResolver();
			return this.resolveSource(vr);
		}

		public LedData resolveSource(ValueResolver vr) {
			if(this.source == null) {
				this.source = this.getParam("Source");
			}

			return this.resolveData(this.source, vr);
		}

		public LedData getToData() {
			ValueResolver vr = this.getRuntime().getContextStack().getResolver();
			return this.resolveTo(vr);
		}

		public LedData resolveTo(ValueResolver vr) {
			if(this.to == null) {
				this.to = this.getParam("To");
			}

			return this.resolveData(this.to, vr);
		}

		public Comperator.ComparatorNode getComperator() {
			if(this.comperator == null) {
				LedData defData = this.getData().getFirstNode("Comperator");
				// Nothing is cached when the node is absent, so each call repeats the lookup and
				// returns null.
				if(defData.isEmpty()) {
					return null;
				}

				String typeName = defData.getString("t");
				// Type names are given without the led prefix: t="list.StringComperator" becomes
				// led.list.StringComperator, and a node without t falls back to
				// led.list.Comperator.
				typeName = typeName == null?"led.list.Comperator":"led." + typeName;
				this.comperator = (Comperator.ComparatorNode)TypeRegistry.getInstance().createInstance(typeName, defData, this);
			}

			return this.comperator;
		}

		@Override
		public Match getMatchFor(String childTypeName) {
			return "Comperator".equals(childTypeName)?new SimpleMatch(this.getComperator(), false):SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			ArrayList<Object> childrenList = new ArrayList<>();
			if(this.getComperator() != null) {
				childrenList.add(this.getComperator());
			}

			return childrenList;
		}

		@Override
		public LedData doGenerate() {
			LedData source = this.getSourceData();
			LedData to = this.getToData();
			// The sign and size of the result come from the comparator, and this step only wraps
			// the int; a result of -1 becomes data holding Integer -1. This needs a Comperator
			// node, since getComperator returns null without one.
			int retVal = this.getComperator().compare(source, to);
			return LedData.fromObject(Integer.valueOf(retVal));
		}
	}
}
