/*
 * Produces structured data either from a node inside its own definition or by parsing a text
 * Source as XML or JSON. Defaults make Inline "Y", DataName "Data" and ProcessString "N", so by
 * default the child node named Data is returned as is. With ProcessString on, that node is
 * serialized to XML, run through the context resolver as a string and parsed back, so resolver
 * expressions inside it get expanded. With Inline off, Source is read as text and SourceType picks
 * the parser.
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

public class AsData extends InstanceFactory {
	private LedData defaults = null;

	public AsData() {
		try {
			this.defaults = LedData.LedDataParser.parseXml("<Defaults Inline=\"Y\" DataName=\"Data\" ProcessString=\"N\"/>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}

	}

	@Override
	public Instance instantiate(LedData data, Instance parent) {
		data = data.appendChild(this.defaults);
		AsData.AsDataInstance instance = new AsData.AsDataInstance(this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class AsDataInstance extends GenerateStep implements LedDataSupplier {
		/**
		 * Fetched lazily only in doGenerate's non-inline branch, and resolved there with a null
		 * resolver rather than the context one.
		 */
		private Object source;
		private Object sourceType;
		private Object inline;
		private Object dataName;
		private Object processString;

		public AsDataInstance(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}

		public LedData resolveSourceType(ValueResolver vr) {
			if(this.sourceType == null) {
				this.sourceType = this.getParam("SourceType");
			}

			return this.resolveData(this.sourceType, vr);
		}

		public String getSourceType() {
			ValueResolver vr = this.getRuntime().getContextStack().getResolver();
			return this.resolveStringValue(this.resolveSourceType(vr), vr, "SourceType");
		}

		public LedData resolveInline(ValueResolver vr) {
			if(this.inline == null) {
				this.inline = this.getParam("Inline");
			}

			return this.resolveData(this.inline, vr);
		}

		public boolean isInline() {
			ValueResolver vr = this.getRuntime().getContextStack().getResolver();
			return this.resolveBoolean(this.resolveInline(vr), vr, "Inline");
		}

		public LedData resolveDataName(ValueResolver vr) {
			if(this.dataName == null) {
				this.dataName = this.getParam("DataName");
			}

			return this.resolveData(this.dataName, vr);
		}

		public String getDataName() {
			ValueResolver vr = this.getRuntime().getContextStack().getResolver();
			return this.resolveStringValue(this.resolveDataName(vr), vr, "DataName");
		}

		public LedData resolveProcessString(ValueResolver vr) {
			if(this.processString == null) {
				this.processString = this.getParam("ProcessString");
			}

			return this.resolveData(this.processString, vr);
		}

		public boolean isProcessString() {
			ValueResolver vr = this.getRuntime().getContextStack().getResolver();
			return this.resolveBoolean(this.resolveProcessString(vr), vr, "ProcessString");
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
			LedData retVal;
			if(this.isInline()) {
				// The child is looked up by the resolved DataName, which is "Data" unless the
				// definition overrides it.
				retVal = this.getData().getFirstNode(this.getDataName());
				if(this.isProcessString()) {
					String xmlString = LedData.LedDataSerializer.toXmlString(retVal);
					// The whole node goes through resolveString as one XML text, so substitutions
					// can reach tags and attributes too, and the result must still be well-formed
					// for the parse below.
					String resolved = this.getRuntime().getContextStack().getResolver().resolveString(LedData.fromObject(xmlString), (String)null);

					try {
						retVal = LedData.LedDataParser.parseXml(resolved);
					} catch (LedXmlException e) {
						// On a parse failure the error is reported and retVal keeps the
						// unprocessed node.
						this.getRuntime().getContextStack().reportError("Failed to convert data to string and back. Error = " + e.getLocalizedMessage());
					}
				}
			} else {
				if(this.source == null) {
					this.source = this.getParam("Source");
				}

				String data = this.resolveData(this.source, (ValueResolver)null).getText();
				String sourceType = this.getSourceType();

				try {
					// SourceType is compared ignoring case, so "xml" and "Json" both match; any
					// other value skips both parsers.
					if(sourceType.equalsIgnoreCase("XML")) {
						return LedData.LedDataParser.parseXml(data);
					}
					if(sourceType.equalsIgnoreCase("JSON")) {
						return LedData.LedDataParser.parseJson(data);
					}
				} catch (LedXmlException e) {
					this.getRuntime().getContextStack().reportError("Failed to convert xml string to data. Error = " + e.getLocalizedMessage());
				}

				// Reached when SourceType matches neither parser or parsing threw, giving data
				// built from null.
				retVal = LedData.fromObject((Object)null);
			}

			return retVal;
		}
	}
}
