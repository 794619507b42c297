/*
 * Builds tile elements that show one page, or several pages cycling in a ViewFlipper, with an
 * optional foreground page drawn on top. TileView wraps its built-in XML defaults around each
 * element's data and creates a TileViewInstance, whose setting getters cache the parameter object
 * and resolve it on every call. attachTo copies those settings into fields, lays out pages and
 * foreground, and installs touch, click and fling listeners. applyStyle must fill the style fields
 * before onBeforeUpdate builds the layered background. Swipes, autoAdvance ticks and
 * showPageWithStyle all lead into transitionTo, which refuses to run while the transitioning flag
 * is still true.
 */
package led.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import led.android.GuiGlobals;
import led.app2.AppLogger;
import led.core.Context2;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedList;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.ListUtil;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

/**
 * Factory for tile instances; it owns one parsed Defaults element and hands it to every instance
 * it creates through addDefaults.
 */
public class TileView extends BaseGUI {
    //region Class variables
    private LedData defaults = null;
    //endregion

    //region Constructor
    public TileView() {
        try {
            // The literal supplies fallbacks such as AutoRepeat=Y, AllowSwipe=Y,
            // ContentCycleDelay=4, ContentCycleStyle=Serial and TileCornerRadius=4, plus empty
            // strings for the colors and TransitionStyle, which later code tests with isEmpty.
            defaults = LedData.LedDataParser.parseXml("<Defaults AccessibilityTitle=\"\" TileBorderColor=\"\" DoubleClick=\"N\" GradientFromColor=\"\" CornerBottomRightRounded=\"N\" CornerBottomLeftRounded=\"N\" TileBorderWidth=\"0\" InvisibleClick=\"N\" AutoRepeat=\"Y\" ContentCycleDelay=\"4\" CornerTopLeftRounded=\"N\" StayPressedOnClick=\"N\" CornerTopRightRounded=\"N\" ShowPageDots=\"N\" TransitionStyle=\"\" TileCornerRadius=\"4\" AllowSwipe=\"Y\" ContentCycleStyle=\"Serial\" PageDotsOffset=\"5\" GradientToColor=\"\"><Size Height=\"-1\" Width=\"-1\"/></Defaults>");
        } catch (LedXmlException e) {
            // Parse errors go to the reporter instead of propagating, so building the factory does
            // not fail on this XML.
            LedReporter.getReporter().reportException(e);
        }
    }
    //endregion

    //region Methods
    @Override
    public void addDefaults(List<LedData> list) {
        // This class's defaults go into the list ahead of anything the superclass adds.
        list.add(defaults);
        super.addDefaults(list);
    }

    /**
     * Collects the default chain and wraps the element's data in it when the chain is non-empty,
     * then builds and initializes the instance before returning it; with this class's addDefaults
     * the chain holds at least one entry, so the wrap takes place.
     */
    @Override
    public Instance instantiate(LedData led, Instance parent) {
        LedData led2 = led;
        List<LedData> DefaultKids = new ArrayList<LedData>();
        addDefaults(DefaultKids);
        if (DefaultKids.size() != 0) led2 = led.wrapList(DefaultKids);

        Instance newInstance = new TileViewInstance(this, led2, parent);
        ((ScopedElement) newInstance).initialize();
        return newInstance;
    }
    //endregion

    //region TileViewInstance
    public static class TileViewInstance extends BaseGUI.BaseGUIInstance {
        /**
         * Pages taken from the "View" child instances, built on first use by getViews and dropped
         * in release.
         */
        private LedList.ObjectList<PageHost> views;
        /**
         * Each field ending in Setting caches the raw parameter object for one attribute; getParam
         * is called once and the cached object is resolved again on every read, so the value can
         * change between reads without repeating the lookup. release nulls all of them.
         */
        private Object autoRepeatSetting;
        private Object contentCycleStyleSetting;
        private Object showPageDotsSetting;
        private Object spareSetting;
        private Object contentCycleDelaySetting;
        /**
         * True once attachTo has finished its setup; applyStyle only clears pages when it is set.
         */
        boolean attached;
        /**
         * Set only for the duration of onBeforeUpdate.
         */
        boolean rendering;
        /**
         * Recorded by swipeToNext or swipeToPrevious when a swipe arrives mid-transition; each of
         * those methods sets one flag and clears the other.
         */
        boolean pendingNext = false;
        boolean pendingPrevious = false;
        boolean allowSwipe = false;
        boolean doubleClick = false;
        /**
         * Style used for serial and random advancing; starts as Fade, attachTo may replace it, and
         * release does not reset it.
         */
        TransitionStyle defaultTransition = TransitionStyle.Fade;
        /**
         * Animation lengths in milliseconds: the slower one for automatic or programmatic page
         * changes, the faster one while swipeInProgress is set.
         */
        int normalDuration = 1000;
        int fastDuration = 400;
        private PageHost foregroundView;
        /**
         * Style of the most recently started transition; showNextPage and showPreviousPage compare
         * against it.
         */
        TransitionStyle lastTransition;
        /**
         * Handler and flag copies taken in attachTo and cleared in release; the listeners read
         * these rather than the lazily cached fields ending in 2.
         */
        LedDataSource clickHandler = null;
        LedDataSource willShowHandler = null;
        boolean invisibleClick = false;
        boolean stayPressedOnClick = false;
        private Object tileBorderColorSetting;
        private Object tileCornerRadiusSetting;
        private Object tileBorderWidthSetting;
        private Object transitionStyleSetting;
        private Object stayPressedOnClickSetting;
        private Object invisibleClickSetting;
        private Object gradientFromColorSetting;
        private Object gradientToColorSetting;
        private Object cornerTopLeftRoundedSetting;
        private Object cornerTopRightRoundedSetting;
        private Object cornerBottomLeftRoundedSetting;
        private Object cornerBottomRightRoundedSetting;
        private Object allowSwipeSetting;
        private LedDataSource swipeHandler2;
        private LedDataSource willShowHandler2;
        private LedDataSource clickHandler2;
        /**
         * Index of the page shown, or being animated in, within the flipper; attachTo sets it to 0
         * and previousPage to -1.
         */
        int currentPage;
        int previousPage;
        /**
         * True from the end of transitionTo until the in-animation's end callback or
         * clearTransitioning; while true, transitionTo returns immediately.
         */
        boolean transitioning;
        boolean showPageDots = false;
        boolean autoRepeat = true;
        LedDataSource swipeHandler = null;
        /**
         * Set only around the page change that a swipe triggers, so configureAnimation picks
         * fastDuration.
         */
        boolean swipeInProgress;
        int savedMode;
        /**
         * Position in the auto-cycle countdown; autoAdvance changes pages when it is 0 and then
         * steps it modulo the content cycle delay.
         */
        int cycleTick;
        private Object doubleClickSetting;
        private Object accessibilityTitleSetting;
        /**
         * Set by the long-press callback together with the press position.
         */
        boolean longPressed = false;
        float pressX = 0, pressY = 0;
        /**
         * When true and the background comes from the plain background color, buildBackground
         * draws a flat fill of the warm variant instead of the four-stop gradient.
         */
        boolean gradientInverted = false;
        /**
         * Set by bindTile; tileIndex becomes TileKey in the click handler's scope.
         */
        TileCollection.TileCollectionInstance tileSource;
        int tileIndex;
        /**
         * Exists only when there are two or more pages; otherwise pages sit directly in the frame
         * and flipper stays null.
         */
        ViewFlipper flipper;
        /**
         * Created by setupGestures only when swiping is allowed and there are two or more pages.
         */
        GestureDetector gestureDetector;
        /**
         * Style captured by setupGestures; used for swipe-driven next pages and, reversed, for
         * previous pages.
         */
        TransitionStyle swipeStyle;
        /**
         * Pixel radius computed in applyStyle; the four per-corner fields are filled by
         * buildBackground and are not reset between builds.
         */
        float cornerRadius;
        float cornerTopLeft = 0, cornerBottomLeft = 0, cornerBottomRight = 0, cornerTopRight = 0;
        /**
         * Style values stored by applyStyle and read by buildBackground, so applyStyle must have
         * run before onBeforeUpdate or these are still null.
         */
        String gradientFrom;
        String gradientTo;
        String backgroundColor2;
        float borderWidth3;
        String borderColor2;

