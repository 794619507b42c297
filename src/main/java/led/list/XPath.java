/*
 * Evaluates a Path expression and returns its value. The data it runs against is either the
 * current parameter on the context stack or the output of a Source definition, whose type defaults
 * to crux.AsInput. XPathNode caches the raw Path parameter and the Source lookup, and exposes
 * Source as its child and path match. The expression is handed to ValueResolver.resolveExpression
 * together with the context stack, and only the value of the result is returned.
 */
package led.list;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

// "Listy":"XPath"
public class XPath extends InstanceFactory {

	/**
	 * Stays null when parsing throws, since the exception is only reported.
	 */
	private LedData defaults;

	// Konstruuj
	public XPath() {
		try {
			defaults = LedData.LedDataParser
					.parseXml("<Defaults><Source t=\"crux.AsInput\"/></Defaults>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}

	// Instantiate
	@Override
	public Instance instantiate(LedData data, final Instance parent) {
		data = data.appendChild(defaults);
		final ScopedElement newNode = new XPathNode(this, data, parent);
		newNode.initialize();
		return newNode;
	}

	// "XPath"
	public static class XPathNode extends GenerateStep implements LedDataSupplier {

		private Object pathCache;
		private LedDataSupplier sourceNode;

		// Construct
		public XPathNode(InstanceFactory myFactory, LedData data,
				final Instance parentInstance) {
			super(myFactory, data, parentInstance);
		}

		// Pobierz path
		public LedData getPath(ValueResolver resolver) {
			if (pathCache == null)
				pathCache = getParam("Path");
			return resolveData(pathCache, resolver);
		}

		// Pobierz wartość ścieżki
		public String getPathValue() {
			return resolveStringValue(getPath(getRuntime().getContextStack()
					.getResolver()), getRuntime().getContextStack().getResolver(), "Path");
		}

		// Pobierz source
		public LedDataSupplier getSource() {
			// Cached on first lookup; a null result is looked up again on the next call.
			if (sourceNode == null)
				sourceNode = getStackDefinition("Source");
			return sourceNode;
		}

		// Pobierz Data source
		public LedData getSourceData() {
			LedDataSupplier node = getSource();
			// This throws only on the branch where the path does not start with $ or {, because
			// the other branch never asks for the Source.
			if (node == null)
				throw new RuntimeException(
						"Failed to generate \"Source\" since it is null");
			else
				return node.getData3();

		}

		// Pobierz dopasowanie do
		@Override
		public PathResolver.Match getMatchFor(String name) {
			PathResolver.Match m = null;
			if ("Source".equals(name))
				m = new PathResolver.SimpleMatch(getSource(), false);
			else
				m = PathResolver.SimpleMatch.empty();
			return m;
		}

		// Pobierz dzieci
		@Override
		public List<Object> getChildren() {
			ArrayList<Object> children = new ArrayList<>();
			if (getSource() != null)
				children.add(getSource());
			return children;
		}

		// Do Generate
		@Override
		protected LedData doGenerate() {
			// The path is resolved again on each generation; its first character decides the data
			// below.
			String path = getPathValue();
			// Paths starting with "$" or "{" are resolved against the current data
			LedData data = path.startsWith("$") || path.startsWith("{") ? getRuntime().getContextStack()
					.peekParam() : getSourceData();
			// A path such as $x runs against the parameter on top of the stack, and the Source is
			// never generated. Any path not starting with $ or { runs against the Source output.
			return LedData.fromObject(ValueResolver.resolveExpression(path, getRuntime().getContextStack(),
					data).getValue());
		}

	}

}
