/*
 * Builds a tile view that shows its "View" child pages in one of three ways: placed directly,
 * inside a swipeable ViewPager, or inside a flipper. It also draws a bevelled, gradient or
 * bordered background behind them. TileViewPager merges its XML defaults with the source data.
 * TileViewInstance reads each parameter through paired getXData/getX accessors whose raw lookups
 * are cached until release. init copies parameters into fields, picks the transition style, then
 * runs setupPages, layoutForeground and setupTouch in that order, so the page container exists
 * before the foreground and touch listeners are attached. Swipes, page changes and taps run the
 * OnSwipe, OnTileViewWillShow and OnClick sources inside a runtime stack call carrying a small
 * data map.
 */
package led.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.ViewFlipper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import led.android.GuiGlobals;
import led.android.LedFragment;
import led.core.Context2;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedList;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.FileUtil;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class TileViewPager extends BaseGUI{
	/**
	 * Parsed once per factory from fixed XML; if parsing throws, the exception is reported and the
	 * field stays null.
	 */
	private LedData defaults;
	
	public TileViewPager() {
		super();
		try {
			// Empty color strings mean no gradient and no border in applyStyle, AllowSwipe Y sends
			// multi-page views to the pager, and an empty TransitionStyle lets init choose the
			// style.
			defaults = LedData.LedDataParser.parseXml("<Defaults TileBorderColor=\"\" GradientFromColor=\"\" CornerBottomRightRounded=\"Y\" CornerBottomLeftRounded=\"Y\" TileBorderWidth=\"0\" InvisibleClick=\"N\" AutoRepeat=\"Y\" ContentCycleDelay=\"4\" CornerTopLeftRounded=\"Y\" StayPressedOnClick=\"N\" CornerTopRightRounded=\"Y\" ShowPageDots=\"N\" TransitionStyle=\"\" TileCornerRadius=\"4\" AllowSwipe=\"Y\" ContentCycleStyle=\"Serial\" PageDotsOffset=\"5\" GradientToColor=\"\"><Size Height=\"-1\" Width=\"-1\"/></Defaults>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}
	@Override
	public void addDefaults(List<LedData> defs) {
		// This factory's defaults are added before those of the superclass, into the same list.
		defs.add(this.defaults);
		super.addDefaults(defs);
	}

	@Override
	public Instance instantiate(LedData sourceData, Instance parent) {
		List<LedData> def = new ArrayList<LedData>();
		addDefaults(def);
        // def always holds at least this factory's entry after addDefaults, so the source is
        // wrapped with the collected defaults list.
        final LedData actuals = def.size() == 0 ? sourceData : sourceData.wrapList(def);
        TileViewInstance inst_result = new TileViewInstance(this, actuals, parent);
        inst_result.initialize();
        return inst_result;
  
	}

	
/**
 * Holds the Android views built for one tile view and a snapshot of its parameters, taken in init,
 * that the touch and page listeners read.
 */
public static class TileViewInstance extends BaseGUIInstance {
	public enum TransitionStyle {
	    UpSlide, DownSlide, LeftSlide, RightSlide, Fade
	}	
	
	/**
	 * Created in setupPages only on the swipe branch.
	 */
	ViewPager pager;
	private TileFragmentAdapter pagerAdapter;
	/**
	 * Created when the page count is not exactly one and swiping is off; release empties and drops
	 * it.
	 */
	ViewFlipper flipper;
	int tileKey;
	TileCollection.TileCollectionInstance tileSource;
	
	/**
	 * False while super.init runs and true once init finishes; applyStyle clears page content only
	 * when it is true.
	 */
	boolean started;
	
	/**
	 * Not reset by release; init overwrites it only when TransitionStyle is set or swiping is
	 * allowed.
	 */
	TransitionStyle transitionStyle = TransitionStyle.Fade;
	TransitionStyle pendingTransition;
	TransitionStyle flipTransition;
	
	boolean dotsShown = false;
	boolean swipeShown = false;
	boolean swipeAllowed = false;
	/**
	 * Chooses the pressed gradient in applyStyle; it is set on a down event and cleared on the
	 * following up unless StayPressedOnClick is Y.
	 */
	boolean pressed = false;
	/**
	 * True from a down event until a move or up event, so a click fires only when no move came
	 * between.
	 */
	boolean touchDown = false;
    int edgeStartColor = Color.WHITE;
    int edgeEndColor = Color.BLACK;
    int layoutResId;
	int defaultDuration = 200;
	boolean cycling, paging, ready;
	/**
	 * pageIndex and lastIndex track the selected pager page and the one before it; cycleIndex is a
	 * random start drawn in onBeforeUpdate.
	 */
	int lastIndex, pageIndex, cycleIndex;
	
	/**
	 * These fields are copied from parameters in init and reset in release.
	 */
	LedDataSource onClick = null;	
	LedDataSource onTileViewWillShow = null;
	boolean invisibleClick = false;
	boolean stayPressed = false;
	boolean showPageDots = false;
	LedDataSource swipeEvent = null;
	
	
	public TileViewInstance(InstanceFactory factory, LedData srcData, Instance parent) {
		super(factory, srcData, parent);
		}       
	/**
	 * Built from the "View" children on first access and cached until release.
	 */
	private LedList.ObjectList<PageHost> views;
	
	/**
	 * The order of the View children is the page order used by the pager, the flipper and direct
	 * layout.
	 */
	public LedList.ObjectList<PageHost> getViews() {
		if(views == null) {
			final ArrayList<PageHost> c0 = (ArrayList)FileUtil.cast(getChildInstances("View",false));
			views = new LedList.ObjectList<PageHost>(c0);
		}
		return views;
	}
	private Object pageDotsOffsetData;
	private Object contentCycleStyleData;
	private Object showPageDotsData;
	
	/**
	 * The raw parameter is looked up once and cached until release. The value is resolved again
	 * on every call against the current runtime parameter.
	 */
	public  LedData getShowPageDotsData(ValueResolver vr0) {
		// A null result from getParam is not cached, so a missing parameter is looked up again on
		// every call.
		if(showPageDotsData == null) { Object data = getParam("ShowPageDots"); showPageDotsData = data;}
		return resolveData(showPageDotsData,vr0);
	}
	public  boolean shouldShowPageDots() {
		// The resolver comes from the current context stack, so the result depends on what is on
		// the stack at call time; the other accessors work the same way.
		return resolveBoolean(getShowPageDotsData(getRuntime().getContextStack().getResolver()),getRuntime().getContextStack().getResolver(),"ShowPageDots");
	}
	private Object pageDotsData;
	private Object contentCycleDelayData;
	
	public  LedData getContentCycleDelayData(ValueResolver vr0) {
		if(contentCycleDelayData == null) { Object data = getParam("ContentCycleDelay"); contentCycleDelayData = data;}
		return resolveData(contentCycleDelayData,vr0);
	}
	public  int getContentCycleDelay() {
		// Default 4; onBeforeUpdate uses it as the exclusive upper bound of a random cycle index.
		return resolveInteger(getContentCycleDelayData(getRuntime().getContextStack().getResolver()),getRuntime().getContextStack().getResolver(),"ContentCycleDelay");
	}
	
	private PageHost foregroundView;
	
	public PageHost getForegroundView() {
		// Cached once found; when there is no ForegroundView this returns null and repeats the
		// lookup on the next call.
		if(foregroundView == null) foregroundView = (PageHost) getInstance("ForegroundView");
		return foregroundView;
	}
	private Object tileBorderColorData;
	
	public  LedData getTileBorderColorData(ValueResolver vr0) {
		if(tileBorderColorData == null) { Object data = getParam("TileBorderColor"); tileBorderColorData = data;}
		return resolveData(tileBorderColorData,vr0);
	}
	public  String getTileBorderColor() {
		return resolveStringValue(getTileBorderColorData(getRuntime().getContextStack().getResolver()),getRuntime().getContextStack().getResolver(),"TileBorderColor");
	}
	private Object cornerRadiusData;
	
	public  LedData getCornerRadiusData(ValueResolver vr0) {
		if(cornerRadiusData == null) { Object data = getParam("TileCornerRadius"); cornerRadiusData = data;}
		return resolveData(cornerRadiusData,vr0);
	}
	public  double getCornerRadius() {
		// Default 4; when it resolves to 0, applyStyle uses the base round-corner radius instead.
		return resolveDouble(getCornerRadiusData(getRuntime().getContextStack().getResolver()),getRuntime().getContextStack().getResolver(),"TileCornerRadius");
	}
	private Object borderWidthData;
	
	public  LedData getBorderWidthData2(ValueResolver vr0) {
		if(borderWidthData == null) { Object data = getParam("TileBorderWidth"); borderWidthData = data;}
		return resolveData(borderWidthData,vr0);
	}
	public  double getBorderWidth2() {
		// Default 0; applyStyle truncates it to int before converting dp to pixels, so 1.5 draws
		// as 1 dp.
		return resolveDouble(getBorderWidthData2(getRuntime().getContextStack().getResolver()),getRuntime().getContextStack().getResolver(),"TileBorderWidth");
	}
	private Object transitionStyleData;
	
	public  LedData getTransitionStyleData(ValueResolver vr0) {
		if(transitionStyleData == null) { Object data = getParam("TransitionStyle"); transitionStyleData = data;}
		return resolveData(transitionStyleData,vr0);
	}
	public  String getTransitionStyle() {
		// Default empty; a non-empty value must be the exact name of a TransitionStyle constant.
		return resolveStringValue(getTransitionStyleData(getRuntime().getContextStack().getResolver()),getRuntime().getContextStack().getResolver(),"TransitionStyle");
	}
	private Object stayPressedData;
	
	public  LedData getStayPressedOnClickData(ValueResolver vr0) {
		if(stayPressedData == null) { Object data = getParam("StayPressedOnClick"); stayPressedData = data;}
		return resolveData(stayPressedData,vr0);
	}
	public  boolean isStayPressedOnClick() {
		return resolveBoolean(getStayPressedOnClickData(getRuntime().getContextStack().getResolver()),getRuntime().getContextStack().getResolver(),"StayPressedOnClick");
	}
	private Object invisibleClickData;
	
	public  LedData getInvisibleClickData(ValueResolver vr0) {
		if(invisibleClickData == null) { Object data = getParam("InvisibleClick"); invisibleClickData = data;}
		return resolveData(invisibleClickData,vr0);
	}
	public  boolean isInvisibleClick() {
		// When Y, a down event never sets pressed, so the pressed look is skipped, but the click
		// still fires on the up event.
		return resolveBoolean(getInvisibleClickData(getRuntime().getContextStack().getResolver()),getRuntime().getContextStack().getResolver(),"InvisibleClick");
	}
	private Object gradientFromData;
	
	public  LedData getGradientFromColorData(ValueResolver vr0) {
		if(gradientFromData == null) { Object data = getParam("GradientFromColor"); gradientFromData = data;}
		return resolveData(gradientFromData,vr0);
	}
	public  String getGradientFromColor() {
		// A gradient is drawn only when both GradientFromColor and GradientToColor are non-empty.
		return resolveStringValue(getGradientFromColorData(getRuntime().getContextStack().getResolver()),getRuntime().getContextStack().getResolver(),"GradientFromColor");
	}
	private Object gradientToData;
	
	public  LedData getGradientToColorData(ValueResolver vr0) {
		if(gradientToData == null) { Object data = getParam("GradientToColor"); gradientToData = data;}
		return resolveData(gradientToData,vr0);
	}
	public  String getGradientToColor() {
		return resolveStringValue(getGradientToColorData(getRuntime().getContextStack().getResolver()),getRuntime().getContextStack().getResolver(),"GradientToColor");
	}
	private Object leftCornerData;
	private Object rightCornerData;
	private Object cornerRoundingData;
	private Object autoRepeatData;
	private Object allowSwipeData;
	
	public  LedData getAllowSwipeData(ValueResolver vr0) {
		if(allowSwipeData == null) { Object data = getParam("AllowSwipe"); allowSwipeData = data;}
		return resolveData(allowSwipeData,vr0);
	}
	public  boolean isAllowSwipe() {
		// Default Y.
		return resolveBoolean(getAllowSwipeData(getRuntime().getContextStack().getResolver()),getRuntime().getContextStack().getResolver(),"AllowSwipe");
	}
	private LedDataSource onSwipeEvent;
	
	public LedDataSource getOnSwipe() {
		// The event sources are each cached once found; a missing one stays null, and callers
		// check for null before running it.
		if(onSwipeEvent == null) onSwipeEvent = (LedDataSource) getInstance("OnSwipe");
		return onSwipeEvent;
	}
	private LedDataSource onTileShowEvent;
	
	public LedDataSource getOnTileViewWillShow() {
		if(onTileShowEvent == null) onTileShowEvent = (LedDataSource) getInstance("OnTileViewWillShow");
		return onTileShowEvent;
	}
	private LedDataSource onClickEvent;
	
	public LedDataSource getOnClick() {
		if(onClickEvent == null) onClickEvent = (LedDataSource) getInstance("OnClick");
		return onClickEvent;
	}
	
	@Override
	public PathResolver.Match getMatchFor(String ename) {
		// View yields every page as a multiple match; the other names yield one instance, possibly
		// null, as a single match; unknown names give an empty match.
		if("View".equals(ename)) { final ArrayList<Instance> r0 = new ArrayList<Instance>(); for(final Instance i0 : getViews()) r0.add(i0); return new PathResolver.SimpleMatch(r0, true);}
		if("ForegroundView".equals(ename)) return new PathResolver.SimpleMatch(getForegroundView(), false);
		if("OnSwipe".equals(ename)) return new PathResolver.SimpleMatch(getOnSwipe(), false);
		if("OnTileViewWillShow".equals(ename)) return new PathResolver.SimpleMatch(getOnTileViewWillShow(), false);
		if("OnClick".equals(ename)) return new PathResolver.SimpleMatch(getOnClick(), false);
		return PathResolver.SimpleMatch.empty();
	}
	@Override
	public List<Object> getChildren(){
	// Pages come first, then the foreground view and the three event sources, skipping any that
	// are null.
	final ArrayList<Object> r0 = new ArrayList<Object>();
		for(final Instance i0 : getViews()) r0.add(i0);
		if(getForegroundView() != null) r0.add(getForegroundView());
		if(getOnSwipe() != null) r0.add(getOnSwipe());
		if(getOnTileViewWillShow() != null) r0.add(getOnTileViewWillShow());
		if(getOnClick() != null) r0.add(getOnClick());
		return r0;
	}

	@Override
	public View createView() { 
        // A RelativeLayout lets layoutForeground center the foreground view horizontally over the
        // page container.
        return new RelativeLayout(GuiGlobals.getMainFrame().getContext());
	}	
	
	/**
	 * release casts view to RelativeLayout, so createView must keep returning one.
	 */
	@Override
	public void release() {
		((RelativeLayout)this.view).removeAllViews();
		// Runtime flags and Android views are cleared before the children so no listener sees
		// half-released pages through a live flag.
		cycling = false;
		paging = false;
		tileSource = null;
		if(flipper != null)
			flipper.removeAllViews();
		flipper = null;
		dotsShown = false;
		swipeShown = false;
		ready = false;
		flipTransition = null;
		started = false;

		onClick = null;
		onTileViewWillShow = null;
		invisibleClick = false;
		stayPressed = false;
		showPageDots = false;
		swipeEvent = null;
		// views is still set here, so getViews returns the existing pages and those are the ones
		// released before the list is dropped.
		for (int i = 0; i < getViews().size(); i++) 
			getViews().get(i).release();
    	this.views = null;
    	this.pageDotsOffsetData = null;
    	this.contentCycleStyleData = null;
    	this.showPageDotsData = null;
    	this.pageDotsData = null;
    	this.contentCycleDelayData = null;
    	
		if(foregroundView != null)
			foregroundView.release();
    	this.foregroundView = null;
    	this.tileBorderColorData = null;
    	this.cornerRadiusData = null;
    	this.borderWidthData = null;
    	this.transitionStyleData = null;
    	this.stayPressedData = null;
    	this.invisibleClickData = null;
    	this.gradientFromData = null;
    	this.gradientToData = null;
    	this.leftCornerData = null;
    	this.rightCornerData = null;
    	this.cornerRoundingData = null;
    	this.autoRepeatData = null;
    	this.allowSwipeData = null;
    	this.onSwipeEvent = null;
    	this.onTileShowEvent = null;
    	this.onClickEvent = null;
    	// The base release runs last, after this instance has dropped its own references.
    	super.release();
	}
	
	/**
	 * Returns the datum with an appended child map whose single entry TileKey holds the current
	 * tileKey.
	 */
	LedData withTileKey(LedData datum) {
		Map<String,LedData> map = new HashMap<String,LedData>();
		LedData info = LedData.fromObject(this.tileKey);
		map.put("TileKey",info);
		return datum.appendChild(LedData.fromObject(map));
	}
	
	void fireClick(Object tag) {
		// Uses savedState when present, or an empty datum, and adds TileKey; beginStackCall and
		// endStackCall bracket OnClick so the data is visible while it runs and the stack is
		// restored even if it throws.
		LedData data = withTileKey((savedState != null) ? savedState : LedData.empty());
		Context2 sav1 = getRuntime().beginStackCall(data,true);
		try {
			onClick.getData2();
		}
		finally
		{ getRuntime().endStackCall(sav1); }
		
	}
	
	
	@Override
	public void init(final PageHost pg, final ViewGroup attachStyle) {
		// Kept false during super.init, so an applyStyle run before init finishes does not clear
		// the pages.
		started = false;
		this.layoutResId = GuiGlobals.unsetValue;
		super.init(pg,attachStyle);
		pageIndex = 0;
		lastIndex = -1;
		started = true;
		paging = false;
		// Parameters are read once here; later changes reach the listeners only on the next init.
		onClick = getOnClick();
		onTileViewWillShow = getOnTileViewWillShow();
		invisibleClick = isInvisibleClick();
		stayPressed = isStayPressedOnClick();
		showPageDots = shouldShowPageDots();
		swipeAllowed = isAllowSwipe();
		swipeEvent = getOnSwipe();
		String xition = getTransitionStyle(); 
		// An explicit TransitionStyle must match an enum name exactly, or valueOf throws
		// IllegalArgumentException. When it is empty and swiping is allowed, LeftSlide is used.
		// Otherwise the current value is kept: Fade at first, or whatever an earlier init set,
		// because release does not reset it.
		if(!xition.isEmpty()) {
			this.transitionStyle = TransitionStyle.valueOf(xition);
		}
		else if(swipeAllowed) {
			transitionStyle = TransitionStyle.LeftSlide;
		}
		// Pages must exist before the foreground is attached and before setupTouch checks whether
		// a pager was created.
		setupPages();
		layoutForeground();
		setupTouch();
		}
	
	/**
	 * Runs after setupPages, so the foreground is attached after the page container.
	 */
	void layoutForeground() {
		final PageHost f = this.getForegroundView();
		if(f != null) {
			f.attachTo(this,(ViewGroup)this.view);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        // getLocation gives four margins in the left, top, right, bottom order that setMargins
	        // expects.
	        int[] pos = f.getLocation();
	        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        params.setMargins(pos[0],pos[1],pos[2],pos[3]);
	        View v =  f.getPageView();
	        v.setLayoutParams(params);
		}
	}
	
	/**
	 * Exactly one page is laid out straight into this view; any other count, zero included, goes
	 * to a pager when swiping is allowed and to a flipper otherwise.
	 */
	void setupPages() {
		// Check for single view - don't need a view pager
		if(getViews().size() == 1) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutTiles((ViewGroup)this.view,params);
			return;
		}
		else if(swipeAllowed) {
			// attachTiles passes no parent, so the pages get only layout params here; the
			// adapter's fragments host them later.
			pagerAdapter = new TileFragmentAdapter(attachTiles(null,null),this,GuiGlobals.getMessageHandler().getSupportFragmentManager());
			pager = new ViewPager(GuiGlobals.getMainFrame().getContext());
			// A FragmentPagerAdapter tags its fragments with the container id, so the pager needs
			// a unique id.
			pager.setId(GuiGlobals.nextId());
			pager.setAdapter(pagerAdapter);
			// A swipe to another page runs OnSwipe with SwipeTarget, then OnTileViewWillShow with
			// the ViewIndex of the page shown.
			pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// The direction comes from comparing positions: moving from page 2 to page 1
					// gives Previous, and moving from 1 to 2 gives Next.
					lastIndex = pageIndex;
					pageIndex = position;
					if (swipeEvent != null) {
						Map<String,LedData> map = new HashMap<String,LedData>();
						map.put("SwipeTarget", LedData.fromObject(position > lastIndex ? "Next" : "Previous"));
						Context2 sav1 = getRuntime().beginStackCall(LedData.fromObject(map), true);
						try {
							swipeEvent.getData2();
						}
						finally
						{ getRuntime().endStackCall(sav1); }
					}
					if (onTileViewWillShow != null) {
						Map<String,LedData> map = new HashMap<String,LedData>();
						map.put("ViewIndex", LedData.fromObject(position));
						Context2 sav1 = getRuntime().beginStackCall(LedData.fromObject(map), true);
						try {
							onTileViewWillShow.getData2();
						}
						finally
						{ getRuntime().endStackCall(sav1); }
					}
				}
			});
			pager.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,  RelativeLayout.LayoutParams.MATCH_PARENT));
			((ViewGroup) this.view).addView(pager);
			// Replaces ViewPager's private scroller by reflection so page changes animate with
			// deceleration over a fixed duration; if the field cannot be found or set, the pager
			// keeps its own scroller.
			try {
			    Field mScroller;
			    mScroller = ViewPager.class.getDeclaredField("mScroller");
			    mScroller.setAccessible(true);
			    DecelerateInterpolator sInterpolator = new DecelerateInterpolator();
			    TransitionScroller scroller = new TransitionScroller(pager.getContext(), sInterpolator);
			    mScroller.set(pager, scroller);
			} catch(Exception e) {
			}

		}
		else 
		{
			flipper = new TileFlipper(GuiGlobals.getMainFrame().getContext());
			flipper.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,  RelativeLayout.LayoutParams.MATCH_PARENT));
			((ViewGroup) this.view).addView(flipper);
			// Each page fills the flipper and is centered in it.
			android.widget.FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.CENTER;
			layoutTiles(flipper,params);			
	
		}
	}


	void setupTouch() {
		// Must run after setupPages, since setTransition checks the page count and whether swiping
		// is allowed.
		setTransition(transitionStyle);
		final View.OnTouchListener tap = new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(final View v, MotionEvent event) {
				if( event.getAction() == MotionEvent.ACTION_DOWN) {
		    		touchDown = true;
		    		// The pressed look applies only without swiping, with an OnClick present and
		    		// InvisibleClick off.
		    		if(!swipeAllowed) {
		    			if(onClick != null && !invisibleClick) {
		    				pressed = true;
		    			}
		    		}
		    	}
		            
				else if(event.getAction() == MotionEvent.ACTION_MOVE) {
		            // Any move cancels the pending click, so a drag never fires OnClick.
		            touchDown = false;
				}
		    	else if(event.getAction() == MotionEvent.ACTION_UP) {
		            if(touchDown && onClick != null) {
		            	touchDown = false;
		            	if(!stayPressed)
		            		pressed = false; 
		            	v.playSoundEffect(SoundEffectConstants.CLICK);
		            	fireClick(v);
		            }
		    	}
	    		// Returning true consumes the event, so this view keeps receiving the rest of the
	    		// gesture after the down event.
	    		return true;
		    }
		};
		this.view.setOnTouchListener(tap);
		// A swipeable pager takes the touches before this view: it hands them to the same
		// listener and still swipes.
		if (swipeAllowed && pager != null) {
			pager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The tile view is passed as the target, so the click sound and fireClick use
					// this view instead of the pager.
					tap.onTouch(TileViewInstance.this.view, event);
					return false;
				}
			});
		}
	}

	/**
	 * Records a pending transition only for a swipeable view with two or more pages; in any other
	 * case it returns without changes.
	 */
	void setTransition(TransitionStyle ts) {
		if(!swipeAllowed || getViews().size() <= 1) 
			return;
		pendingTransition = ts;
	}
	
	
	
	/**
	 * Used for the single-page and flipper cases; each page is attached under attachStyle with
	 * this instance as parent.
	 */
	void layoutTiles(ViewGroup attachStyle,  ViewGroup.MarginLayoutParams  params) {
		for (int i = 0; i < getViews().size(); i++) {
			final PageHost pg = getViews().get(i);
			pg.attachTo(this,attachStyle);
			int[] pos = pg.getLocation();
	        // Each page gets its own copy, of the type its parent needs (both callers pass plain
	        // MATCH_PARENT params).
	        ViewGroup.MarginLayoutParams lp = params instanceof RelativeLayout.LayoutParams
	                ? new RelativeLayout.LayoutParams(params) : new FrameLayout.LayoutParams(params);
	        // The copied MATCH_PARENT params get the page's own margins, so one page's margins
	        // never leak into another's.
	        lp.setMargins(pos[0],pos[1],pos[2],pos[3]);
	        View v =  pg.getPageView();
	        v.setLayoutParams(lp);
		}
	}
	
	/**
	 * Pager case: RelativeLayout params are set because the adapter later places each page view
	 * inside a RelativeLayout container. The list keeps the getViews order.
	 */
	ArrayList<PageHost> attachTiles(PageHost parent, ViewGroup attachStyle) {
		final ArrayList<PageHost> tiles = new ArrayList<PageHost>();
		for (int i = 0; i < getViews().size(); i++) {
			PageHost pg = getViews().get(i);
			pg.attachTo(parent,attachStyle);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	        int[] pos = pg.getLocation();
	        params.setMargins(pos[0],pos[1],pos[2],pos[3]);
	        View v =  pg.getPageView();
	        v.setLayoutParams(params);
	        tiles.add(pg);
		}
		return tiles;
	}
	
	@Override
	public void applyStyle() {	
		// Does nothing until the instance is initialized.
		if(initialized) {
		    final String backgroundColor = getBackgroundColor();
		    final String colorFrom = getGradientFromColor();
		    final String colorTo = getGradientToColor();
	        float radius = (float) getCornerRadius();
	        if(radius == 0)
	        	radius = (float) getRoundCornerRadius();
			// If gradient colors specified, create gradient
		    final int colorFromInt;
		    final int colorToInt;
		    ShapeDrawable.ShaderFactory sf = null;
		    // Gradient colors take precedence over BackgroundColor; for example, a From of #FFFFFF
		    // and a To of #000000 give a vertical fill from white to black over the view height.
		    if(!colorFrom.isEmpty() && !colorTo.isEmpty()) {
		    	colorFromInt = GuiGlobals.parseColor(colorFrom);
		    	colorToInt = GuiGlobals.parseColor(colorTo);
		    	sf = new ShapeDrawable.ShaderFactory() {
				    @Override
				    public Shader resize(int width, int height) {
				        return new LinearGradient(0, 0, 0,
				                height, colorFromInt, colorToInt, Shader.TileMode.MIRROR);
				    }
				};
		    }
		    // If background color is specified, create gradient
			else if(!backgroundColor.isEmpty()) {
				int colInt = GuiGlobals.parseColor(backgroundColor);
				// Two shades derived from the background color feed the bevel gradients below.
				final int color1Int = GuiGlobals.adjustColor(colInt, 0.9f, 0.0f);
				final int color2Int = GuiGlobals.adjustColor(colInt, .5f, .2f);
				if(pressed) {
					final int colors[] = { edgeEndColor, color2Int, color2Int, edgeStartColor };
			     	sf = new ShapeDrawable.ShaderFactory() {
					    @Override
					    public Shader resize(int width, int height) {
				    		// Pressed: the stops are the top edge color, then the darker shade
				    		// from 3 px below the top to 3 px above the bottom, then the bottom
				    		// edge color. For a height of 100 the stops are 0, 0.03, 0.97 and 1.
				    		float[] positions = new float[] { 0.0f , (3.0f / height), 1.0f - (3.0f / height), 1.0f};
					        return new LinearGradient(0, 0, 0,
					                height, colors, positions, Shader.TileMode.MIRROR);
					    }
					};
				}
			    else {		    	
					final int colors[] = { edgeStartColor, color1Int, colInt, colInt, color1Int, edgeEndColor };
				    sf = new ShapeDrawable.ShaderFactory() {
					    @Override
					    public Shader resize(int width, int height) {
				    		
					    	// The band is 10 px, capped at 20% of the height but never under 5 px.
					    	// Height 100 gives stops 0, 0.03, 0.1, 0.9, 0.97, 1. Height 20 gives
					    	// min(0.5, 0.2) = 0.2, raised to 0.25 by the 5 px floor.
					    	float positionWeight = Math.min(10.0f / height, 0.2f);
					    	positionWeight = Math.max(5.0f / height, positionWeight);
				    		float[] positions = new float[] { 0.0f , (3.0f / height), positionWeight, 1.0f - positionWeight, 1.0f - (3.0f / height), 1.0f};
					        return new LinearGradient(0, 0, 0,
					                height, colors, positions, Shader.TileMode.MIRROR);
					    }
				    };
				}
			}
		    // The fill layer is always first; a border layer follows only when TileBorderColor is
		    // set and parses to a nonzero color.
		    List<Drawable> ds = new ArrayList<Drawable>();
		    PaintDrawable back = new PaintDrawable(); 
		    ds.add(back);
	        if (radius > 0.0f) {
	        	back.setCornerRadius(radius);
	        }
	        else {
	        	back.setShape(new RectShape());
	        }
			// With neither gradient nor background colors, sf is null here and no shader is
			// applied to the fill.
			back.setShaderFactory(sf);
	       	
		    final String borderColor = getTileBorderColor();
		    if(!borderColor.isEmpty()) {
		    	final int bcolor = GuiGlobals.parseColor(borderColor);
		    	float bwidth = (float)getBorderWidth2();
		    	// A parsed color of 0, fully transparent in ARGB, adds no border layer.
		    	if(bcolor != 0) {   		
					PaintDrawable d = new PaintDrawable();
			        ds.add(d);
			        if (radius > 0.0f) {
			        	d.setCornerRadius(radius);
			        }
			 		d.getPaint().setColor(bcolor);
		    		d.getPaint().setStyle(Paint.Style.STROKE);
		    		d.getPaint().setStrokeWidth(GuiGlobals.dpToPx((int) bwidth));	    		
		    	}
		    }   
		    // Pages are cleared only after init has completed, so styling during the first init
		    // leaves them alone.
		    if(started) {
			    for(PageHost pg : getViews())
			    	pg.clearPage();
			    PageHost pg = this.getForegroundView();
			    if(pg != null)
			    	pg.clearPage();
		    }
		    // LayerDrawable draws in list order, so the border is drawn over the fill.
		    if(ds.size() > 0)
				view.setBackgroundDrawable(new LayerDrawable(ds.toArray(new PaintDrawable[ds.size()])));
		    }
		
		}

	@Override 
	void onBeforeUpdate() {
		 // cycling is true only while the pages and the foreground refresh.
		 cycling = true;
		 for(PageHost pg : getViews()) {
			 pg.refresh();
		 }
	     PageHost pgf = getForegroundView();
	     if(pgf != null)
	    	 pgf.refresh();
		 // Picks a start in [0, delay); with the default delay of 4 it is 0, 1, 2 or 3.
		 cycleIndex = (int) (Math.random() * getContentCycleDelay());
		 cycling = false;

	}	

	/**
	 * Supplies one fragment per page from the list built by attachTiles, in that order.
	 */
	class TileFragmentAdapter extends FragmentPagerAdapter {
		private ArrayList<PageHost> tiles;
		
		public TileFragmentAdapter(ArrayList<PageHost> tiles, Instance parent, FragmentManager fm) {
			super(fm);
			this.tiles = tiles;
		}

		@Override
		public int getCount() {
			return tiles.size();
		}
		
		@Override
		public Fragment getItem(int i) {
			// Each call wraps the page view in a new RelativeLayout; FragmentPagerAdapter calls
			// getItem only when its manager has no fragment for that position yet.
			PageHost pg = tiles.get(i);
	        View v = pg.getPageView();
	        RelativeLayout container = new RelativeLayout(GuiGlobals.getMainFrame().getContext());
	        container.addView(v);
			return new LedFragment(pg,container);
		}

	}
	
	/**
	 * Installed into the pager by reflection; every scroll runs for the fixed duration, whether or
	 * not a duration is passed.
	 */
	class TransitionScroller extends Scroller
	{
	    /**
	     * In milliseconds; this value replaces the duration the pager asks for.
	     */
	    private int duration = 500;

	    public TransitionScroller(Context context, Interpolator interpolator) {
	        super(context, interpolator);
	    }

	    @Override
	    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
	        // Ignore received duration, use fixed one instead
	        super.startScroll(startX, startY, dx, dy, this.duration);
	    }
	    @Override
	    public void startScroll(int startX, int startY, int dx, int dy) {
	        // Ignore received duration, use fixed one instead
	        super.startScroll(startX, startY, dx, dy, this.duration);
	    }
	}

  }
}
