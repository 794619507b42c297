/*
 * Dismisses a modal screen as an action step. The factory appends a default Animation of Flip to
 * the context. doAct takes the TargetController host and its parent; within one fragment
 * transaction it removes the modal, then adds the parent and shows it before MainActivity commits
 * the transaction.
 */
package led.gui;

import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import led.android.MainActivity;
import led.app2.AppLogger;
import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

public class DismissModal extends InstanceFactory {
	/**
	 * Parsed once per factory; a parse failure is reported and leaves this null.
	 */
	private LedData defaults;

	public DismissModal()
	{
		try {
			defaults=LedData.LedDataParser.parseXml("<Defaults Animation=\"Flip\"/>");
    	} catch (LedXmlException e) {
    		LedReporter.getReporter().reportException(e);

    	}
	}
	@Override
	public Instance instantiate(LedData context, Instance parent) {
		// The defaults element is appended as a child of the context rather than combined through
		// wrapList.
		LedData newContext = context.appendChild(defaults);
		ScopedElement ret = new DismissModalNode(this, newContext, parent);
		ret.initialize();
		return ret;
	}

	public static class DismissModalNode extends ActStep implements LedDataSource {

		public DismissModalNode(InstanceFactory factory, LedData context, Instance parent) {
			super(factory, context, parent);
		}

		public FragmentHost getTargetController() {
			// Cached after the first lookup; the cast requires TargetController to be a
			// FragmentHost.
			if (targetController == null)targetController = (FragmentHost)getInstance("TargetController");
			return targetController;
		}
		private FragmentHost targetController;
		@Override
		public Match getMatchFor(String name) {
			if ("TargetController".equals(name))
				return new SimpleMatch(getTargetController(), false);
			return SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			List<Object> ret = new ArrayList<Object>();
			if (getTargetController() != null)
				ret.add(getTargetController());
			return ret;
		}

		@Override
		public LedData doAct() {
            AppLogger.getInstance().info("dismiss modal", "dismiss modal");
            final FragmentHost modalController = getTargetController();

            // Both the target and its parent must resolve, because doAct uses each without a null
            // check.
            final FragmentHost parent = modalController.getParent2();
            // The transaction comes from the modal's host, so the removal and the addition are
            // committed together.
            FragmentTransaction ft = modalController.getTransaction();
			modalController.removeFrom(ft);
			parent.addTo(ft);
			parent.show();
			MainActivity.commitTransaction(ft, modalController, parent);
            // Returns empty data, not null, so callers always receive a value.
            return LedData.empty();
		}

	}

}
