/*
 * Groups the rows of a Source list into a map keyed by the By expression, which is evaluated once
 * per row while that row is pushed as the current parameter. If an Aggregator is defined, each
 * group's list is then replaced by the result of running the Aggregator on it. Source and
 * Aggregator are definitions looked up on first use and cached in fields. getMatchFor and
 * getChildren expose these same definitions. doGenerate pairs each parameter push with a pop in a
 * finally block, so the context stack stays balanced.
 */
package led.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver;

// "Lists":"GroupBy"
public class GroupBy extends InstanceFactory {

	// Instantiate
	@Override
	public Instance instantiate(LedData data, final Instance parent) {
		final ScopedElement newNode = new GroupByNode(this, data, parent);
		newNode.initialize();
		return newNode;
	}
	
	// "GroupBy"
	public static class GroupByNode extends GenerateStep implements LedDataSupplier {
		
		/**
		 * Cached on first lookup; a null result is looked up again on the next call.
		 */
		private LedDataSupplier sourceNode;
		private Object byCache;
		private LedDataSupplier aggregatorNode;
		
		// Konstruuj
		public GroupByNode(InstanceFactory myFactory, LedData data, final Instance parentInstance) {
			super(myFactory, data, parentInstance);
		}
		
		// Pobierz źródło
		public LedDataSupplier getSource() {
			if (sourceNode == null)
				sourceNode = getStackDefinition("Source");
			return sourceNode;
		}
		
		// Pobierz Data źródło
		public LedData getSourceData() {
			LedDataSupplier node = getSource();
			// A missing Source is reported only when data is generated, not when the node is
			// built.
			if (node == null)
				throw new RuntimeException("Failed to generate \"Source\" since it is null");
			else
				return node.getData3();
				
		}
		
		// Pobierz By
		public LedData getBy(ValueResolver resolver) {
			if (byCache == null)
				byCache = getParam("By");
			return resolveData(byCache, resolver);
		}
		
		// Pobierz klucz
		public String getByKey() {
			// doGenerate calls this while a row is pushed, so By is resolved with that row as the
			// current parameter.
			return resolveStringValue(getBy(getRuntime().getContextStack().getResolver()), 
					getRuntime().getContextStack().getResolver(), "By");
		}
		
		// Pobierz "agregat"
		public LedDataSupplier getAggregator() {
			if (aggregatorNode == null)
				aggregatorNode = getStackDefinition("Aggregator");
			return aggregatorNode;
		}

		// Pobierz own match for 
		@Override
		public PathResolver.Match getMatchFor(String name) {
			PathResolver.Match m = null;
			if ("Source".equals(name)) {
				m = new PathResolver.SimpleMatch(getSource(), false); 
			} else if ("Aggregator".equals(name)) {
				m = new PathResolver.SimpleMatch(getAggregator(), false);
			} else
				m = PathResolver.SimpleMatch.empty();
			return m;
		}
		
		// Pobierz dzieci
		@Override
		public List<Object> getChildren() {
			ArrayList<Object> children = new ArrayList<>();
			if (getSource() != null)
				children.add(getSource());
			if (getAggregator() != null)
				children.add(getAggregator());
			return children;
		}
		
		// Do generate
		@Override
		public LedData doGenerate() {
			// Group the rows into a map by key
			Map<String, LedData> buckets = new HashMap<>();
			for (Object obj : getSourceData()) {
				LedData row = LedData.fromObject(obj);
				// Push the row so getByKey sees it; the finally block pops it even when resolving
				// the key throws.
				getRuntime().getContextStack().pushParam(row);
				try {
					String key = getByKey();
					LedData list = buckets.get(key);
					// The first row with a new key creates its bucket, and later rows with that
					// key are appended, so each bucket keeps rows in source order.
					if (list == null) {
						list = new LedData.LedDataListEditable();
						buckets.put(key, list);
					}
					((LedData.LedDataListEditable)list).asArrayList().add(row);
				} finally {
					getRuntime().getContextStack().popParam();
				}
			}
			// Aggregate members of lists
			if (getAggregator() != null)
				for (String key : buckets.keySet()) {
					LedData list = buckets.get(key);
					// Each group list is passed to the Aggregator as its parameter, and the result
					// replaces the list. Putting a value under an existing key is not a structural
					// change to the HashMap, so this does not break the keySet iteration. Group
					// order in the result follows the HashMap, not the source.
					list = getRuntime().getContextStack().runWithParam(getAggregator(), list);
					buckets.put(key, list);
				}
			// Return
			return LedData.fromObject(buckets);
		}
		
	}

}
