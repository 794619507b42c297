/*
 * A comparator node that orders two values as text or as numbers, chosen by the AsIntegers flag,
 * which defaults to False. The factory appends that default to the node's data. The node caches
 * the raw flag and resolves it on every compare call through the runtime's current resolver. It
 * has no children and no path matches.
 */
package led.list;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

// Compares as strings, or as numbers when "AsIntegers" is set
public class StringComperator extends Comperator {

	/**
	 * Stays null when parsing throws, since the exception is only reported.
	 */
	private LedData defaults;

	public StringComperator() {
		try {
			defaults = LedData.LedDataParser
					.parseXml("<Defaults AsIntegers=\"False\"/>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}

	// Instantiate
	@Override
	public Instance instantiate(LedData data, final Instance parent) {
		data = data.appendChild(defaults);
		final ScopedElement newNode = new StringComparison(this, data, parent);
		newNode.initialize();
		return newNode;
	}

	public static class StringComparison extends Comperator.ComparatorNode {

		private Object asIntegersCache;

		// Construct
		public StringComparison(InstanceFactory myFactory, LedData data,
				final Instance parentInstance) {
			super(myFactory, data, parentInstance);
		}

		// Pobierz AsIntegers
		public LedData getAsIntegers(ValueResolver resolver) {
			if (asIntegersCache == null)
				asIntegersCache = getParam("AsIntegers");
			return resolveData(asIntegersCache, resolver);
		}

		// Pobierz dopasowanie do
		@Override
		public PathResolver.Match getMatchFor(String name) {
			return PathResolver.SimpleMatch.empty();
		}

		// Pobierz dzieci
		@Override
		public List<Object> getChildren() {
			return new ArrayList<>();
		}

		// Porównaj
		@Override
		public int compare(LedData o1, LedData o2) {
			int result = 0;
			// The flag picks the branch. Comparing 10 with 9 gives 1 as numbers, but -1 as
			// strings, because the character 1 sorts before 9.
			if (resolveBoolean(getAsIntegers(getRuntime().getContextStack().getResolver()),
					getRuntime().getContextStack().getResolver(), "AsIntegers")) { // Compare as numbers
				double r1;
				try {
					// Integer parsing is tried first, with 0 as the default. If parseInteger
					// throws, the value is read with parseDouble instead, with 0.0 as the default.
					r1 = getRuntime().getContextStack().getResolver().parseInteger(o1, 0);
				} catch (Exception e) {
					r1 = getRuntime().getContextStack().getResolver().parseDouble(o1, 0.0);
				}
				double r2;
				try {
					r2 = getRuntime().getContextStack().getResolver().parseInteger(o2, 0);
				} catch (Exception e) {
					r2 = getRuntime().getContextStack().getResolver().parseDouble(o2, 0.0);
				}
				// Returns only -1, 0 or 1. A NaN on either side is neither greater nor less, so it
				// compares as 0.
				if (r1 > r2)
					result = 1;
				else if (r2 > r1)
					result = -1;
			} else { // Compare as strings
				String str1 = getRuntime().getContextStack().getResolver().resolveString(o1, "");
				String str2 = getRuntime().getContextStack().getResolver().resolveString(o2, "");
				// String.compareTo orders by UTF-16 code units, so uppercase letters sort before
				// lowercase ones.
				result = str1.compareTo(str2);
			}
			return result;

		}

	}

}
