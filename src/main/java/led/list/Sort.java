/*
 * Sorts a Source list by a value taken from each row: the ComperatorValue definition is run with
 * the row as its parameter, and a comparator node built from the Comperator element compares the
 * results. Defaults supply Ascending True, a Source and a ComperatorValue of type crux.AsInput,
 * and a Comperator of type list.StringComperator. SortNode caches each of these once resolved and
 * exposes them as children and path matches. doGenerate copies the rows, sorts the copy through
 * RowComparator and returns it.
 */
package led.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.TypeRegistry;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

// "List":"Sort"
public class Sort extends InstanceFactory {

	/**
	 * Stays null when parsing throws, since the exception is only reported.
	 */
	private LedData defaults;

	public Sort() {
		try {
			defaults = LedData.LedDataParser
					.parseXml("<Defaults Ascending=\"True\"><Source t=\"crux.AsInput\"/><Comperator t=\"list.StringComperator\"/><ComperatorValue t=\"crux.AsInput\"/></Defaults>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}

	// Instantiate
	@Override
	public Instance instantiate(LedData data, final Instance parent) {
		data = data.appendChild(defaults);
		final ScopedElement newNode = new SortNode(this, data, parent);
		newNode.initialize();
		return newNode;
	}

	public static class SortNode extends GenerateStep implements LedDataSupplier {

		private LedDataSupplier sourceNode;
		private Object ascendingCache;
		private LedDataSupplier comparatorValueNode;
		/**
		 * Built on demand from the Comperator element; it stays null, and is retried on later
		 * calls, while that element is empty.
		 */
		private Comperator.ComparatorNode comparatorNode;

		// Construct
		public SortNode(InstanceFactory myFactory, LedData data,
				final Instance parentInstance) {
			super(myFactory, data, parentInstance);
		}

		// Pobierz source
		public LedDataSupplier getSource() {
			if (sourceNode == null)
				sourceNode = getStackDefinition("Source");
			return sourceNode;
		}

		// Pobierz data source
		public LedData getSourceData() {
			LedDataSupplier node = getSource();
			if (node == null)
				throw new RuntimeException(
						"Failed to generate \"Source\" since it is null");
			else
				return node.getData3();

		}

		// Pobierz ascending
		public LedData getAscending(ValueResolver resolver) {
			if (ascendingCache == null)
				ascendingCache = getParam("Ascending");
			return resolveData(ascendingCache, resolver);
		}

		// Get ascending value
		public boolean isAscending() {
			return resolveBoolean(getAscending(getRuntime().getContextStack().getResolver()),
					getRuntime().getContextStack().getResolver(), "Ascending");
		}

		// Pobierz wartość komparatora
		public LedDataSupplier getComparatorValue() {
			if (comparatorValueNode == null)
				comparatorValueNode = getStackDefinition("ComperatorValue");
			return comparatorValueNode;
		}

		// Pobierz komparator
		public Comperator.ComparatorNode getComparator() {
			if (comparatorNode == null) {
				LedData comparatorData = getData().getFirstNode("Comperator");
				// An empty Comperator element returns null without caching anything.
				if (comparatorData.isEmpty()) // Not given
					return null;
				// Else, create comparator
				String typeNode = comparatorData.getString("t");
				// The type attribute gets a led. prefix, so list.StringComperator becomes
				// led.list.StringComperator; with no attribute, led.list.Comperator is used.
				String typeName = typeNode == null ? "led.list.Comperator"
						: "led." + typeNode;
				// The cast means a type whose instance is not a ComparatorNode throws
				// ClassCastException here.
				comparatorNode = (Comperator.ComparatorNode) TypeRegistry.getInstance()
						.createInstance(typeName, comparatorData, this);
			}
			// Return
			return comparatorNode;
		}

		// Pobierz własny match
		@Override
		public PathResolver.Match getMatchFor(String name) {
			PathResolver.Match m = null;
			if ("Source".equals(name))
				m = new PathResolver.SimpleMatch(getSource(), false);
			else if ("ComperatorValue".equals(name))
				m = new PathResolver.SimpleMatch(getComparatorValue(), false);
			else if ("Comperator".equals(name))
				m = new PathResolver.SimpleMatch(getComparator(), false);
			else
				m = PathResolver.SimpleMatch.empty();
			return m;
		}

		// Pobierz children
		@Override
		public List<Object> getChildren() {
			ArrayList<Object> children = new ArrayList<>();
			if (getSource() != null)
				children.add(getSource());
			if (getComparatorValue() != null)
				children.add(getComparatorValue());
			if (getComparator() != null)
				children.add(getComparator());
			return children;
		}

		// Wygeneruj Data
		@Override
		public LedData doGenerate() {
			LedData sourceData = getSourceData();
			// Rows are copied into a new list, so sorting reorders the copy and leaves the source
			// list as it was.
			ArrayList<LedData> dataList = new ArrayList<>(sourceData.size());
			for (int i = 0; i < sourceData.size(); i++)
				dataList.add(sourceData.getChild(i));
			// Collections.sort is stable, so rows whose values compare equal keep their source
			// order, in descending order as well.
			Collections
					.sort(dataList, new RowComparator(isAscending()));
			return LedData.fromObject((Object) dataList);
		}

		/**
		 * A raw Comparator; compare casts both arguments to LedData.
		 */
		private class RowComparator implements Comparator {

			private boolean ascending;

			@Override
			public int compare(Object o1, Object o2) {
				return compareRows((LedData) o1, (LedData) o2);
			}

			public RowComparator(boolean ascending) {
				this.ascending = ascending;
			}

			public int compareRows(LedData o1, LedData o2) {
				// ComperatorValue is run for both rows on every comparison, not once per row, so
				// it runs on the order of n log n times for n rows. The first child of each result
				// is the value compared.
				LedData obj1 = getRuntime().getContextStack().runWithParam(getComparatorValue(), o1).getFirstChild();
				LedData obj2 = getRuntime().getContextStack().runWithParam(getComparatorValue(), o2).getFirstChild();
				int result = getComparator().compare(obj1, obj2);
				// Descending order flips the sign of the comparator's result, so 1 becomes -1 and
				// 0 stays 0.
				result = (ascending ? 1 : -1) * result;
				return result;
			}
		}

	}

}
