/*
 * Provides a generate step that answers a question about its Source text, chosen by the Operation
 * parameter: whether the text contains Substr, its length, or the index of Substr. The operation
 * name is matched without regard to case, and Substr is read only by the two operations that use
 * it. An unknown operation is reported on the context stack and gives null data, as does a missing
 * source text.
 */
package led.str;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.ValueResolver;
import led.util.PathResolver;

public class StrQuery extends InstanceFactory {

	public StrQuery() {
	}

	@Override
	public Instance instantiate(LedData ledData, Instance parent) {
		StrQueryNode l = new StrQueryNode(this, ledData, parent);
		l.initialize();
		return l;
	}

	public static class StrQueryNode extends GenerateStep implements LedDataSupplier {

		/**
		 * Parameter fields cache the raw getParam value on the first lookup; each lookup then
		 * resolves it against the resolver it is given.
		 */
		private Object source;

		public LedData lookupSource(ValueResolver resolver) {
			if (null == this.source) {
				this.source = getParam("Source");
			}

			return resolveData(source, resolver);

		}

		private Object operation;

		public LedData lookupOperation(ValueResolver resolver) {

			if (null == this.operation) {
				this.operation = getParam("Operation");
			}

			return resolveData(operation, resolver);
		}

		public String getOperation() {
			return resolveStringValue(lookupOperation(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Operation");
		}

		private Object substr;

		public LedData lookupSubstr(ValueResolver resolver) {

			if (null == this.substr) {
				this.substr = getParam("Substr");
			}

			return resolveData(substr, resolver);
		}

		public String getSubstr() {
			return resolveStringValue(lookupSubstr(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Substr");
		}

		public StrQueryNode(InstanceFactory factory, LedData ledData, Instance parent) {
			super(factory, ledData, parent);
		}

		@Override
		public PathResolver.Match getMatchFor(String name) {
			return PathResolver.SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			return new ArrayList<Object>();
		}

		@Override
		public LedData doGenerate() {

			LedData result = null;

			// Upper-casing with a fixed locale lets "length" or "Length" select LENGTH.
			String operation = getOperation().toUpperCase(Locale.ENGLISH);

			LedData sourceData = lookupSource(getRuntime().getContextStack().getResolver());

			String source = sourceData.getText();

			// no source text: null result
			if (source == null) {

				result = LedData.fromObject((Object) null);

			} else {

				switch (operation) {

				case "CONTAINS":
					// For source "banana" and Substr "an", CONTAINS gives true, LENGTH gives 6 and
					// INDEXOF gives 1; INDEXOF gives -1 when Substr is absent.
					result = LedData.fromObject(source.contains(getSubstr()));
					break;

				case "LENGTH":
					result = LedData.fromObject(source.length());
					break;

				case "INDEXOF":
					result = LedData.fromObject(source.indexOf(getSubstr()));
					break;

				default:
					this.getRuntime().getContextStack().reportError("Unknown string query operation: " + operation);
					result = LedData.fromObject((Object) null);
					break;
				}
			}

			return result;
		}

	}
}
