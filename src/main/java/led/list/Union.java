/*
 * Concatenates several Source lists into one list. Each source is flattened by zero, one or two
 * levels according to UnionType, which defaults to OneLevel. The sources are all child instances
 * named Source, gathered on first use and cached. getMatchFor and getChildren expose that list.
 * doGenerate reads each source's data in declaration order and appends it to a single result list.
 */
package led.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedList;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.FileUtil;
import led.util.PathResolver;
import led.xml.LedXmlException;

// "Lists":"Union"
public class Union extends InstanceFactory {

	/**
	 * Stays null when parsing throws, since the exception is only reported.
	 */
	private LedData defaults;

	// Konstruuj
	public Union() {
		try {
			defaults = LedData.LedDataParser
					.parseXml("<Defaults UnionType=\"OneLevel\"/>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}

	// Instantiate 
	@Override
	public Instance instantiate(LedData data, final Instance parent) {
		data = data.appendChild(defaults);
		final ScopedElement newNode = new UnionNode(this, data, parent);
		newNode.initialize();
		return newNode;
	}

	// "Union"
	public static class UnionNode extends GenerateStep implements LedDataSupplier {

		private LedList.ObjectList<LedDataSupplier> sources;
		private Object unionTypeCache;

		// Construct
		public UnionNode(InstanceFactory myFactory, LedData data,
				final Instance parentInstance) {
			super(myFactory, data, parentInstance);
		}

		// Pobierz wiele sources
		public LedList.ObjectList<LedDataSupplier> getSources() {
			// Built on the first call; later calls return the same cached list.
			if (sources == null) {
				@SuppressWarnings("unchecked")
				ArrayList<LedDataSupplier> list = (ArrayList<LedDataSupplier>) FileUtil
						.cast(getChildInstances("Source", true));
				sources = new LedList.ObjectList<>(list);
			}
			return sources;
		}

		// Pobierz union type
		public LedData getUnionType(ValueResolver resolver) {
			if (unionTypeCache == null)
				unionTypeCache = getParam("UnionType");
			return resolveData(unionTypeCache, resolver);
		}

		// Pobierz wartość union type
		public String getUnionTypeName() {
			return resolveStringValue(getUnionType(getRuntime().getContextStack().getResolver()), 
					getRuntime().getContextStack().getResolver(), "UnionType");
		}

		// Pobierz dopasowanie do
		@Override
		public PathResolver.Match getMatchFor(String name) {
			PathResolver.Match m = null;
			if ("Source".equals(name)) {
				ArrayList<Object> sourceList = new ArrayList<>();
				for (LedDataSupplier source : getSources())
					sourceList.add(source);
				m = new PathResolver.SimpleMatch(sourceList, true);
			} else
				m = PathResolver.SimpleMatch.empty();
			return m;
		}

		// Pobierz wszystkie dzieci
		@Override
		public List<Object> getChildren() {
			ArrayList<Object> children = new ArrayList<>();
			for (LedDataSupplier source : getSources())
				children.add(source);
			return children;
		}

		// Wygeneruj Data
		@Override
		public LedData doGenerate() {
			// Upper-casing with the English locale makes the match case-insensitive, so oneLevel
			// and ONELEVEL select the same branch, and a default locale with different casing
			// rules for the letter i cannot change the result.
			String unionType = getUnionTypeName().toUpperCase(Locale.ENGLISH);
			ArrayList<LedData> dest = new ArrayList<>();
			for (LedDataSupplier source : getSources()) {
				LedData sourceData = source.getData3();
				// ZeroLevel adds each source's data whole, so two sources give a two-element list.
				// A UnionType matching none of the three branches adds nothing from any source,
				// and the result is empty.
				if ("ZEROLEVEL".equals(unionType)) {
					dest.add(sourceData);
				} else if ("ONELEVEL".equals(unionType)) {
					// OneLevel appends each top-level element, so sources [a,b] and [c] give
					// [a,b,c].
					for (int i = 0; i < sourceData.size(); i++)
						dest.add(sourceData.getChild(i));
				} else if ("TWOLEVEL".equals(unionType)) {
					// TwoLevel goes one level deeper: a source [[a,b],[c]] contributes a, b and c.
					for (int i = 0; i < sourceData.size(); i++)
						for (int j = 0; j < sourceData.getChild(i).size(); j++)
							dest.add(sourceData.getChild(i).getChild(j));
				}
			}
			return LedData.fromObject((Object) dest);
		}

	}

}