        public TileViewInstance(InstanceFactory factory, LedData data, Instance parent) {
            super(factory, data, parent);
        }

        //region Properties

        public LedList.ObjectList<PageHost> getViews() {
            if (views == null) {
                ArrayList list = (ArrayList) ListUtil.toList(getChildInstances("View", false));
                views = new LedList.ObjectList<PageHost>(list);
            }
            return views;
        }

        /**
         * Fetches the AutoRepeat parameter on the first call only and resolves it with the given
         * resolver on every call; the other getter pairs below follow the same pattern.
         */
        public LedData getAutoRepeatData(ValueResolver resolver) {
            if (autoRepeatSetting == null)
                autoRepeatSetting = getParam("AutoRepeat");
            return resolveData(autoRepeatSetting, resolver);
        }

        /**
         * Resolves against the runtime's current context stack, so the answer depends on the frame
         * active at the call; attachTo copies it into autoRepeat.
         */
        public boolean isAutoRepeat() {
            ValueResolver resolver = getRuntime().getContextStack().getResolver();
            LedData data = getAutoRepeatData(resolver);
            return resolveBoolean(data, getRuntime().getContextStack().getResolver(),"AutoRepeat");
        }

        public LedData getContentCycleStyleData(ValueResolver resolver) {
            if (contentCycleStyleSetting == null)
                contentCycleStyleSetting = getParam("ContentCycleStyle");
            return resolveData(contentCycleStyleSetting, resolver);
        }

        /**
         * Compared case-insensitively with Serial in autoAdvance; any other value makes it pick
         * random pages.
         */
        public String getContentCycleStyle() {
            ValueResolver resolver = getRuntime().getContextStack().getResolver();
            LedData data = getContentCycleStyleData(resolver);
            String str = resolveStringValue(data, getRuntime().getContextStack().getResolver(),"ContentCycleStyle");
            return str;
        }

        public LedData getShowPageDotsData(ValueResolver resolver) {
            if (showPageDotsSetting == null)
                showPageDotsSetting = getParam("ShowPageDots");
            return resolveData(showPageDotsSetting, resolver);
        }

        public boolean isShowPageDots() {
            ValueResolver resolver = getRuntime().getContextStack().getResolver();
            LedData data = getShowPageDotsData(resolver);
            return resolveBoolean(data, getRuntime().getContextStack().getResolver(),"ShowPageDots");
        }

        public LedData getContentCycleDelayData(ValueResolver resolver) {
            if (contentCycleDelaySetting == null)
                contentCycleDelaySetting = getParam("ContentCycleDelay");
            return resolveData(contentCycleDelaySetting, resolver);
        }

        /**
         * Used both as the modulus for cycleTick and as the range of its random start; the default
         * is 4.
         */
        public int getContentCycleDelay() {
            ValueResolver resolver = getRuntime().getContextStack().getResolver();
            LedData data = getContentCycleDelayData(resolver);
            return resolveInteger(data, getRuntime().getContextStack().getResolver(),"ContentCycleDelay");
        }

        /**
         * Looked up by name once and cached until release.
         */
        public PageHost getForegroundView() {
            if (foregroundView == null)
                foregroundView = (PageHost) getInstance("ForegroundView");
            return foregroundView;
        }

        public LedData getTileBorderColorData(ValueResolver resolver) {
            if (tileBorderColorSetting == null)
                tileBorderColorSetting = getParam("TileBorderColor");
            return resolveData(tileBorderColorSetting, resolver);
        }

        public String getTileBorderColor() {
            ValueResolver resolver = getRuntime().getContextStack().getResolver();
            LedData data = getTileBorderColorData(resolver);
            String str = resolveStringValue(data, getRuntime().getContextStack().getResolver(),"TileBorderColor");
            return str;
        }

        public LedData getTileCornerRadiusData(ValueResolver resolver) {
            if (tileCornerRadiusSetting == null)
                tileCornerRadiusSetting = getParam("TileCornerRadius");
            return resolveData(tileCornerRadiusSetting, resolver);
        }

        /**
         * Returned in dp; applyStyle converts it to pixels.
         */
        public double getTileCornerRadius() {
            ValueResolver resolver = getRuntime().getContextStack().getResolver();
            LedData data = getTileCornerRadiusData(resolver);
            return resolveDouble(data, getRuntime().getContextStack().getResolver(),"TileCornerRadius");
        }

        public LedData getAccessibilityTitleData(ValueResolver resolver) {
            if (accessibilityTitleSetting == null)
                accessibilityTitleSetting = getParam("AccessibilityTitle");
            return resolveData(accessibilityTitleSetting, resolver);
        }

        /**
         * Set as the tile view's content description in attachListeners; the default is empty.
         */
        public String getAccessibilityTitle() {
            ValueResolver resolver = getRuntime().getContextStack().getResolver();
            LedData data = getAccessibilityTitleData(resolver);
            String str = resolveStringValue(data, getRuntime().getContextStack().getResolver(),"AccessibilityTitle");
            return str;
        }

