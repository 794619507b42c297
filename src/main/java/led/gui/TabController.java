package led.gui;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedList;
import led.core.LedData;
import led.util.FileUtil;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

public class TabController extends BaseViewController {

	@Override
	public Instance instantiate(LedData data, Instance parent) {
		List<LedData> ds = new ArrayList<LedData>();
		// Inject the default values first.
		addDefaults(ds); // this will also add the defaults from the base
							// implementation
		if (ds.size() != 0) {
			// Wrap the data after adding the defaults to it.
			data = data.wrapList(ds);
		}
		TabControllerInstance instance = new TabControllerInstance(this, data,
				parent);
		instance.initialize();
		return instance;
	}

	public static class TabControllerInstance extends ViewControllerInstance {
		private LedList.ObjectList<FragmentHost> controllers;

		public TabControllerInstance(InstanceFactory factory, LedData data,
				Instance parent) {
			super(factory, data, parent);
		}

		public LedList.ObjectList<FragmentHost> getControllers() {
			if (controllers == null) {
				ArrayList list = (ArrayList) FileUtil.cast(
						this.getChildInstances("Controller", false));
				controllers = new LedList.ObjectList<FragmentHost>(list);
			}
			return controllers;
		}

		@Override
		public Match getMatchFor(String pathFragment) {
			if ("Controller".equals(pathFragment)) {
				List<Object> children = new ArrayList<Object>();
				for (Instance page : getControllers()) {
					children.add(page);
				}
				return new SimpleMatch(children, true);
			}
			return SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			List<Object> children = new ArrayList<Object>();
			for (Instance page : getControllers()) {
				children.add(page);
			}
			return children;
		}

		/**
		 * The frame this controller was set up in; every tab's controller is set up in it too.
		 */
		private FrameLayout layout;

		@Override
		protected void ensureLayoutRequirements(FrameLayout layout) {
			this.layout = layout;
		}

		@Override
		protected void specificInitialization(Context context) {
			// Each tab's controller gets this controller as its parent.
			for (FragmentHost controller : getControllers()) {
				controller.attachChild(this, layout);
			}
		}

		/**
		 * The tab shown is the first controller; the fragment calls below go to it.
		 */
		FragmentHost getShownController() {
			return getControllers().get(0);
		}

		@Override
		public void addTo(FragmentTransaction transaction) {
			getShownController().addTo(transaction);
		}

		@Override
		public void removeFrom(FragmentTransaction transaction) {
			getShownController().removeFrom(transaction);
		}

		@Override
		public FragmentTransaction getTransaction() {
			return getShownController().getTransaction();
		}

		@Override
		public void updateViewController() {
			getShownController().show();
		}

		@Override
		public void notifyAppeared() {
			getShownController().notifyAppeared();
		}

		@Override
		public void dispose() {
			getShownController().dispose();
		}
	}

}
