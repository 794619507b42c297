/*
 * Builds a panel that holds one optional child page host, View, inside a relative layout and
 * paints its background as a filled, optionally rounded colour. The factory's defaults set every
 * corner to rounded, gradient to NO and a default background colour, and they are listed ahead of
 * the base defaults. attachTo sets the panel up through the base init, then attaches the child
 * into the panel's own view at full size. A flag set only after that lets applyStyle clear the
 * child's page. refreshVisibility refreshes the child, and release releases it and clears the
 * cached data.
 */
package led.gui;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.PaintDrawable;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

/**
 * Example usage:
 *
 <pre>
 <PanelView
 BackgroundColor=""
 GradientBackground=""
 GradientFromColor=""
 GradientToColor=""
 CornerTopLeftRounded=""
 CornerTopRightRounded=""
 CornerBottomLeftRounded=""
 CornerBottomRightRounded="" />
 </pre>
 */
public class PanelView extends BaseGUI
{
	private LedData defaults;

	public PanelView()
	{
		try
		{
			// A parse failure is reported and leaves the defaults null.
			defaults = LedData.LedDataParser.parseXml(
					"<Defaults " +
							"GradientFromColor=\"\" " +
							"CornerBottomRightRounded=\"Y\" " +
							"CornerBottomLeftRounded=\"Y\" " +
							"GradientBackground=\"NO\" " +
							"CornerTopLeftRounded=\"Y\" " +
							"CornerTopRightRounded=\"Y\" " +
							"BackgroundColor=\"0x00000000\" " +
							"GradientToColor=\"\"/>"
			);
		}
		catch (LedXmlException ex)
		{
			LedReporter.getReporter().reportException(ex);
		}
	}

	@Override
	public void addDefaults(List<LedData> resolveList)
	{
		// This class's defaults are added before the base class's, so the list holds its own
		// defaults first, then BaseGUI's.
		resolveList.add(defaults);
		super.addDefaults(resolveList);
	}

	@Override
	public Instance instantiate(LedData data, Instance parent)
	{
		List<LedData> defaults = new ArrayList<LedData>();
		addDefaults(defaults);
		// This branch is always taken here, because addDefaults above always adds this class's
		// entry.
		if (defaults.size() != 0)
		{
			data = data.wrapList(defaults);
		}

		ScopedElement instance = new PanelViewInstance(this, data, parent);
		instance.initialize();

		return instance;
	}

	public static class PanelViewInstance extends BaseGUIInstance
	{
		/**
		 * False while attachTo runs and after release, and true once attachTo has attached the
		 * child; applyStyle clears the child's page only while it is true.
		 */
		boolean updatingContent;

		private PageHost view;
		private Object backgroundColorData;
		private Object gradientFromColorData;
		private Object gradientToColorData;
		private Object gradientBackgroundData;
		private Object cornerTopLeftData;
		private Object cornerTopRightData;
		private Object cornerBottomLeftData;

		public PanelViewInstance(InstanceFactory factory, LedData data, Instance parent)
		{
			super(factory, data, parent);
		}

		public PageHost getView()
		{
			if (view == null)
			{
				// The cast requires View to be a PageHost; the result is cached after the first
				// non-null lookup.
				view = (PageHost) getInstance("View");
			}

			return view;
		}

		@Override
		public Match getMatchFor(String fieldName)
		{
			if ("View".equals(fieldName))
			{
				return new SimpleMatch(getView(), false);
			}
			return SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren()
		{
			List<Object> list = new ArrayList<Object>();

			if (this.getView() != null)
			{
				list.add(this.getView());
			}

			return list;
		}

		@Override
		protected android.view.View createView()
		{
			// A RelativeLayout is used so the child can be given the match-parent RelativeLayout
			// params set in attachTo.
			android.view.View pageView = new RelativeLayout(GuiGlobals.getMainFrame().getContext());
			return pageView;
		}

		@Override
		public void release()
		{
			updatingContent = false;

			// Releases the child before dropping it, then clears the cached data fields so they
			// are read again.
			if (view != null) view.release();
			view = null;
			backgroundColorData = gradientFromColorData = gradientToColorData =
					gradientBackgroundData = cornerTopLeftData = cornerTopRightData =
					cornerBottomLeftData = null;
		}

		@Override
		public void attachTo(PageHost parent, ViewGroup containerView)
		{
			updatingContent = false;

			// Base init runs first, so the panel's own view exists before the child is attached
			// into it.
			super.init(parent, containerView);

			if (getView() != null)
			{
				// The child gets this panel as parent and the panel's view as container, then is
				// stretched to fill it.
				getView().attachTo(this, (ViewGroup) getPageView());
				getView().getPageView().setLayoutParams(new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}

			updatingContent = true;
		}

		@Override
		public void applyStyle()
		{
			android.view.View pageView = this.getPageView();

			String bg = this.getBackgroundColor();
			if (!bg.isEmpty())
			{
				// Any parse or drawing failure is ignored, leaving the earlier background in
				// place.
				try
				{
					// A value written with 0x is rewritten to the # form that Color.parseColor
					// accepts; for example 0xFF336699 becomes #FF336699, an ARGB colour with full
					// alpha.
					int color = Color.parseColor(bg.replaceFirst("0x", "#"));

					PaintDrawable drawable = new PaintDrawable();
					Paint paint = drawable.getPaint();
					paint.setColor(color);
					paint.setStyle(Paint.Style.FILL);
					// A positive radius rounds the drawable's corners; 0 or less leaves them
					// square.
					float radius = (float) getRoundCornerRadius();
					if (radius > 0) drawable.setCornerRadius(radius);
					NavigationDialog.setBackgroundCompat(pageView, drawable);
				}
				catch (Exception ignored)
				{
				}
			}

			// The child's page is cleared only after attachTo has finished; style calls made
			// during attachTo leave it alone.
			if (updatingContent && getView() != null) getView().clearPage();
		}

		@Override
		public void refreshVisibility()
		{
			if (getView() != null) getView().refresh();
		}
	}
}
