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

// Generates the numbers from "From" to "To" in steps of "Jump"
public class GenNumbers extends InstanceFactory {

	/**
	 * Parsed once per factory and appended to the data of every instance this factory creates.
	 */
	private LedData defaults;

	// Konstruuj
	public GenNumbers() {
		try {
			defaults = LedData.LedDataParser
					.parseXml("<Defaults To=\"10\" Jump=\"1\" From=\"1\"/>");
		} catch (LedXmlException e) {
			// On a parse failure the error is only reported, so defaults stays null and the
			// factory is still built.
			LedReporter.getReporter().reportException(e);
		}
	}

	// Instancjuj
	@Override
	public Instance instantiate(LedData data, final Instance parent) {
		// This runs before the node is built, so From, To and Jump can be read even when the
		// instance data sets none of them.
		data = data.appendChild(defaults);
		final ScopedElement newNode = new NumberSequence(this, data, parent);
		newNode.initialize();
		return newNode;
	}

	public static class NumberSequence extends GenerateStep implements LedDataSupplier {

		/**
		 * Each holds the expression fetched on first use. It is evaluated again on every call, so
		 * the value follows the current context.
		 */
		private Object fromCache, toCache, jumpCache; // Zachowuje Expression

		// Konstruuj
		public NumberSequence(InstanceFactory myFactory, LedData data,
				Instance parentInstance) {
			super(myFactory, data, parentInstance);
		}

		// Pobierz od
		public LedData getFrom(ValueResolver resolver) {
			if (fromCache == null)
				fromCache = getParam("From");
			return resolveData(fromCache, resolver);
		}

		// Pobierz wartość od
		public int getFromValue() {
			return resolveInteger(getFrom(getRuntime().getContextStack().getResolver()),
					getRuntime().getContextStack().getResolver(), "From");
		}

		// Pobierz do
		public LedData getTo(ValueResolver resolver) {
			if (toCache == null)
				toCache = getParam("To");
			return resolveData(toCache, resolver);
		}

		// Pobierz wartość do
		public int getToValue() {
			return resolveInteger(getTo(getRuntime().getContextStack().getResolver()),
					getRuntime().getContextStack().getResolver(), "To");
		}

		// Pobierz skok
		public LedData getJump(ValueResolver resolver) {
			if (jumpCache == null)
				jumpCache = getParam("Jump");
			return resolveData(jumpCache, resolver);
		}

		// Pobierz wartość skoku
		public int getJumpValue() {
			return resolveInteger(getJump(getRuntime().getContextStack()
					.getResolver()), getRuntime().getContextStack().getResolver(), "Jump");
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

		// Generuj Data
		@Override
		protected LedData doGenerate() {
			int from = getFromValue();
			int to = getToValue();
			int jump = getJumpValue();
			// This is only a capacity hint. From 1, To 10, Jump 3 gives 3 here, while the loop
			// emits 1, 4, 7, 10.
			ArrayList<LedData> data = new ArrayList<>(jump > 0 ? Math.max(0, (to - from) / jump) : 0);
			// To is included only when From plus a multiple of Jump lands on it. From 1, To 10,
			// Jump 4 yields 1, 5, 9. A Jump below 1 yields nothing.
			for (int i = from; jump > 0 && i <= to; i += jump)
				data.add(LedData.fromObject("" + i));
			return LedData.fromObject((Object) data);
		}

	}

}
