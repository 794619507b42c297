/*
 * Replaces one controller with another as an action step. When the step acts, the OnController's
 * fragment is removed and the PushedController's is added in a single transaction, which is
 * committed through the main activity before the pushed controller is shown. All three controller
 * fields, PoppedController included, are read lazily from the element's data, cast to FragmentHost
 * and exposed by field name and as children. The factory adds no defaults.
 */
package led.gui;

import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import led.android.MainActivity;
import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.ScopedElement;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

/**
 * Example usage:
 *
 <pre>
 <NavigationOperation
 OnController=""
 PushedController=""
 PoppedController="" />
 ...
 </pre>
 */
public class NavigationOperation extends InstanceFactory
{
	@Override
	public Instance instantiate(LedData data, Instance parent)
	{
		ScopedElement instance = new NavigationOperationInstance(this, data, parent);
		instance.initialize();

		return instance;
	}

	public static class NavigationOperationInstance extends ActStep implements LedDataSource
	{
		/**
		 * Each is cached after the first non-null lookup; each named instance must be a
		 * FragmentHost for the cast to hold.
		 */
		private FragmentHost onController;
		private FragmentHost pushedController;
		private FragmentHost poppedController;

		public NavigationOperationInstance(InstanceFactory factory, LedData data, Instance parent)
		{
			super(factory, data, parent);
		}

		public FragmentHost getOnController()
		{
			if (onController == null)
			{
				onController = (FragmentHost) getInstance("OnController");
			}
			return onController;
		}

		public FragmentHost getPushedController()
		{
			if (pushedController == null)
			{
				pushedController = (FragmentHost) getInstance("PushedController");
			}
			return pushedController;
		}

		public FragmentHost getPoppedController()
		{
			if (poppedController == null)
			{
				poppedController = (FragmentHost) getInstance("PoppedController");
			}
			return poppedController;
		}

		@Override
		public Match getMatchFor(String fieldName)
		{
			// Each of the three controllers can be reached by path under its own field name; any
			// other name matches nothing.
			if ("OnController".equals(fieldName))
			{
				return new SimpleMatch(getOnController(), false);
			}
			if ("PushedController".equals(fieldName))
			{
				return new SimpleMatch(getPushedController(), false);
			}
			if ("PoppedController".equals(fieldName))
			{
				return new SimpleMatch(getPoppedController(), false);
			}
			return SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren()
		{
			List<Object> list = new ArrayList<Object>();

			// Children are listed in the order on, pushed, popped, skipping absent ones.
			if (this.getOnController() != null) {
				list.add(this.getOnController());
			}
			if (this.getPushedController() != null)
			{
				list.add(this.getPushedController());
			}
			if (this.getPoppedController() != null)
			{
				list.add(this.getPoppedController());
			}

			return list;
		}

		@Override
		public LedData doAct()
		{
			// OnController and PushedController are both required here, since each is dereferenced
			// directly.
			FragmentHost from = getOnController();
			FragmentHost to = getPushedController();

			// The transaction comes from the source controller, so the removal and the add are
			// applied in one commit, which disposes the source and tells the pushed one it shows.
			FragmentTransaction transaction = from.getTransaction();
			from.removeFrom(transaction);
			to.addTo(transaction);
			MainActivity.commitTransaction(transaction, from, to);
			// show is the last step, after the commit call; the step then returns empty data.
			to.show();

			return LedData.empty();
		}
	}
}
