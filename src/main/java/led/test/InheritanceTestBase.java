/*
 * Defines a test generate step whose factory supplies a default for One. The factory parses a
 * Defaults element that sets One to "Houston", appends it to each step's data and then builds the
 * node. doGenerate reads One as a string and Two as an integer and joins them with a comma. The
 * defaults field is protected so that a subclass factory can append these defaults as well.
 */
package led.test;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class InheritanceTestBase extends InstanceFactory {

	/**
	 * Parsed once in the constructor and shared by every node; it stays null if parsing fails,
	 * with the exception sent to the reporter.
	 */
	protected LedData defaults;

	public InheritanceTestBase() {

		try {
			String defaults = "<Defaults One=\"Houston\"/>";
			this.defaults = LedData.LedDataParser.parseXml(defaults);
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}

	@Override
	public Instance instantiate(LedData ledData, Instance parent) {

		ledData = ledData.appendChild(defaults);
		
		InheritanceTestBaseNode node = new InheritanceTestBaseNode(this, ledData, parent);
		node.initialize();
		return node;
	}

	public static class InheritanceTestBaseNode extends GenerateStep implements LedDataSupplier {

		private Object one;

		public LedData lookupOne(ValueResolver resolver) {

			if (null == this.one) {
				this.one = getParam("One");
			}

			return resolveData(one, resolver);
		}

		public String getOne() {
			return resolveStringValue(lookupOne(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "One");
		}

		private Object two;

		public LedData lookupTwo(ValueResolver resolver) {

			if (null == this.two) {
				this.two = getParam("Two");
			}

			return resolveData(two, resolver);
		}

		public int getTwo() {
			return resolveInteger(lookupTwo(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Two");
		}

		public InheritanceTestBaseNode(InstanceFactory factory, LedData ledData, Instance parent) {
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
			// With One left at its default and Two set to 5, the result is "Houston,5"; Two has no
			// default here.
			return LedData.fromObject(getOne() + "," + getTwo()); 
		}

	}
}