        public LedData getTileBorderWidthData(ValueResolver resolver) {
            if (tileBorderWidthSetting == null)
                tileBorderWidthSetting = getParam("TileBorderWidth");
            return resolveData(tileBorderWidthSetting, resolver);
        }

        /**
         * Read in applyStyle and truncated to whole dp in buildBackground, so 1.5 draws as 1 dp.
         */
        public double getTileBorderWidth() {
            ValueResolver resolver = getRuntime().getContextStack().getResolver();
            LedData data = getTileBorderWidthData(resolver);
            return resolveDouble(data, getRuntime().getContextStack().getResolver(),"TileBorderWidth");
        }

        public LedData getTransitionStyleData(ValueResolver resolver) {
            if (transitionStyleSetting == null)
                transitionStyleSetting = getParam("TransitionStyle");
            return resolveData(transitionStyleSetting, resolver);
        }

        /**
         * Must be empty or the exact name of a TransitionStyle constant, because attachTo passes
         * any non-empty value to valueOf, which throws IllegalArgumentException otherwise.
         */
        public String getTransitionStyle() {
            ValueResolver resolver = getRuntime().getContextStack().getResolver();
            LedData data = getTransitionStyleData(resolver);
            String str = resolveStringValue(data, getRuntime().getContextStack().getResolver(),"TransitionStyle");
            return str;
        }

        public LedData getStayPressedOnClickData(ValueResolver resolver) {
            if (stayPressedOnClickSetting == null)
                stayPressedOnClickSetting = getParam("StayPressedOnClick");
            return resolveData(stayPressedOnClickSetting, resolver);
        }

        /**
         * Copied into stayPressedOnClick in attachTo.
         */
        public boolean isStayPressedOnClick() {
            ValueResolver resolver = getRuntime().getContextStack().getResolver();
            LedData data = getStayPressedOnClickData(resolver);
            return resolveBoolean(data, getRuntime().getContextStack().getResolver(),"StayPressedOnClick");
        }

        public LedData getInvisibleClickData(ValueResolver resolver) {
            if (invisibleClickSetting == null)
                invisibleClickSetting = getParam("InvisibleClick");
            return resolveData(invisibleClickSetting, resolver);
        }

        /**
         * Copied in attachTo; the long-press callback reads that copy.
         */
        public boolean isInvisibleClick() {
            ValueResolver resolver = getRuntime().getContextStack().getResolver();
            LedData data = getInvisibleClickData(resolver);
            return resolveBoolean(data, getRuntime().getContextStack().getResolver(),"InvisibleClick");
        }

        public LedData getDoubleClickData(ValueResolver resolver) {
            if (doubleClickSetting == null)
                doubleClickSetting = getParam("DoubleClick");
            return resolveData(doubleClickSetting, resolver);
        }

        /**
         * Copied in attachTo; when true, fireClick runs the handler without consulting
         * isRefreshDue.
         */
        public boolean isDoubleClick() {
            ValueResolver resolver = getRuntime().getContextStack().getResolver();
            LedData data = getDoubleClickData(resolver);
            return resolveBoolean(data, getRuntime().getContextStack().getResolver(),"DoubleClick");
        }

        public LedData getGradientFromColorData(ValueResolver resolver) {
            if (gradientFromColorSetting == null)
                gradientFromColorSetting = getParam("GradientFromColor");
            return resolveData(gradientFromColorSetting, resolver);
        }

        /**
         * Both gradient colors must be non-empty for buildBackground to use the two-color
         * gradient.
         */
        public String getGradientFromColor() {
            ValueResolver resolver = getRuntime().getContextStack().getResolver();
            LedData data = getGradientFromColorData(resolver);
            String str = resolveStringValue(data, getRuntime().getContextStack().getResolver(),"GradientFromColor");
            return str;
        }

        public LedData getGradientToColorData(ValueResolver resolver) {
            if (gradientToColorSetting == null)
                gradientToColorSetting = getParam("GradientToColor");
            return resolveData(gradientToColorSetting, resolver);
        }

        public String getGradientToColor() {
            ValueResolver resolver = getRuntime().getContextStack().getResolver();
            LedData data = getGradientToColorData(resolver);
            String str = resolveStringValue(data, getRuntime().getContextStack().getResolver(),"GradientToColor");
            return str;
        }

        public LedData getCornerTopLeftRoundedData(ValueResolver resolver) {
            if (cornerTopLeftRoundedSetting == null)
                cornerTopLeftRoundedSetting = getParam("CornerTopLeftRounded");
            return resolveData(cornerTopLeftRoundedSetting, resolver);
        }

        /**
         * The four corner flags are read directly by buildBackground each time it runs, not copied
         * in attachTo.
         */
        public boolean isCornerTopLeftRounded() {
            ValueResolver resolver = getRuntime().getContextStack().getResolver();
            LedData data = getCornerTopLeftRoundedData(resolver);
            return resolveBoolean(data, getRuntime().getContextStack().getResolver(),"CornerTopLeftRounded");
        }

        public LedData getCornerTopRightRoundedData(ValueResolver resolver) {
            if (cornerTopRightRoundedSetting == null)
                cornerTopRightRoundedSetting = getParam("CornerTopRightRounded");
            return resolveData(cornerTopRightRoundedSetting, resolver);
        }

        public boolean isCornerTopRightRounded() {
            ValueResolver resolver = getRuntime().getContextStack().getResolver();
            LedData data = getCornerTopRightRoundedData(resolver);
            return resolveBoolean(data, getRuntime().getContextStack().getResolver(),"CornerTopRightRounded");
        }

        public LedData getCornerBottomLeftRoundedData(ValueResolver resolver) {
            if (cornerBottomLeftRoundedSetting == null)
                cornerBottomLeftRoundedSetting = getParam("CornerBottomLeftRounded");
            return resolveData(cornerBottomLeftRoundedSetting, resolver);
        }

        public boolean isCornerBottomLeftRounded() {
            ValueResolver resolver = getRuntime().getContextStack().getResolver();
            LedData data = getCornerBottomLeftRoundedData(resolver);
            return resolveBoolean(data, getRuntime().getContextStack().getResolver(),"CornerBottomLeftRounded");
        }

        public LedData getCornerBottomRightRoundedData(ValueResolver resolver) {
            if (cornerBottomRightRoundedSetting == null)
                cornerBottomRightRoundedSetting = getParam("CornerBottomRightRounded");
            return resolveData(cornerBottomRightRoundedSetting, resolver);
        }

