/*
 * Defines an action step that shows the OpensOnController controller inside the TargetController
 * controller. It makes the page the navigation controller's child, then, in one fragment
 * transaction taken from the page, removes the page and adds the navigation controller.
 * MainActivity commits that transaction with both controllers. An Animation default of "Flip" is
 * appended to the data.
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
import led.core.LedReporter;
import led.app2.AppLogger;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

public class ShowModal extends InstanceFactory {

	private LedData defaults;

	public ShowModal() {
		// Default attributes are parsed once.
		try {
			defaults = LedData.LedDataParser
					.parseXml("<Defaults Animation=\"Flip\"/>");
		} catch (LedXmlException e) {
			// Should not happen, but just in case
			LedReporter.getReporter().reportException(e);
		}
	}

	@Override
	public Instance instantiate(LedData data, Instance parent) {
		// Unlike the GUI factories, the defaults are attached with appendChild and not wrapped in
		// as a scope list.
		data = data.appendChild(defaults);
		ShowModalInstance instance;
		instance = new ShowModalInstance(this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class ShowModalInstance extends ActStep implements
			LedDataSource {

		public ShowModalInstance(InstanceFactory factory, LedData data,
				Instance parent) {
			super(factory, data, parent);
		}

		/**
		 * Looked up from "TargetController" on first use and then cached; opensOnController below
		 * works the same way for "OpensOnController".
		 */
		private FragmentHost targetController;

		public FragmentHost getTargetController() {
			if (targetController == null) {
				targetController = (FragmentHost) getInstance("TargetController");
			}
			return targetController;
		}

		private FragmentHost opensOnController;

		public FragmentHost getOpensOnController() {
			if (opensOnController == null) {
				opensOnController = (FragmentHost) getInstance("OpensOnController");
			}
			return opensOnController;
		}

		@Override
		public Match getMatchFor(String pathFragment) {
			return "TargetController".equals(pathFragment) ? new SimpleMatch(
					getTargetController(), false)
					: "OpensOnController".equals(pathFragment) ? new SimpleMatch(
							getOpensOnController(), false) : SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			List<Object> children = new ArrayList<Object>();
			if (getTargetController() != null) {
				children.add(getTargetController());
			}
			if (getOpensOnController() != null) {
				children.add(getOpensOnController());
			}
			return children;
		}

		@Override
		public LedData doAct() {
			AppLogger.getInstance().info("show modal", "show modal");

			// Both controllers must be present. setChild runs before the transaction is built, and
			// the removal is queued before the add in the same transaction.
			FragmentHost navigationController = getTargetController();
			FragmentHost pageController = getOpensOnController();

			navigationController.setChild(pageController);
			FragmentTransaction transaction = pageController.getTransaction();
			pageController.removeFrom(transaction);
			navigationController.addTo(transaction);
			MainActivity.commitTransaction(transaction,
					pageController, navigationController);
			return LedData.empty();
		}
	}

}
