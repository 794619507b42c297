/*
 * Produces a list of Count strings: each running index 0, 1, 2 and so on is left-padded with the
 * letter A up to Length characters. Count defaults to 10 and Length to 6. The factory appends
 * those defaults to the node's data before building a StringSequence node. The node caches each
 * raw parameter on first lookup and resolves it against the runtime's current resolver on every
 * call. It has no children and no path matches of its own.
 */
package led.list;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.InstanceFactory;
import led.core.Instance;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

// "Lista":"GenerujStringi"
public class GenStrings extends InstanceFactory {

	/**
	 * Parsed once per factory; if parsing throws, the exception is only reported and this stays
	 * null.
	 */
	private LedData defaults;

	// Konstruuj
	public GenStrings() {
		try {
			defaults = LedData.LedDataParser
					.parseXml("<Defaults Count=\"10\" Length=\"6\"/>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}

	// Instantiuj
	@Override
	public Instance instantiate(LedData data, final Instance parent) {
		// Appends the parsed defaults as a child of the given data, so Count and Length are
		// available to getParam even when the caller's data leaves them out.
		data = data.appendChild(defaults);
		final ScopedElement newNode = new StringSequence(this, data, parent);
		newNode.initialize();
		return newNode;
	}

	// "GenerujStringi"
	public static class StringSequence extends GenerateStep implements LedDataSupplier {

		/**
		 * Raw parameter values from getParam; null means not yet looked up, so a lookup that
		 * returns null is repeated on every call.
		 */
		private Object countCache, lengthCache; // Zachowuje Expression

		// Konstruktor
		public StringSequence(InstanceFactory myFactory, LedData data,
				Instance parentInstance) {
			super(myFactory, data, parentInstance);
		}

		// Pobierz liczbę
		public LedData getCount(ValueResolver resolver) {
			if (countCache == null)
				countCache = getParam("Count");
			return resolveData(countCache, resolver);
		}

		// Pobierz wartość liczby
		public int getCountValue() {
			return resolveInteger(getCount(getRuntime().getContextStack().getResolver()),
					getRuntime().getContextStack().getResolver(), "Count");
		}

		// Pobierz długość
		public LedData getLength(ValueResolver resolver) {
			if (lengthCache == null)
				lengthCache = getParam("Length");
			return resolveData(lengthCache, resolver);
		}

		// Pobierz wartość długości
		public int getLengthValue() {
			return resolveInteger(getLength(getRuntime().getContextStack().getResolver()),
					getRuntime().getContextStack().getResolver(), "Length");
		}

		// Pobierz dopasowanie do
		@Override
		public PathResolver.Match getMatchFor(String name) {
			return PathResolver.SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			return new ArrayList<>();
		}

		// Wygeneruj Data
		@Override
		public LedData doGenerate() {
			int count = getCountValue();
			// Count is also the initial capacity, so a negative Count makes the ArrayList
			// constructor throw IllegalArgumentException before any string is built.
			ArrayList<LedData> data = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				String numberStr = "" + i;
				// Pad with "A" up to the given length
				String postfix = "";
				// Length is resolved again on every pass of this inner loop. With Length 6, index
				// 12 gets four A's and becomes AAAA12; an index with Length or more digits gets no
				// padding and is never shortened.
				for (int j = 0; j < (getLengthValue() - numberStr.length()); j++)
					postfix += "A";
				data.add(LedData.fromObject(postfix + numberStr));
			}
			return LedData.fromObject((Object) data);
		}

	}

}
