/*
 * Builds a determinate horizontal Android progress bar whose value comes from the Progress
 * attribute, which defaults to 0.0. Both refreshVisibility and onBeforeUpdate read that value, cut
 * it to an int and post the widget update through a Handler on the calling thread's looper.
 * TitledAction declarations are exposed as children and through the "TitledAction" path fragment.
 */
package led.gui;

import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedList;
import led.core.LedData;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.FileUtil;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

/**
 *         Horizontal progress bar whose value is set via the <b>Progress</b>
 *         attribute.
 * 
 *         The progress bar also supports declarations of titled actions.
 */
public class ProgressBar extends BaseGUI {

	/**
	 * Parsed once in the constructor and shared by every instance; Progress starts at 0.0.
	 */
	private LedData defaults;

	public ProgressBar() {
		// Default attributes are parsed once.
		try {
			defaults = LedData.LedDataParser.parseXml("<Defaults Progress=\"0.0\"/>");
		} catch (LedXmlException e) {
			// Should not happen, but just in case
			LedReporter.getReporter().reportException(e);
		}
	}

	@Override
	public void addDefaults(List<LedData> scopes) {
		scopes.add(defaults);
		super.addDefaults(scopes);
	}

	@Override
	public Instance instantiate(LedData data, Instance parent) {
		// ds always holds at least this factory's defaults, so the data is always wrapped.
		List<LedData> ds = new ArrayList<LedData>();

		// Inject the default values first.
		addDefaults(ds); // this will also add the defaults from the base
							// implementation
		if (ds.size() != 0) {
			// Wrap the data after adding the defaults to it.
			data = data.wrapList(ds);
		}

		ProgressBar.ProgressBarInstance instance = new ProgressBar.ProgressBarInstance(
				this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class ProgressBarInstance extends BaseGUIInstance {

		/**
		 * Caches only the raw parameter. resolveData runs again on each read, so a bound value can
		 * change between reads.
		 */
		private Object progressData;
		private LedList.ValueList<TitledAction.TitledActionInstance> titledActions;

		public ProgressBarInstance(InstanceFactory factory, LedData data,
				Instance parent) {
			super(factory, data, parent);
		}

		public LedData getProgressData(ValueResolver resolver) {
			if (progressData == null) {
				progressData = getParam("Progress");
			}
			return resolveData(progressData, resolver);
		}

		/**
		 * Resolves against the context stack's current resolver. For example, Progress="37.5"
		 * gives 37.5, which postProgress shows as 37.
		 */
		public double getProgress() {
			return resolveDouble(getProgressData(getRuntime().getContextStack().getResolver()),
					getRuntime().getContextStack().getResolver(), "Progress");
		}

		/**
		 * Built from resolveInstances on first use and cached for later calls.
		 */
		public LedList.ValueList<TitledAction.TitledActionInstance> getTitledActions() {
			if (titledActions == null) {
				ArrayList list = (ArrayList) FileUtil.cast(
						this.resolveInstances("led.gui.TitledAction",
								"TitledAction"));
				titledActions = new LedList.ValueList<TitledAction.TitledActionInstance>(list);
			}
			return titledActions;
		}

		@Override
		public Match getMatchFor(String pathFragment) {
			// Only "TitledAction" resolves, and it returns every titled action in one match.
			if ("TitledAction".equals(pathFragment)) {
				List<Object> children = new ArrayList<Object>();
				for (Instance t : getTitledActions()) {
					children.add(t);
				}

				return new SimpleMatch(children, true);
			}
			return SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			List<Object> children = new ArrayList<Object>();
			for (Instance t : getTitledActions()) {
				children.add(t);
			}
			return children;
		}

		@Override
		public View createView() {
			return new android.widget.ProgressBar(
					GuiGlobals.getMainFrame().getContext(), null,
					android.R.attr.progressBarStyleHorizontal);
		}

		/**
		 * Clears indeterminate mode first so the value set by setProgress is what the bar draws.
		 */
		@Override
		public void refreshVisibility() {
			((android.widget.ProgressBar) view).setIndeterminate(false);
			postProgress(getProgress());
		}

		@Override
		void onBeforeUpdate() {
			postProgress(getProgress());
		}

		/**
		 * The cast truncates toward zero, so 99.9 becomes 99 and -0.5 becomes 0. new Handler()
		 * binds to the looper of the thread calling this, and the value is set later on that
		 * thread.
		 */
		void postProgress(double progress) {
			final int p = (int) progress;
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					setProgressValue(p);
				}
			});
		}

		// Must run on the UI thread.
		void setProgressValue(int v) {
			((android.widget.ProgressBar) view).setProgress(v);

		}

	}
}
