/*
 * Extends the base test factory with a boolean Three parameter whose default is "No". Its
 * instantiate appends its own Defaults and then the base's, so a node sees defaults for both One
 * and Three. The node keeps the base node's handling of One and Two, and its doGenerate adds Three
 * to the base's comma-joined text.
 */
package led.test;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class InheritanceTestSub extends InheritanceTestBase {

	/**
	 * This field hides the base factory's defaults. Each factory keeps its own parsed Defaults.
	 */
	private LedData defaults;

	public InheritanceTestSub() {

		try {
			String defaults = "<Defaults Three=\"No\"/>";
			this.defaults = LedData.LedDataParser.parseXml(defaults);
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}

	@Override
	public Instance instantiate(LedData ledData, Instance parent) {

		// The Three default is appended, then the base factory's One default, as super.instantiate
		// isn't called.
		ledData = ledData.appendChild(defaults).appendChild(super.defaults);

		InheritanceTestSubNode node = new InheritanceTestSubNode(this, ledData, parent);
		node.initialize();
		return node;
	}

	public static class InheritanceTestSubNode extends InheritanceTestBaseNode {

		/**
		 * Raw Three parameter, cached on the first lookup, resolved on each lookup and read as a
		 * boolean by getThree.
		 */
		private Object three;

		public LedData lookupThree(ValueResolver resolver) {

			if (null == this.three) {
				this.three = getParam("Three");
			}

			return resolveData(three, resolver);
		}

		public boolean getThree() {
			return resolveBoolean(lookupThree(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Three");
		}

		public InheritanceTestSubNode(InstanceFactory factory, LedData ledData, Instance parent) {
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
			// The base result is turned back into a string through the resolver, with "" passed
			// along, and then ",true" or ",false" is appended; "Houston,5" becomes
			// "Houston,5,false" when Three resolves to false.
			return LedData.fromObject(getRuntime().getContextStack().getResolver().resolveString(super.doGenerate(), "") + "," + getThree());
		}
	}

}
