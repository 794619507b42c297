/*
 * Defines a generate step whose output doesn't depend on its data: every doGenerate call yields
 * the fixed text "<failed/>". The factory builds and initializes the node, which has no path
 * matches and no children.
 */
package led.str;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.util.PathResolver;

public class HtmlToXml extends InstanceFactory {

	public HtmlToXml() {
	}

	@Override
	public Instance instantiate(LedData ledData, Instance parent) {
		HtmlToXmlNode l = new HtmlToXmlNode(this, ledData, parent);
		l.initialize();
		return l;
	}

	public static class HtmlToXmlNode extends GenerateStep implements LedDataSupplier {

		public HtmlToXmlNode(InstanceFactory factory, LedData ledData, Instance parent) {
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

			// A new LedData wrapping the same constant text is made on each call.
			LedData hello = LedData.fromObject("<failed/>");

			return hello;
		}

	}
}
