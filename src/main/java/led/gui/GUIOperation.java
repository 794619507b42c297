/*
 * Action step that runs one named operation on its View child (a PageHost) or its Controller child
 * (a FragmentHost). Operation is fetched once and resolved on each run. View and Controller are
 * looked up lazily and cached. Names are matched ignoring case, unknown names do nothing and
 * report no error, and doAct always returns empty data.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

public class GUIOperation extends InstanceFactory {

	@Override
	public Instance instantiate(LedData data, Instance parent) {
		ScopedElement instance = new GUIOperationInstance(this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class GUIOperationInstance extends ActStep implements
			LedDataSource {
		private Object operation;
		/**
		 * Cached once found; a missing child leaves the field null, so the lookup repeats on later
		 * calls.
		 */
		private PageHost view;
		private FragmentHost controller;

		public GUIOperationInstance(InstanceFactory factory, LedData data,
				Instance parent) {
			super(factory, data, parent);
		}

		public LedData getOperationData(ValueResolver resolver) {
			if (operation == null) {
				operation = getParam("Operation");
			}
			return resolveData(operation, resolver);
		}

		public String getOperation() {
			return resolveStringValue(getOperationData(getRuntime().getContextStack()
					.getResolver()), getRuntime().getContextStack().getResolver(),
					"Operation");
		}

		public PageHost getView() {
			if (view == null) {
				view = (PageHost) getInstance("View");
			}
			return view;
		}

		public FragmentHost getController() {
			if (controller == null) {
				controller = (FragmentHost) getInstance("Controller");
			}
			return controller;
		}

		@Override
		public Match getMatchFor(String name) {
			if ("View".equals(name)) {
				return new SimpleMatch(getView(), false);
			} else if ("Controller".equals(name)) {
				return new SimpleMatch(getController(), false);
			} else {
				return SimpleMatch.empty();
			}
		}

		@Override
		public List<Object> getChildren() {
			List<Object> children = new ArrayList<Object>();
			if (getView() != null) {
				children.add(getView());
			}
			if (getController() != null) {
				children.add(getController());
			}
			return children;
		}

		@Override
		public LedData doAct() {
			String op = getOperation();
			LedData ret = LedData.empty();
			// The first three operations need a View child and the last two a Controller child;
			// running one without its child would throw on the null.
			if (op.equalsIgnoreCase("RefreshViewContent")) {
				getView().refreshWithSavedData();
			} else if (op.equalsIgnoreCase("SetViewStyle")) {
				// SetViewStyle only calls clearPage on the view.
				getView().clearPage();
			} else if (op.equalsIgnoreCase("UpdateViewContent")) {
				getView().refresh();
			} else if (op.equalsIgnoreCase("InitializeController")) {
				// Attaches the controller with null as the first argument and the app's main frame
				// as the host.
				getController().attachChild(null, GuiGlobals.getMainFrame());
			} else if (op.equalsIgnoreCase("UpdateControllerContent")) {
				getController().show();
			}
			return ret;
		}

	}
}
