/*
 * Builds a navigation controller whose content lives in a root controller. The instance stores the
 * frame it is set up in, attaches the root controller into that frame with itself as parent, and
 * passes fragment add, remove, transaction, show, appear and dispose calls to the root. Both
 * RootController and an optional BackFromRoot action are read lazily from the element's data and
 * exposed by field name and as children. The factory wraps the element's data with any defaults
 * the base controller supplies.
 */
package led.gui;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.ScopedElement;
import led.core.TypeRegistry;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

/**
 * Example usage:
 *
 <pre>
 <NavigationController
 RootController=""
 BackFromRoot="" />
 </pre>
 */
public class NavigationController extends BaseViewController
{
	@Override
	public Instance instantiate(LedData data, Instance parent)
	{
		// Defaults come from addDefaults; the data is wrapped only when at least one default was
		// added.
		List<LedData> defaults = new ArrayList<LedData>();
		addDefaults(defaults);
		if (defaults.size() != 0)
		{
			data = data.wrapList(defaults);
		}

		ScopedElement instance = new NavigationControllerInstance(this, data, parent);
		instance.initialize();

		return instance;
	}

	public static class NavigationControllerInstance extends ViewControllerInstance
	{
		private FragmentHost rootController;
		private TitledAction.TitledActionInstance backFromRoot;

		public NavigationControllerInstance(InstanceFactory factory, LedData data, Instance parent)
		{
			super(factory, data, parent);
		}

		/**
		 * Cached after the first non-null lookup; the cast requires RootController to be a
		 * FragmentHost.
		 */
		public FragmentHost getRootController()
		{
			if (rootController == null)
			{
				rootController = (FragmentHost) getInstance("RootController");
			}
			return rootController;
		}

		public TitledAction.TitledActionInstance getBackFromRoot()
		{
			if (backFromRoot == null)
			{
				// Only the first BackFromRoot node counts; with none, null is returned and, since
				// nothing is cached, the node is looked up again on the next call.
				LedData nodeData = getData().getFirstNode("BackFromRoot");
				if (nodeData.isEmpty()) return null;
				// The t attribute chooses the action type: without it the TitledAction type is
				// used, otherwise led. is prefixed, so t="gui.TitledAction" yields
				// led.gui.TitledAction.
				String t = nodeData.getString("t");
				if (t == null)
				{
					t = "led.gui.TitledAction";
				}
				else
				{
					t = "led." + t;
				}
				// The created instance must be a TitledActionInstance for the cast to hold, and
				// gets this controller as its parent.
				backFromRoot = (TitledAction.TitledActionInstance) TypeRegistry.getInstance().createInstance(t, nodeData, this);
			}
			return backFromRoot;
		}

		@Override
		public Match getMatchFor(String fieldName)
		{
			if ("RootController".equals(fieldName))
			{
				return new SimpleMatch(getRootController(), false);
			}
			if ("BackFromRoot".equals(fieldName))
			{
				return new SimpleMatch(getBackFromRoot(), false);
			}
			return SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren()
		{
			List<Object> list = new ArrayList<Object>();
			// Children are listed root controller first, then the back action, skipping whichever
			// is absent.
			if (this.getRootController() != null)
			{
				list.add(this.getRootController());
			}
			if (this.getBackFromRoot() != null)
			{
				list.add(this.getBackFromRoot());
			}
			return list;
		}

		/**
		 * The frame this controller was set up in; the root controller is set up in it too.
		 */
		private FrameLayout layout;

		@Override
		protected void ensureLayoutRequirements(FrameLayout layout)
		{
			// Only stores the frame; the root controller is attached later, in
			// specificInitialization.
			this.layout = layout;
		}

		/**
		 * Uses the frame stored by ensureLayoutRequirements, so that method must run first or the
		 * root controller is attached to a null frame.
		 */
		@Override
		protected void specificInitialization(Context context)
		{
			// The root controller gets this controller as its parent.
			getRootController().attachChild(this, layout);
		}

		/**
		 * The fragment calls below go to the root controller, whose fragment holds the content.
		 */
		@Override
		public void addTo(FragmentTransaction transaction)
		{
			getRootController().addTo(transaction);
		}

		@Override
		public void removeFrom(FragmentTransaction transaction)
		{
			getRootController().removeFrom(transaction);
		}

		@Override
		public FragmentTransaction getTransaction()
		{
			return getRootController().getTransaction();
		}

		@Override
		public void updateViewController()
		{
			// Showing this controller shows its root controller.
			getRootController().show();
		}

		@Override
		public void notifyAppeared()
		{
			getRootController().notifyAppeared();
		}

		@Override
		public void dispose()
		{
			// Disposal goes to the root controller alone; the back action is not disposed here.
			getRootController().dispose();
		}
	}
}
