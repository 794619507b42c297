/*
 * Defines an action step that finds a scroll view by its ScrollViewName and scrolls it to the
 * bottom when the Operation is "ScrollToBottom" in any letter case. Any other operation is
 * reported as an error. An optional Offset child is built through TypeRegistry and offered both by
 * path and among the children. doAct does not read it.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.TypeRegistry;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

public class ScrollViewOperation extends InstanceFactory {

	@Override
	public Instance instantiate(LedData data, Instance parent) {
		ScrollViewOperationInstance instance = new ScrollViewOperationInstance(
				this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class ScrollViewOperationInstance extends ActStep implements
			LedDataSource {

		/**
		 * These fields cache the raw parameters; each read resolves them again.
		 */
		private Object operationData;
		private Object scrollViewNameData;

		public ScrollViewOperationInstance(InstanceFactory factory,
				LedData data, Instance parent) {
			super(factory, data, parent);
		}

		public LedData getOperationData(ValueResolver resolver) {
			if (operationData == null)
				operationData = getParam("Operation");
			return resolveData(operationData, resolver);
		}

		public String getOperation() {
			return resolveStringValue(
					getOperationData(getRuntime().getContextStack().getResolver()),
					getRuntime().getContextStack().getResolver(), "Operation");
		}

		public LedData getScrollViewNameData(ValueResolver resolver) {
			if (scrollViewNameData == null)
				scrollViewNameData = getParam("ScrollViewName");
			return resolveData(scrollViewNameData, resolver);
		}

		public String getScrollViewName() {
			return resolveStringValue(
					getScrollViewNameData(getRuntime().getContextStack().getResolver()),
					getRuntime().getContextStack().getResolver(), "ScrollViewName");
		}

		/**
		 * Built once on the first getOffset call. A missing Offset node returns null without
		 * caching, so the lookup repeats on each call.
		 */
		private Point2D.Point2DInstance offsetPoint;

		public Point2D.Point2DInstance getOffset() {
			if (offsetPoint == null) {
				LedData offsetData = getData().getFirstNode("Offset");
				if (offsetData.isEmpty())
					return null;
				// With no "t" attribute the type is led.gui.Point2D; otherwise "led." is put in
				// front, so "gui.Point2D" becomes "led.gui.Point2D". The result must be a
				// Point2DInstance for the cast to pass.
				String type = offsetData.getString("t");
				if (type == null)
					type = "led.gui.Point2D";
				else
					type = "led." + type;
				offsetPoint = (Point2D.Point2DInstance) TypeRegistry.getInstance()
						.createInstance(type, offsetData, this);
			}
			return offsetPoint;
		}

		@Override
		public Match getMatchFor(String pathFragment) {
			// Returns a match even when getOffset gives null.
			if ("Offset".equals(pathFragment))
				return new SimpleMatch(getOffset(), false);

			return SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			ArrayList<Object> children = new ArrayList<Object>();
			if (getOffset() != null)
				children.add(getOffset());
			return children;
		}

		@Override
		public LedData doAct() {
			String operation = this.getOperation();
			// The lookup and the cast run before the operation is checked.
			ScrollView.ScrollViewInstance scrollView = (ScrollView.ScrollViewInstance) findSource(getScrollViewName());
			if (operation.equalsIgnoreCase("ScrollToBottom")) {
				scrollView.scrollToBottom();
			} else {
				getRuntime().getContextStack().reportError(
						String.format("Unknown ScrollView operation: %s",
								operation));
			}
			return LedData.empty();
		}

	}

}
