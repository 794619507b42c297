/*
 * Builds an initialized TileGroupRunner for each element: a scoped element that reports no record
 * matches and no children.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.ScopedElement;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

/**
 * A grouping element for tiles; it has no children or matches of its own.
 */
public class TileGroup extends InstanceFactory {
	
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		ScopedElement element = new TileGroupRunner(this, data, parent);
		element.initialize();
		return element;
	}
	
	public static class TileGroupRunner extends ScopedElement {

		public TileGroupRunner(InstanceFactory factory, LedData data,
				Instance parent) {
			super(factory, data, parent);
		}

		@Override
		public Match getMatchFor(String recordName) {
			return SimpleMatch.empty();
		}

		/**
		 * A fresh empty list is returned on each call, so anything a caller adds to it is not
		 * kept.
		 */
		@Override
		public List<Object> getChildren() { return new ArrayList<Object>(); }
	}
}
