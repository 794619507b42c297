/*
 * Cycles a list of named page views inside a RelativeLayout, fading each new view in and keeping
 * an overlay layer on top. init creates the overlay, applies its color and evaluates OnLoad. The
 * cycle begins only when setViewNames receives a comma-separated list, which starts an Android
 * Handler loop that shows the next view every Speed seconds. Each view is attached the first time
 * it is shown and recorded, so release can free it. release also clears the timer, which stops the
 * loop on its next tick. The factory places this class's defaults ahead of the base-class defaults
 * before building each runner.
 */
package led.gui;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.core.Context2;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedData.LedDataParser;
import led.core.LedDataSource;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

public class AnimatedViews extends BaseGUI
{

	public static class AnimatedViewsRunner extends BaseGUI.BaseGUIInstance
	{
		String []viewNames;
		Handler timer;
		/**
		 * Holds the page hosts this runner has attached, kept so release can release each of them.
		 */
		ArrayList<PageHost> views=new ArrayList<PageHost>();
		public AnimatedViewsRunner(InstanceFactory factory, LedData baseData, Instance parentScope)
		{
			super(factory, baseData, parentScope);
		}
		
		private Object fadeDurationData;
		public LedData getFadeDurationData(ValueResolver resolver)
		{
			if (fadeDurationData == null)fadeDurationData = getParam("FadeDuration");
			return resolveData(fadeDurationData, resolver);
		}
		
		public double getFadeDuration()
		{
			return resolveDouble(getFadeDurationData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "FadeDuration");
		}

		private Object speedData;
		public LedData getSpeedData(ValueResolver resolver)
		{
			if (speedData == null)speedData = getParam("Speed");
			return resolveData(speedData, resolver);
		}
		
