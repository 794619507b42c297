/*
 * Defines a scoped element that holds integer X and Y parameters and has no children and no path
 * matches. InternalPTTest creates these nodes and reads their coordinates through getX and getY.
 */
package led.test;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver;

public class Point extends InstanceFactory {

	public Point() {
	}

	@Override
	public Instance instantiate(LedData ledData, Instance parent) {
		PointNode l = new PointNode(this, ledData, parent);
		l.initialize();
		return l;
	}

	public static class PointNode extends ScopedElement {

		/**
		 * X and Y cache their raw getParam value on the first lookup. If the parameter is absent,
		 * the field stays null and getParam runs again on the next call. Each lookup resolves the
		 * value against the given resolver, and getX and getY convert it to an int.
		 */
		private Object x;

		public LedData lookupX(ValueResolver resolver) {

			if (this.x == null) {
				x = getParam("X");
			}

			return resolveData(x, resolver);
		}

		public int getX() {
			return resolveInteger(lookupX(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "X");
		}

		private Object y;

		public LedData lookupY(ValueResolver resolver) {

			if (this.y == null) {
				y = getParam("Y");
			}

			return resolveData(y, resolver);
		}

		public int getY() {
			return resolveInteger(lookupY(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Y");
		}

		public PointNode(InstanceFactory factory, LedData ledData, Instance parent) {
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

	}
}