        public boolean isCornerBottomRightRounded() {
            ValueResolver resolver = getRuntime().getContextStack().getResolver();
            LedData data = getCornerBottomRightRoundedData(resolver);
            return resolveBoolean(data, getRuntime().getContextStack().getResolver(),"CornerBottomRightRounded");
        }

        public LedData getAllowSwipeData(ValueResolver resolver) {
            if (allowSwipeSetting == null)
                allowSwipeSetting = getParam("AllowSwipe");
            return resolveData(allowSwipeSetting, resolver);
        }

        /**
         * Copied in attachTo; it enables the gesture detector and, when TransitionStyle is empty,
         * makes LeftSlide the default style.
         */
        public boolean isAllowSwipe() {
            ValueResolver resolver = getRuntime().getContextStack().getResolver();
            LedData data = getAllowSwipeData(resolver);
            return resolveBoolean(data, getRuntime().getContextStack().getResolver(),"AllowSwipe");
        }


        /**
         * Handler instances are looked up by name on the first call and cached until release;
         * attachTo copies them into the fields the listeners use.
         */
        public LedDataSource getOnSwipe() {
            if (swipeHandler2 == null)
                swipeHandler2 = (LedDataSource) getInstance("OnSwipe");
            return swipeHandler2;
        }

        public LedDataSource getOnTileViewWillShow() {
            if (willShowHandler2 == null)
                willShowHandler2 = (LedDataSource) getInstance("OnTileViewWillShow");
            return willShowHandler2;
        }

        public LedDataSource getOnClick() {
            if (clickHandler2 == null)
                clickHandler2 = (LedDataSource) getInstance("OnClick");
            return clickHandler2;
        }

        /**
         * A "View" request yields every page as a multi-valued match; the other four names yield a
         * single, possibly null, instance; any other name yields an empty match.
         */
        @Override
        public Match getMatchFor(String subName) {
            SimpleMatch sme = null;
            if ("View".equals(subName)) {
                List<Object> result = new ArrayList<Object>();
                for (Instance v:getViews()) {
                    result.add(v);
                }
                sme = new SimpleMatch(result,true);
            } else if ("ForegroundView".equals(subName)) {
                sme = new SimpleMatch(getForegroundView(),false);
            } else if ("OnSwipe".equals(subName)) {
                sme = new SimpleMatch(getOnSwipe(),false);
            } else if ("OnTileViewWillShow".equals(subName)) {
                sme = new SimpleMatch(getOnTileViewWillShow(),false);
            } else if ("OnClick".equals(subName)) {
                sme = new SimpleMatch(getOnClick(),false);
            }
            else sme = SimpleMatch.empty();

            return sme;
        }

        /**
         * Lists pages first, then the foreground and the three handlers, skipping any that are
         * null.
         */
        @Override
        public List<Object> getChildren() {
            List<Object> result = new ArrayList<Object>();
            for (Instance i : getViews())
                result.add(i);
            if (getForegroundView() != null)
                result.add(getForegroundView());
            if (getOnSwipe() != null)
                result.add(getOnSwipe());
            if (getOnTileViewWillShow() != null)
                result.add(getOnTileViewWillShow());
            if (getOnClick() != null)
                result.add(getOnClick());
            return result;
        }