		public double getSpeed()
		{
			return resolveDouble(getSpeedData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Speed");
		}

		private LedDataSource onLoad;
		public LedDataSource getOnLoad()
		{
			if (onLoad == null)onLoad = (LedDataSource) getInstance("OnLoad");
			return onLoad;
		}
		
		private Object overlayColorData;
		public LedData getOverlayColorData(ValueResolver resolver)
		{
			if (overlayColorData == null)overlayColorData = getParam("OverlayColor");
			return resolveData(overlayColorData, resolver);
		}
		
		public String getOverlayColor()
		{
			return resolveStringValue(getOverlayColorData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "OverlayColor");
		}
		
	
		@Override
		public Match getMatchFor(String path)
		{
			if ("OnLoad".equals(path))
				return new SimpleMatch(getOnLoad(), false);
			else return SimpleMatch.empty();
		}
		
		@Override
		public List<Object> getChildren()
		{
			ArrayList<Object> children = new ArrayList<Object>();
			if (getOnLoad() != null)
				children.add(getOnLoad());
			return children;
		}

		@Override
		protected View createView()
		{
			return new RelativeLayout(GuiGlobals.getMainFrame().getContext());
		}

		/**
		 * Clearing timer first makes any pending tick return without posting itself again.
		 */
		@Override
		public void release()
		{
			timer =null;
			container.removeAllViews();
			container=null;
			viewNames=null;
			fadeDurationData=null;
			speedData=null;
			onLoad=null;
			overlayColorData=null;
			currentView=null;
			if (views != null)
			{
				for(PageHost p: views)
				{
					p.release();
				}
			}

			views=null;
			((RelativeLayout) view).removeAllViews();
			super.release();
		}
		
	

		@Override
		void onBeforeUpdate()
		{
			
		}

		@Override
		public void applyStyle()
		{
			// attached stays false until init has created the overlay container, so an earlier
			// style pass does not touch it. An empty OverlayColor leaves the background unchanged.
			if (attached)
			{
				
				String color = getOverlayColor();
				if (!color.isEmpty())
				{
					container.setBackgroundColor(GuiGlobals.parseColor(color));
				}
			}
		}
		
		PageHost currentView;
		double fadeDuration;
		double speed;
		double elapsedTime;
		ViewGroup container;
		boolean pendingUpdate;
		
		@Override
		public void init(final PageHost host, ViewGroup parent)
		{
			// attached is reset before the base init, so an applyStyle reached from it skips the
			// overlay that does not exist yet.
			attached=false;
			super.init(host, parent);
			
			
			currentView = null;
			elapsedTime = getFadeDuration();
			speed = getSpeed();
	
			pendingUpdate = false;
			
			// Overlay layer kept in front of the animated views
			container = new RelativeLayout(GuiGlobals.getMainFrame().getContext());
			container.setLayoutParams(
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			

			((ViewGroup)view).addView(container);
			attached=true;
			applyStyle();
			
			final LedDataSource onLoad = getOnLoad();
			if (onLoad != null)
			{
				// OnLoad is evaluated only for its effects, and its result is discarded.
				onLoad.getData2();//evaluate it..
			}

		}
		int viewIndex;
		void showNextView()
		{
			// After release views is null, so a late call does nothing.
			if (views == null)
				return;
			
			boolean isFirst = currentView == null;
			if (!isFirst)
			{
				currentView.getPageView();
			}
			PageHost view = (PageHost) findSource(viewNames[viewIndex]);
			// A name with no source is skipped: the index still advances, but no view changes on
			// this tick.
			if (view == null)
			{
				viewIndex =(viewIndex+1)%viewNames.length;
				return;
			}
			// A view that is not yet visible is recorded in views, attached, refreshed and sized
			// to fill the parent. The overlay is raised each time so it stays on top.
			if (view != null && !view.isVisible())
			{
				views.add(view);
				view.attachTo(this, (ViewGroup)this.view);
				view.refresh();
				
				((ViewGroup)this.view).bringChildToFront(container);
				
				view.getPageView().setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

			}
			view.getPageView();

			// The first view appears without a fade. Each later one is raised under the overlay
			// and faded in over FadeDuration seconds, for example 2000 ms for the default of 2.
			if (!isFirst)
			{
				ViewGroup parent = ((ViewGroup)this.view);
				if (parent != null)
				{
					// A view shown before is raised again, under the overlay.
					parent.bringChildToFront(view.getPageView());
					parent.bringChildToFront(container);
				}
				
				AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
				fadeIn.setDuration((long) (getFadeDuration() * 1000));
				view.getPageView().startAnimation(fadeIn);
			}
			
			this.currentView = view;
		
			double delta = fadeDuration - elapsedTime;
			// The index wraps around: with the names A,B,C it runs 0, 1, 2 and then back to 0.
			viewIndex =(viewIndex+1)%viewNames.length;
			
		}
		
		void start()
		{
			// start always resets to the first name and shows it at once, even when the loop is
			// already running.
			viewIndex = 0;
			showNextView();
			// One loop per instance shows the next view every Speed seconds; release ends it.
			if (timer == null)
			{
				// The Handler posts to the looper of the thread that calls start. With the default
				// Speed of 10, each tick comes 10000 ms after the previous one.
				timer = new Handler();
				timer.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (timer == null)
							return;
						// Each tick runs inside a stack call on empty data, and finally ends that
						// call even if showing a view throws.
						Context2 ctx = getRuntime().beginStackCall(LedData.empty(), true);
						try
						{
							showNextView();
						}
						finally
						{
							getRuntime().endStackCall(ctx);
						}
						timer.postDelayed(this, (long) (speed * 1000));
					}
				}, (long) (speed * 1000));
			}
		}
		
		boolean attached;
		void setViewNames(String viewNamesTxt)
		{
			// The text is split on commas without trimming, so spaces next to commas stay part of
			// the names.
			viewNames = viewNamesTxt.split(",");
			start();
		}

	}


	
	private LedData defaults;
	public AnimatedViews()
	{
		super();
		try
		{
			defaults = LedDataParser.parseXml("<Defaults Speed=\"10\" OverlayColor=\"\" FadeDuration=\"2\"/>");
		}
		catch (LedXmlException e)
		{
			LedReporter.getReporter().reportException(e);
		}
	}
	
	@Override
	public void addDefaults(List<LedData> dest)
	{
		// This class's defaults go into the list first, then those of the base class.
		dest.add(defaults);
		super.addDefaults(dest);
	}
	@Override
	public Instance instantiate(LedData baseData, Instance parentScope)
	{
		List<LedData> defaultsList = new ArrayList<LedData>();
		addDefaults(defaultsList);
		// With no defaults the base data is used as is; otherwise it is wrapped together with the
		// defaults list.
		LedData data = defaultsList.size()==0?baseData:baseData.wrapList(defaultsList);
		AnimatedViewsRunner ret = new AnimatedViewsRunner(this, data,parentScope);
		ret.initialize();
		return ret;
	}


}
