/*
 * Puts a single child page host, named "View", inside an Android scroll view. When the scroll view
 * is attached, the child is attached into it with layout params built from the child's page size
 * in dp and its location used as margins. Visibility and refresh calls go straight to the child.
 * scrollToBottom works only when the vertical scroll view was built.
 */
package led.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

/**
 * The scroll view implements a scrollable container for its child view
 * controller. If the LimitContentHeightToFrame property is YES, then the scroll
 * view scrolls horizontally, otherwise it scrolls vertically.
 * 
 */
public class ScrollView extends BaseGUI {

	/**
	 * LimitContentHeightToFrame defaults to NO, so a scroll view is vertical unless its data says
	 * otherwise.
	 */
	private LedData defaults;

	public ScrollView() {
		// Default attributes are parsed once.
		try {
			defaults = LedData.LedDataParser
					.parseXml("<Defaults LimitContentHeightToFrame=\"NO\" "
							+ "AllowsFingerScrolling=\"YES\" "
							+ "LimitContentWidthToFrame=\"YES\"/>");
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
		List<LedData> ds = new ArrayList<LedData>();
		// Inject the default values first.
		addDefaults(ds); // this will also add the defaults from the base
							// implementation
		if (ds.size() != 0) {
			// Wrap the data after adding the defaults to it.
			data = data.wrapList(ds);
		}
		ScrollView.ScrollViewInstance instance = new ScrollView.ScrollViewInstance(
				this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class ScrollViewInstance extends BaseGUIInstance {
		private Object attachTo;
		private Object limitHeightData;
		private Object allowsFingerScrolling;
		/**
		 * scrollViewController is the cached "View" lookup. scrollChild is set only by attachTo,
		 * and it is the one release releases.
		 */
		private PageHost scrollViewController;
		private PageHost scrollChild;

		public LedData getLimitHeightData(ValueResolver resolver) {
			if (this.limitHeightData == null) {
				this.limitHeightData = getParam("LimitContentHeightToFrame");
			}
			return resolveData(limitHeightData, resolver);
		}

		public boolean isLimitHeightToFrame() {
			return resolveBoolean(getLimitHeightData(getRuntime().getContextStack().getResolver()),
					getRuntime().getContextStack().getResolver(), "LimitContentHeightToFrame");
		}

		public PageHost getViewController() {
			if (this.scrollViewController == null) {
				scrollViewController = (PageHost) getInstance("View");
			}
			return scrollViewController;
		}

		public ScrollViewInstance(InstanceFactory factory, LedData data,
				Instance parent) {
			super(factory, data, parent);

		}

		@Override
		public Match getMatchFor(String pathFragment) {
			return "View".equals(pathFragment) ? new SimpleMatch(
					getViewController(), false) : SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			List<Object> children = new ArrayList<Object>();
			if (getViewController() != null)
				children.add(getViewController());
			return children;
		}

		/**
		 * The scroll direction is chosen when the view is built, from the attribute's value at
		 * that moment.
		 */
		@Override
		protected View createView() {
			return isLimitHeightToFrame() ? new HorizontalScrollView(
					GuiGlobals.getMainFrame().getContext())
					: new android.widget.ScrollView(GuiGlobals
							.getMainFrame().getContext());
		}

		/**
		 * The child is released only if attachTo ran and set scrollChild.
		 */
		@Override
		public void release() {
			this.attachTo = null;
			this.limitHeightData = null;
			this.allowsFingerScrolling = null;
			this.scrollViewController = null;
			if (scrollChild != null)
				scrollChild.release();
			scrollChild = null;
			super.release();
		}

		/**
		 * super.attachTo runs first so that this.view exists as the parent for the child. A page
		 * width or height of 0 keeps MATCH_PARENT; for example, width 320 with height 0 gives a
		 * 320 dp wide child that fills the height. The location values are used as they are, in
		 * left, top, right, bottom order, with no dp conversion. The params are applied after the
		 * child is attached into this view.
		 */
		@Override
		public void attachTo(PageHost page, ViewGroup parentView) {
			super.attachTo(page, parentView);
			scrollChild = getViewController();
			FrameLayout.LayoutParams paramsChild = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);

			int w = scrollChild.getPageWidth();
			if (w != 0)
				paramsChild.width = GuiGlobals.dpToPx(w);
			int h = scrollChild.getPageHeight();
			if (h != 0)
				paramsChild.height = GuiGlobals.dpToPx(h);

			int[] l = scrollChild.getLocation();
			paramsChild.leftMargin = l[0];
			paramsChild.topMargin = l[1];
			paramsChild.rightMargin = l[2];
			paramsChild.bottomMargin = l[3];
			scrollChild.attachTo(this, ((ViewGroup) this.view));
			scrollChild.getPageView().setLayoutParams(paramsChild);
		}

		/**
		 * Only the child's hidden state changes here.
		 */
		@Override
		public void setHidden(boolean hidden) {
			getViewController().setHidden(hidden);
		}

		@Override
		public void applyStyle() {
			super.applyStyle();
		}

		@Override
		public void refresh() {
			getViewController().refresh();
		}

		/**
		 * Does nothing for the horizontal variant. Otherwise it scrolls smoothly to a y equal to
		 * the height of the scroll view's first child.
		 */
		public void scrollToBottom() {
			if (!(view instanceof android.widget.ScrollView))
				return;
			android.widget.ScrollView sv = (android.widget.ScrollView) view;
			sv.smoothScrollTo(0, sv.getChildAt(0).getHeight());
		}

	}
}
