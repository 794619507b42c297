/*
 * Zips several Source lists row by row. The i-th element of the result is a list holding the i-th
 * element of every source, in the order the sources are declared. The sources are all child
 * instances named Source, collected on first use and cached. getMatchFor and getChildren expose
 * that same list. Output stops at the length of the shortest source.
 */
package led.list;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedList;
import led.core.ScopedElement;
import led.util.FileUtil;
import led.util.PathResolver;

// "List":"Join"
public class Join extends InstanceFactory {

	// Instancjuj
	@Override
	public Instance instantiate(LedData data, final Instance parent) {
		final ScopedElement newNode = new JoinNode(this, data, parent);
		newNode.initialize();
		return newNode;
	}

	// "Join"
	public static class JoinNode extends GenerateStep implements LedDataSupplier {

		private LedList.ObjectList<LedDataSupplier> sources;

		// Construct
		public JoinNode(InstanceFactory myFactory, LedData data,
				final Instance parentInstance) {
			super(myFactory, data, parentInstance);
		}

		// Pobierz wiele źródeł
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

		// Pobierz własne dopasowanie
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

		// Pobierz dzieci
		@Override
		public List<Object> getChildren() {
			ArrayList<Object> children = new ArrayList<>();
			for (LedDataSupplier source : getSources())
				children.add(source);
			return children;
		}

		// Generuj 
		@Override
		public LedData doGenerate() {
			ArrayList<LedData> dest = new ArrayList<>();
			// Find lists of all sources
			ArrayList<LedData> sourceDatas = new ArrayList<>();
			for (LedDataSupplier source : getSources())
				sourceDatas.add(source.getData3());
			// Combine the i-th elements of all sources until one runs out
			boolean ok = !sourceDatas.isEmpty();
			int i = 0;
			while (ok) {
				ArrayList<LedData> rec = new ArrayList<>(sourceDatas.size());
				for (LedData source : sourceDatas) {
					// Sources of sizes 3 and 2 give two records, [a0,b0] and [a1,b1]. At i = 2 the
					// second source is exhausted, so the partly filled record is discarded and the
					// loop ends.
					if (i >= source.size()) {
						ok = false;
						break;
					} else
						rec.add(source.getChild(i));
				}
				if (ok) {
					dest.add(LedData.fromObject((Object) rec));
					i++;
				}
			}
			// Return
			return LedData.fromObject((Object) dest);
		}

	}

}