        @Override
        @SuppressLint("NewApi")
        public View createView() {
            // Uses a hardware layer on API level 11 and up, and clips children so content drawn
            // beyond the frame's bounds is cut off.
            ViewGroup fl = new FrameLayout(GuiGlobals.getMainFrame().getContext());
            if (Build.VERSION.SDK_INT >= 11) {
                fl.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            fl.setClipChildren(true);
            // uiTag must parse as a decimal integer or parseInt throws NumberFormatException; the
            // name from NavigationDialog.getIdString is looked up as an id in the app package, and
            // getIdentifier gives 0 when no such id exists.
            if (uiTag != null) {
                Context appCtx = GuiGlobals.getMainFrame().getContext();
                final String packageName = appCtx.getPackageName();
                fl.setId(appCtx.getResources().getIdentifier(NavigationDialog.getIdString(Integer.parseInt(uiTag)), "id", packageName));
                AppLogger.getInstance().info("DEBUG", "UITag: " + Integer.parseInt(uiTag));
                AppLogger.getInstance().info("DEBUG", "ID:  " + fl.getId());
            }
            return fl;
        }

        @Override
        public void release() {
            ((ViewGroup) view).removeAllViews();
            rendering = false;
            transitioning = false;
            tileSource = null;
            if (flipper != null)
                flipper.removeAllViews();
            flipper = null;
            pendingNext = false;
            pendingPrevious = false;
            swipeInProgress = false;
            lastTransition = null;
            attached = false;
            gestureDetector = null;
            clickHandler = null;
            willShowHandler = null;
            invisibleClick = false;
            stayPressedOnClick = false;
            doubleClick = false;
            showPageDots = false;
            swipeHandler = null;
            autoRepeat = true;

            for (int iIndex = 0; iIndex < getViews().size(); iIndex++) {
                PageHost pageHost = getViews().get(iIndex);
                pageHost.release();
            }

            // Nulling the caches makes the next page, foreground, setting and handler getters look
            // everything up again.
            views = null;
            autoRepeatSetting = null;
            contentCycleStyleSetting = null;
            showPageDotsSetting = null;
            spareSetting = null;
            contentCycleDelaySetting = null;
            if (foregroundView != null) {
                foregroundView.release();
            }
            foregroundView = null;
            tileBorderColorSetting = null;
            tileCornerRadiusSetting = null;
            tileBorderWidthSetting = null;
            transitionStyleSetting = null;
            stayPressedOnClickSetting = null;
            invisibleClickSetting = null;
            doubleClickSetting = null;
            gradientFromColorSetting = null;
            gradientToColorSetting = null;
            cornerTopLeftRoundedSetting = null;
            cornerTopRightRoundedSetting = null;
            cornerBottomLeftRoundedSetting = null;
            cornerBottomRightRoundedSetting = null;
            allowSwipeSetting = null;
            swipeHandler2 = null;
            willShowHandler2 = null;
            clickHandler2 = null;
            super.release();
        }

        /**
         * Adds a child map holding TileKey = tileIndex to src and returns what appendChild gives
         * back; fireClick uses it as the handler's scope data.
         */
        LedData withTileKey(LedData src) {
            Map<String, LedData> data = new HashMap<String, LedData>();
            data.put("TileKey", LedData.fromObject(tileIndex));
            LedData dataSrc = LedData.fromObject(data);
            return src.appendChild(dataSrc);
        }

        void fireClick(Object from) {
            // The handler runs only when DoubleClick is set or isRefreshDue() is true. Its scope
            // carries savedState (or an empty value) plus TileKey.
            if (doubleClick || isRefreshDue()) {
                if (clickHandler != null) {
                    LedData ledData = savedState != null ? savedState : LedData.empty();
                    ledData = withTileKey(ledData);
                    // The pushed frame carries savedState and TileKey to the handler; endStackCall
                    // in finally pops it even when the handler throws, and the click listener then
                    // logs the exception.
                    Context2 ctx = getRuntime().beginStackCall(ledData, true);
                    try {
                        clickHandler.getData2();
                    } finally {
                        getRuntime().endStackCall(ctx);
                    }
                }
            }
        }

        @Override
        public void attachTo(PageHost newHost, ViewGroup container) {
            // attached stays false while super.init runs, so an applyStyle call in that window
            // skips clearing pages; settings are copied after init and before layout because
            // layoutTiles, layoutForeground and attachListeners read them.
            attached = false;
            savedMode = GuiGlobals.unsetValue;
            super.init(newHost, container);
            currentPage = 0;
            previousPage = -1;
            attached = true;
            transitioning = false;
            clickHandler = getOnClick();
            willShowHandler = getOnTileViewWillShow();
            invisibleClick = isInvisibleClick();
            doubleClick = isDoubleClick();
            stayPressedOnClick = isStayPressedOnClick();
            showPageDots = isShowPageDots();
            allowSwipe = isAllowSwipe();
            swipeHandler = getOnSwipe();
            autoRepeat = isAutoRepeat();
            // An empty style keeps the current defaultTransition unless swiping is allowed, in
            // which case LeftSlide is chosen; since release does not reset defaultTransition, a
            // reattach can inherit the previous value.
            String tr = getTransitionStyle();
            if (!tr.isEmpty())
                defaultTransition = TransitionStyle.valueOf(tr);
            else if (allowSwipe) defaultTransition = TransitionStyle.LeftSlide;
            // Pages are added before the foreground so the foreground, as the later FrameLayout
            // child, is drawn on top of them.
            layoutTiles();
            layoutForeground();
            attachListeners();
        }

        /**
         * Attaches the foreground page to the tile's own frame, filling it minus the margins from
         * getLocation, read as left, top, right, bottom in setMargins order.
         */
        void layoutForeground() {
            PageHost page = getForegroundView();
            if (page != null) {
                page.attachTo(this, (ViewGroup) view);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                int[] indents = page.getLocation();
                layoutParams.setMargins(indents[0], indents[1], indents[2], indents[3]);
                page.getPageView().setLayoutParams(layoutParams);
            }
        }

        /**
         * With two or more pages a TileViewFlipper filling the frame holds them so transitionTo
         * can animate; with one or zero pages they go straight into the frame and flipper stays
         * null.
         */
        void layoutTiles() {
            if (getViews().size() > 1) {
                final Context appContext = GuiGlobals.getMainFrame().getContext();
                flipper = new TileViewFlipper(appContext);
                flipper.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                ((ViewGroup) view).addView(flipper);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.CENTER;
                layoutViews(flipper, lp);
            } else {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.CENTER;
                layoutViews(((ViewGroup) view), lp);
            }
        }

        /**
         * Must run after the settings are copied in attachTo, since setupGestures reads allowSwipe
         * and defaultTransition.
         */
        void attachListeners() {
            setupGestures(defaultTransition);
            view.setClickable(true);
            String title = getAccessibilityTitle();
            view.setContentDescription(title);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A press applies a color filter to the background and a release removes it;
                    // only ACTION_DOWN and ACTION_UP are handled here.
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            if (view.getBackground() != null)
                                view.getBackground().setColorFilter(0x44000000, PorterDuff.Mode.ADD);
                            break;
                        case MotionEvent.ACTION_UP:
                            if (view.getBackground() != null)
                                view.getBackground().setColorFilter(null);
                            break;
                    }
                    // Returning true only when the detector consumes the event, as on a fling,
                    // keeps the view's own click handling out; otherwise false lets the click
                    // listener fire.
                    if (gestureDetector != null)
                        if ((gestureDetector.onTouchEvent(event)))
                            return true;
                    return false;
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Plays the click sound before the handler runs; exceptions from fireClick are
                    // logged instead of escaping into the UI callback.
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    try {
                        fireClick(view);
                    } catch (Exception e) {
                        AppLogger.getInstance().logThrowable("TileViewInstance", e);
                    }
                }
            });
        }

        /**
         * Without swiping, or with fewer than two pages, no detector is made, so touches go
         * straight to click handling.
         */
        void setupGestures(final TransitionStyle style) {
            if (allowSwipe && getViews().size() > 1) {
                swipeStyle = style;
                gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.OnGestureListener() {
                            @Override
                            public boolean onDown(MotionEvent event) {
                                return false;
                            }

                            @Override
                            public void onShowPress(MotionEvent e) {
                            }

                            @Override
                            public boolean onSingleTapUp(MotionEvent event) {
                                return false;
                            }

                            @Override
                            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                                return false;
                            }

                            @Override
                            public void onLongPress(MotionEvent event) {
                                // Records that a long press happened and where.
                                longPressed = true;
                                pressX = event.getX();
                                pressY = event.getY();
                                if (!allowSwipe && clickHandler != null && !invisibleClick) {
                                    gradientInverted = true;
                                }
                            }

                            @Override
                            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                                // The threshold compares start and end positions in pixels, not
                                // velocity. For LeftSlide or RightSlide, a fling from x=500 to
                                // x=250 moves 250 px left and goes to the next page; from 250 to
                                // 500 goes to the previous one. Fade, Current and None have
                                // ordinal / 2 of 2 or 3, so neither branch matches.
                                float SWIPE_THRESHOLD = 200F;

                                // Left/RightSlide styles react to horizontal flings, Up/DownSlide to vertical ones
                                if (((e1.getX() - e2.getX()) > SWIPE_THRESHOLD && style.ordinal() / 2 == 1) || ((e1.getY() - e2.getY()) > SWIPE_THRESHOLD && style.ordinal() / 2 == 0))
                                    swipeToNext();
                                else if (((e2.getX() - e1.getX()) > SWIPE_THRESHOLD && style.ordinal() / 2 == 1) || ((e2.getY() - e1.getY()) > SWIPE_THRESHOLD && style.ordinal() / 2 == 0))
                                    swipeToPrevious();
                                // The fling is consumed even when no page changes, so the up event
                                // that ends it is not passed on to click handling.
                                return true;
                            }
                        }
                );
            }
        }


        /**
         * Attaches each page to the given group and gives it its own copy of the shared layout
         * params with its own margins, so one page's margins do not carry over to another.
         */
        void layoutViews(ViewGroup viewGroup, ViewGroup.MarginLayoutParams layoutParams) {
            for (int iIndex = 0; iIndex < getViews().size(); iIndex++) {
                PageHost page = getViews().get(iIndex);
                page.attachTo(this, viewGroup);
                int[] indents = page.getLocation();
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(layoutParams);
                lp.setMargins(indents[0], indents[1], indents[2], indents[3]);
                page.getPageView().setLayoutParams(lp);
            }
        }

        //endregion

        private void buildBackground() {
            //region Background
            ShapeDrawable.ShaderFactory gradient = null;
            // Precedence: two non-empty gradient colors win; otherwise a non-empty background
            // color gives a derived gradient; otherwise gradient stays null and the fill gets no
            // shader.
            if (!gradientFrom.isEmpty() && !gradientTo.isEmpty()) {
                final int startColor = GuiGlobals.parseColor(gradientFrom);
                final int endColor = GuiGlobals.parseColor(gradientTo);
                gradient = new ShapeDrawable.ShaderFactory() {
                    @Override
                    public Shader resize(int width, int height) {
                        // Runs vertically from top to bottom; resize supplies the drawable's
                        // actual height, so the gradient follows the tile's size.
                        return new LinearGradient(0, 0, 0, height, startColor, endColor, Shader.TileMode.MIRROR);
                    }
                };
            } else if (!backgroundColor2.isEmpty()) {
                final int clientColor = GuiGlobals.parseColor(backgroundColor2);
                // Two variants of the background color from adjustColor feed the edges of the
                // normal gradient and the inverted fill.
                final int coolColor = GuiGlobals.adjustColor(clientColor, 0.9f, 0.0f);
                final int warmColor = GuiGlobals.adjustColor(clientColor, 0.5f, 0.2f);
                if (this.gradientInverted) {
                    // Both stops are the same color, so the inverted look is a flat fill.
                    final int[] colors = new int[]{warmColor, warmColor}; // Vertical inverted gradient

                    gradient = new ShapeDrawable.ShaderFactory() {
                        @Override
                        public Shader resize(int width, int height) {
                            return new LinearGradient(0, 0, 0, height, colors, new float[]{0, 1}, Shader.TileMode.MIRROR);
                        }
                    };
                } else {
                    final int[] colors = new int[]{coolColor, clientColor, clientColor, coolColor}; // Vertical standard gradient
                    gradient = new ShapeDrawable.ShaderFactory() {
                        @Override
                        public Shader resize(int width, int height) {

                            // colorSlope is the share of the height taken by each edge band:
                            // max(5/h, min(10/h, 0.2)). At h=100 it is max(0.05, 0.1) = 0.1,
                            // giving stops 0, 0.1, 0.9, 1; at h=20 it is max(0.25, 0.2) = 0.25; at
                            // h=10 it is 0.5, so the two bands meet in the middle.
                            float colorSlope = Math.max(5F/height, Math.min(10F/height, 0.2f));
                            return new LinearGradient(0, 0, 0, height, colors, new float[]{0, colorSlope, 1 - colorSlope, 1}, Shader.TileMode.MIRROR);
                        }
                    };
                }
            }
            // The fill layer is added first, so the layer list is never empty and the optional
            // border is drawn above it.
            List<PaintDrawable> drawables = new ArrayList<PaintDrawable>();
            PaintDrawable fillRectDrawable = new PaintDrawable();
            drawables.add(fillRectDrawable);

            // A positive radius rounds only the flagged corners or, when no flag is set, all four;
            // zero or a negative radius draws square corners.
            if (cornerRadius > 0) {
                boolean isCornerRadii = false;
                if (isCornerBottomLeftRounded()) {
                    cornerBottomLeft = isCornerRadii ? cornerRadius : cornerRadius;
                    isCornerRadii = true;
                }
                if (isCornerBottomRightRounded()) {
                    cornerBottomRight = isCornerRadii ? cornerRadius : cornerRadius;
                    isCornerRadii = true;
                }
                if (isCornerTopLeftRounded()) {
                    cornerTopLeft = isCornerRadii ? cornerRadius : cornerRadius;
                    isCornerRadii = true;
                }
                if (isCornerTopRightRounded()) {
                    cornerTopRight = isCornerRadii ? cornerRadius : cornerRadius;
                    isCornerRadii = true;
                }
                // setCornerRadii takes x/y pairs for top-left, top-right, bottom-right and
                // bottom-left; unflagged corners keep whatever their fields held, 0 on the first
                // build.
                if (isCornerRadii)
                    fillRectDrawable.setCornerRadii(new float[]{this.cornerTopLeft, this.cornerTopLeft, this.cornerTopRight, this.cornerTopRight, this.cornerBottomRight, this.cornerBottomRight, this.cornerBottomLeft, this.cornerBottomLeft});
                else
                    fillRectDrawable.setCornerRadius(cornerRadius);
            } else fillRectDrawable.setShape(new RectShape());
            fillRectDrawable.setShaderFactory(gradient);

            // The border layer is added only for a non-empty color string that parses to a nonzero
            // value; it uses the uniform cornerRadius, not the per-corner radii, and a stroke
            // width converted from whole dp.
            if (!borderColor2.isEmpty()) {
                int borderColor = GuiGlobals.parseColor(borderColor2);
                if (borderColor != 0) {
                    PaintDrawable frameDrawable = new PaintDrawable();
                    drawables.add(frameDrawable);
                    if (cornerRadius > 0) {
                        frameDrawable.setCornerRadius(cornerRadius);
                    }
                    frameDrawable.getPaint().setColor(borderColor);
                    frameDrawable.getPaint().setStyle(Paint.Style.STROKE);
                    float borderWdt = GuiGlobals.dpToPx((int) this.borderWidth3);
                    frameDrawable.getPaint().setStrokeWidth(borderWdt);
                }
            }
            if (drawables.size() > 0) {
                LayerDrawable layerDrawable = new LayerDrawable(drawables.toArray(new PaintDrawable[drawables.size()]));
                // Replaces the view's background, which also drops any color filter set by the
                // press handling.
                NavigationDialog.setBackgroundCompat(view, layerDrawable);
            }
            //endregion
        }

        //region applyStyle
        @Override
        public void applyStyle () {
            // Does nothing until initialized. The radius is scaled by 100 before the int cast and
            // divided back after dpToPx, so fractional dp survive: 2.5 dp enters dpToPx as 250 and
            // the result is divided by 100. A zero result falls back to getRoundCornerRadius.
            if (initialized) {
                cornerRadius = GuiGlobals.dpToPx((int) (100. * getTileCornerRadius())) / 100.0f;
                if (cornerRadius == 0.0f) {
                 cornerRadius = ((float) getRoundCornerRadius());
                }
                // These values are only stored here; the background is rebuilt from them in
                // onBeforeUpdate.
                gradientFrom = getGradientFromColor();
                gradientTo = getGradientToColor();
                backgroundColor2 = getBackgroundColor();
                borderWidth3 = (float) getTileBorderWidth();
                borderColor2 = getTileBorderColor();
                // When attached, every page and the foreground are cleared so they rebuild with
                // the new style.
                if (attached) {
                    for (PageHost v : getViews()) {
                        v.clearPage();
                    }
                    PageHost host = getForegroundView();
                    if (host != null)
                        host.clearPage();
                }
                // Removes any press filter left on the current background.
                if (view.getBackground() != null) view.getBackground().setColorFilter(null);
            }
        }
        //endregion

        //region onBeforeUpdate
        @Override
        void onBeforeUpdate () {
            // Order: rendering flag up, background rebuilt from the fields applyStyle set, pages
            // and foreground refreshed, then the cycle countdown reset.
            rendering = true;
            buildBackground();
            for (PageHost v : getViews()) {
                v.refresh();
            }
            PageHost host = getForegroundView();
            if (host != null) {
                host.refresh();
            }
            // Starts cycleTick at a random value from 0 to delay - 1, e.g. 0 to 3 for the default
            // delay of 4, so tiles with the same delay start at different points in the cycle.
            cycleTick = (int) (Math.random() * getContentCycleDelay());
            rendering = false;
        }
        //endregion

        //region setHidden etc.
        @Override
        public void setHidden ( boolean hidden){
            // Pages and the foreground follow the tile's hidden state.
            super.setHidden(hidden);
            for (PageHost v : getViews()) {
                v.setHidden(hidden);
            }
            PageHost host = getForegroundView();
            if (host != null) {
                host.setHidden(hidden);
            }
        }

        /**
         * Maps each slide to its opposite direction; None stays None, and Fade and Current both
         * become Fade.
         */
        TransitionStyle reverseStyle(TransitionStyle style) {
            TransitionStyle reversed;
            switch (style) {
                case UpSlide: reversed = TransitionStyle.DownSlide; break;
                case DownSlide: reversed = TransitionStyle.UpSlide; break;
                case LeftSlide: reversed = TransitionStyle.RightSlide; break;
                case RightSlide: reversed = TransitionStyle.LeftSlide; break;
                case None: reversed = TransitionStyle.None; break;
                default: reversed = TransitionStyle.Fade;
            }
            return reversed;
        }

        /**
         * Every page change passes through here; it returns at once while a previous transition is
         * still marked as running.
         */
        void transitionTo(int pageIndex, TransitionStyle style) {
            if (transitioning)
                return;
            // The will-show handler receives the target as ViewIndex and runs before the
            // animations are set up or the flipper moves.
            if (willShowHandler != null) {
                Map<String, LedData> data = new HashMap();
                data.put("ViewIndex", LedData.fromObject(pageIndex));
                Context2 ctx = getRuntime().beginStackCall(LedData.fromObject(data), getRuntime().getContextStack() == null);
                try {
                    willShowHandler.getData2();
                } finally {
                    getRuntime().endStackCall(ctx);
                }
            }
            boolean FORWARD = true;
            boolean BACKWARD = false;
            // Ordinals below Fade are the four slides; None, the last ordinal, gets 0-to-0 alpha
            // animations, so both pages stay transparent for the duration; Fade and Current
            // cross-fade.
            if (style.ordinal() < TransitionStyle.Fade.ordinal()) {
                //region Transition
                // Slide offsets derived from the style: ordinal / 2 picks the axis, ordinal % 2 the direction
                int code = style.ordinal();
                // Worked values: LeftSlide (2) gives tick1 1, orth 1, slideX = width and slideY 0,
                // so the new page enters from the right and the old leaves to the left; UpSlide
                // (0) gives slideX 0 and slideY = -height, so the new page enters from below
                // (fromY = height) and the old leaves upward.
                int tick1 = 1 - (code % 2) * 2;
                int orth = (code / 2);
                float slideX = tick1 * orth * view.getWidth();
                int tick2 = 1 - (1 - code % 2) * 2;
                float slideY = tick2 * (1 - code / 2) * view.getHeight();
                // Only the in-animation is built with FORWARD, so only it registers the end
                // callback that clears transitioning.
                flipper.setInAnimation(createSlideAnimation(slideX, 0.0f, -slideY, 0.0f, FORWARD));
                flipper.setOutAnimation(createSlideAnimation(0.0f, -slideX, 0.0f, slideY, BACKWARD));
            } else if (style.ordinal() >= TransitionStyle.None.ordinal()) {
                flipper.setInAnimation(createFadeAnimation(0.0f, 0.0f, FORWARD));
                flipper.setOutAnimation(createFadeAnimation(0.0f, 0.0f, BACKWARD));
            } else {
                flipper.setInAnimation(createFadeAnimation(0.0f, 1.0f, FORWARD));
                flipper.setOutAnimation(createFadeAnimation(1.0f, 0.0f, BACKWARD));
            }
            // Only a target exactly one ahead of currentPage (with wrap-around) flips forward.
            // Every other target, including a random jump from autoAdvance, is shown directly. With 3
            // pages and currentPage 2, index 0 counts as next.
            if (pageIndex == (currentPage + 1) % getViews().size()) {
                flipper.showNext();
            } else {
                flipper.setDisplayedChild(pageIndex);
            }
            //endregion
            lastTransition = style;
            // transitioning is set after the flipper has been told to change and stays true until
            // the in-animation ends.
            previousPage = currentPage;
            currentPage = pageIndex;
            transitioning = true;
        }
        //endregion

        public void stopAnimation() {
            // Clears an animation set on the flipper view itself; it does not touch transitioning.
            if (this.flipper != null)
                flipper.clearAnimation();
        }

        /**
         * Resets the lock without waiting for the in-animation's end callback.
         */
        public void clearTransitioning() {
            this.transitioning = false;
        }

        //region Animations
        Animation createFadeAnimation(final float fromAlpha, final float toAlpha, boolean FORWARD) {
            Animation anim = new AlphaAnimation(fromAlpha, toAlpha);
            configureAnimation(anim,FORWARD);
            return anim;
        }

        Animation createSlideAnimation(final float fromXDelta, final float toXDelta, final float fromYDelta, final float toYDelta, boolean FORWARD) {
            Animation anim = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
            configureAnimation(anim,FORWARD);
            return anim;
        }

        /**
         * Applies a decelerating interpolator and a 400 ms or 1000 ms duration, chosen by
         * swipeInProgress at the moment the animation is built; the end listener is attached only
         * when FORWARD is true.
         */
        void configureAnimation(Animation anim,boolean FORWARD) {
            if (FORWARD) {
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        onTransitionEnd();
                    }
                });
            }
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(swipeInProgress ? fastDuration : normalDuration);
        }
        //endregion

        void showPageWithStyle(int pageIndex, String transitionStyle) {
            // Resets the auto-cycle countdown even when the page is already shown; the string must
            // name a TransitionStyle constant or valueOf throws.
            cycleTick = 1;
            TransitionStyle style = TransitionStyle.valueOf(transitionStyle);
            if (currentPage != pageIndex)
                transitionTo(pageIndex,
                        style);
        }

        /**
         * Uses swipeStyle during a swipe and defaultTransition otherwise. The index advances
         * unless a transition of the same style is running, in which case transitionTo returns
         * anyway. With 3 pages and currentPage 2 the target is (2 + 1) % 3 = 0, which transitionTo
         * treats as next and shows with showNext.
         */
        void showNextPage() {
            int currentPageIndex = currentPage;
            cycleTick = 1;
            int pageCount = getViews().size();
            if (pageCount >= 2) {
                TransitionStyle style = swipeInProgress ? swipeStyle : defaultTransition;
                currentPageIndex = (!this.transitioning || style != this.lastTransition) ? ((currentPageIndex + 1) % pageCount) : currentPageIndex;
                transitionTo(currentPageIndex,
                        style);
            }
        }

        /**
         * Uses the reverse of swipeStyle whatever started the call. With 3 pages and currentPage 0
         * the target is (0 + 3 - 1) % 3 = 2; adding pageCount first keeps the operand
         * non-negative.
         */
        void showPreviousPage() {
            int currentPageIndex = currentPage;
            cycleTick = 1;
            int pageCount = getViews().size();
            if (pageCount >= 2) {
                TransitionStyle style = reverseStyle(swipeStyle);
                currentPageIndex = (!this.transitioning || style != this.lastTransition) ? ((currentPageIndex + pageCount - 1) % pageCount) : currentPageIndex;
                transitionTo(currentPageIndex,
                        style);
            }
        }

        /**
         * Called from the in-animation's end listener.
         */
        void onTransitionEnd() {
            transitioning = false;
        }

        /**
         * During a transition the request is only recorded in pendingNext, clearing
         * pendingPrevious, and neither the handler nor a page change runs. Otherwise the swipe
         * handler sees SwipeTarget = Next in its own stack frame, then showNextPage runs in a
         * fresh empty frame with swipeInProgress set, so the animation uses fastDuration and
         * swipeStyle.
         */
        void swipeToNext() {
            if (transitioning) {
                pendingNext = true;
                pendingPrevious = false;
            } else {
                if (swipeHandler != null) {
                    HashMap<String, LedData> data = new HashMap<String, LedData>();
                    data.put("SwipeTarget", LedData.fromObject("Next"));
                    LedData led = LedData.fromObject(data);
                    Context2 ctx = getRuntime().beginStackCall(led, true);
                    try {
                        swipeHandler.getData2();
                    } finally {
                        getRuntime().endStackCall(ctx);

                    }
                }
          swipeInProgress = true;
          Context2 ctx = getRuntime().beginStackCall(LedData.empty(), true);
            try {
                showNextPage();
            }       finally {
            getRuntime().endStackCall(ctx);
        }
            swipeInProgress = false;
            }
        }

        /**
         * Mirrors swipeToNext with SwipeTarget = Previous, pendingPrevious and showPreviousPage.
         */
        void swipeToPrevious() {
            if (transitioning) {
                pendingNext = false;
                pendingPrevious = true;
            } else {
                if (swipeHandler != null) {
                    HashMap<String, LedData> data = new HashMap<String, LedData>();
                    data.put("SwipeTarget", LedData.fromObject("Previous"));
                    LedData led = LedData.fromObject(data);
                    Context2 ctx = getRuntime().beginStackCall(led, true);
                    try {
                        swipeHandler.getData2();
                    } finally {
                        getRuntime().endStackCall(ctx);
                    }
                }
          swipeInProgress = true;
          Context2 ctx = getRuntime().beginStackCall(LedData.empty(), true);
            try {
                showPreviousPage();
            }    finally {
            getRuntime().endStackCall(ctx);
        }
        swipeInProgress = false;
            }
        }

        /**
         * Runs only with two or more pages, and without AutoRepeat stops once the last page is
         * shown (index 2 of 3). With the default delay 4, a random pick leaves the tick stepping
         * 0, 1, 2, 3, 0, changing page every fourth call; the serial path's showNextPage sets
         * cycleTick to 1 before the step, so the tick goes 0, 2, 3, 0 and pages change every third
         * call.
         */
        void autoAdvance() {
            LedList.ObjectList<PageHost> pages = getViews();
            if (pages.size() >= 2 && (autoRepeat ? true : (currentPage != getViews().size() - 1))) {
                if (cycleTick == 0) {
                    if (getContentCycleStyle().equalsIgnoreCase("Serial"))
                        showNextPage();
                    else {
                        int index;
                        do {
                            // Draws until the index differs from currentPage; the size guard
                            // ensures such an index exists.
                            index = (int) (Math.random() * pages.size());
                        } while (index == currentPage);
                        transitionTo(index, defaultTransition);
                    }
                }
                cycleTick = (cycleTick + 1) % getContentCycleDelay();
            }
        }

        /**
         * Remembers the owning collection and this tile's position; release clears tileSource but
         * keeps tileIndex.
         */
        void bindTile(TileCollection.TileCollectionInstance coll, int index) {
            tileSource = coll;
            tileIndex = index;
        }
        /**
         * Takes effect at the next buildBackground and only on the background-color path.
         */
        public void setGradientInverted(boolean inverted) { this.gradientInverted = inverted; }

        /**
         * Transition code depends on this order: UpSlide through RightSlide must keep ordinals 0
         * to 3 in their pairs, Fade must directly follow them, and None must stay last; inserting
         * or moving a constant changes slide directions, fling axes and the choice between fade
         * variants.
         */
        public enum TransitionStyle {
            UpSlide,
            DownSlide,
            LeftSlide,
            RightSlide,
            Fade,
            Current,
            None
        }
   }
    //endregion
}
