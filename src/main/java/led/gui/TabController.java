package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.InstanceLists;
import led.core.LedData;
import led.util.Casts;
import led.util.path.PathMatch;
import led.util.SimpleMatch;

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
		private InstanceLists.ObjectList<FragmentHost> controllers;

		public TabControllerInstance(InstanceFactory factory, LedData data,
				Instance parent) {
			super(factory, data, parent);
		}

		public InstanceLists.ObjectList<FragmentHost> getControllers() {
			if (controllers == null) {
				ArrayList list = (ArrayList) Casts.cast(
						this.findChildren("Controller", false));
				controllers = new InstanceLists.ObjectList<FragmentHost>(list);
			}
			return controllers;
		}

		@Override
		public PathMatch getMatchFor(String pathFragment) {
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

	}

}
