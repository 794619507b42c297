/*
 * Defines a test generate step that formats point children as text. One optional P element and any
 * number of Point elements become Point.PointNode instances, built lazily and cached. getMatchFor
 * and getChildren expose these instances to path lookups, and doGenerate prints them as "(x,y)"
 * pairs. The P instance comes from TypeRegistry by type name, and the Point list comes from
 * resolveInstances.
 */
package led.test;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedList;
import led.core.TypeRegistry;
import led.util.FileUtil;
import led.util.PathResolver;

public class InternalPTTest extends InstanceFactory {

	public InternalPTTest() {
	}

	@Override
	public Instance instantiate(LedData ledData, Instance parent) {
		InternalPTTestNode l = new InternalPTTestNode(this, ledData, parent);
		l.initialize();
		return l;
	}

	public static class InternalPTTestNode extends GenerateStep implements LedDataSupplier {

		private Point.PointNode point;

		public Point.PointNode getPoint() {

			// When there is no P element, null is returned without caching, so the data is checked
			// again on each call.
			if (this.point == null) {
				LedData pointData = getData().getFirstNode("P");
				if (pointData.isEmpty()) {
					return null;
				}
				
				String typeStr = pointData.getString("t");
				
				// without an explicit type the point is a led.test.Point
				String pointName = typeStr == null ? "led.test.Point" : "led." + typeStr;
				
				// The registry result is cast to Point.PointNode, so a t that names any other kind
				// of instance throws ClassCastException here.
				this.point = (Point.PointNode) TypeRegistry.getInstance().createInstance(pointName, pointData, this);
			}
			return this.point;
		}

		private LedList.ValueList<Point.PointNode> points;

		public LedList.ValueList<Point.PointNode> getPoints() {
			if (null == this.points) {

				ArrayList<Point.PointNode> l = (ArrayList<Point.PointNode>) FileUtil.cast(resolveInstances("led.test.Point", "Point"));

				this.points = new LedList.ValueList<>(l);
			}

			return this.points;
		}

		@Override
		public PathResolver.Match getMatchFor(String name) {

			PathResolver.Match result;

			// P yields a single match, Point a multi-valued match over every cached point, and any
			// other name matches nothing.
			if ("P".equals(name)) {
				result = new PathResolver.SimpleMatch(getPoint(), false);
			} else if ("Point".equals(name)) {

				ArrayList<Object> matches = new ArrayList<>();

				for (Instance i : getPoints()) {
					matches.add(i);
				}

				result = new PathResolver.SimpleMatch(matches, true);

			} else {
				result = PathResolver.SimpleMatch.empty();
			}

			return result;
		}

		@Override
		public List<Object> getChildren() {
			List<Object> l = new ArrayList<Object>();

			if (getPoint() != null) {
				l.add(getPoint());
			}

			for (Object o : getPoints()) {
				l.add(o);
			}

			return l;
		}

		private void appendPoint(StringBuilder s, Point.PointNode p) {
			s.append("(").append(p.getX()).append(",").append(p.getY()).append(")");
		}

		@Override
		public LedData doGenerate() {

			StringBuilder s = new StringBuilder();

			if (getPoint() != null) {
				appendPoint(s, getPoint());
			}
			
			// Each Point adds ";" before its pair: P at (1,2) with points (3,4) and (5,6) gives
			// "(1,2);(3,4);(5,6)", and without P the text starts with ";".
			for (Point.PointNode p : getPoints()) {
				s.append(";");

				appendPoint(s, p);
			}

			return LedData.fromObject(s.toString());
		}

		public InternalPTTestNode(InstanceFactory factory, LedData ledData, Instance parent) {
			super(factory, ledData, parent);
		}

	}

}
