/*
 * Base for GUI elements that own an Android view. The factory wraps the element data with built-in
 * defaults: zero corner radius and border width, transparent colors, Hidden="FromParent" and a
 * Size of -2 by -2. attachTo calls init once, which creates the view, styles it through clearPage
 * and adds it to the parent group. refresh re-reads Hidden to update visibility. attachTo, refresh
 * and clearPage each push this element's frame and parameters on the runtime context stack and pop
 * them in a finally block. Each does nothing if the stack already holds an error.
 */
package led.gui;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import led.android.GuiGlobals;
import led.app2.AppLogger;
import led.app2.LogSink;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.TypeRegistry;
import led.core.ValueResolver;
import led.gui.ViewSize.ViewSizeInstance;
import led.util.FileUtil;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

public class BaseGUI extends InstanceFactory {

	/**
	 * Parsed once per factory; addDefaults puts it into the list ahead of whatever the superclass
	 * adds.
	 */
	private LedData defaults;

	public BaseGUI() {
		try {
			defaults = LedData.LedDataParser.parseXml("<Defaults RoundCornerRadius=\"0\" BorderColor=\"0x00000000\" Hidden=\"FromParent\" BackgroundColor=\"0x00000000\" BorderWidth=\"0\"><Size Height=\"-2\" Width=\"-2\"/></Defaults>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}
	
	@Override
	public void addDefaults(List<LedData> list) {
		list.add(defaults);
		super.addDefaults(list);
	}

	@Override
	public Instance instantiate(LedData data, Instance parent) {
		List<LedData> extraDefaults = new ArrayList<LedData>();
		addDefaults(extraDefaults);
		LedData myData;
		// The data is wrapped only when at least one defaults entry was collected; otherwise it is
		// used as given.
		if (extraDefaults.size() != 0){
			myData = data.wrapList(extraDefaults);
		}
		else {
			myData = data;
		}
		ScopedElement instance = new BaseGUIInstance(this, myData, parent);
		instance.initialize();
		return instance;
	}

	public static class BaseGUIInstance extends ScopedElement implements  PageHost  {

		public BaseGUIInstance(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}

		private ViewSizeInstance viewSize;

		/**
		 * Looks up the first Size child. When there is none it returns null without caching, so
		 * every later call looks again. The optional t attribute picks the type: without it
		 * led.gui.ViewSize is used, otherwise "led." is prefixed, so t="gui.Foo" becomes
		 * led.gui.Foo. The created instance must be a ViewSizeInstance, or the cast throws.
		 */
		public ViewSizeInstance getViewSize() {
			if (viewSize == null) {
				LedData data = getData().getFirstNode("Size");
				if (data.isEmpty()) {
					return null;
				}
				String t = data.getString("t");
				if (t == null) {
					t = "led.gui.ViewSize";
				}
				else {
					t = "led."+t;
				}

				viewSize = (ViewSizeInstance)TypeRegistry.getInstance().createInstance(t, data, this);
			}
			return viewSize;
		}

		/**
		 * Like the other style parameters below, it is fetched lazily once and resolved on each
		 * read; release sets these fields back to null so they are fetched again.
		 */
		private Object hidden;
		public LedData getHiddenData(ValueResolver resolver_0) {
			if (hidden == null) {
				hidden = getParam("Hidden");
			}
			return resolveData(hidden, resolver_0);
		}

		public String getHidden() {
			return resolveStringValue(getHiddenData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Hidden");
		}

		private Object backgroundColor;

		public LedData getBackgroundColorData(ValueResolver resolver_0) {
			if (backgroundColor == null) {
				backgroundColor = getParam("BackgroundColor");
			}
			return resolveData(backgroundColor, resolver_0);
		}

		public String getBackgroundColor() {
			return resolveStringValue(getBackgroundColorData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "BackgroundColor");
		}

		private Object roundCornerRadius;

		public LedData getRoundCornerRadiusData(ValueResolver resolver_0) {
			if (roundCornerRadius == null) {
				roundCornerRadius = getParam("RoundCornerRadius");
			}
			return resolveData(roundCornerRadius, resolver_0);
		}

		public double getRoundCornerRadius() {
			return resolveDouble(getRoundCornerRadiusData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "RoundCornerRadius");
		}

		private Object borderColor;
		public LedData getBorderColorData(ValueResolver resolver_0) {
			if (borderColor == null) {
				borderColor = getParam("BorderColor");
			}
			return resolveData(borderColor, resolver_0);
		}

		public String getBorderColor() {
			return resolveStringValue(getBorderColorData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "BorderColor");
		}

		private Object borderWidth;
		public LedData getBorderWidthData(ValueResolver resolver_0) {
			if (borderWidth == null) {
				borderWidth = getParam("BorderWidth");
			}
			return resolveData(borderWidth, resolver_0);
		}

		public double getBorderWidth() {
			return resolveDouble(getBorderWidthData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "BorderWidth");
		}

		@Override
		public void attachTo(PageHost parent, ViewGroup root) {
			if (getRuntime().getContextStack().hasError()) {
				return;
			}
			boolean mustPop = executeParams();
			pushStackVars(getData());
			try {
				init(parent, root);
			}
			catch(Exception e) {
				getRuntime().getContextStack().reportError("BaseGUI.updateContent failed: " + FileUtil.stackTraceToString(e));
				LedReporter.getReporter().reportException(e);
			}
			finally {
				if (getRuntime().getContextStack().popFrame() != this) {
					getRuntime().getContextStack().reportError("BaseGUI.updateContent popped a different instance");
				}
				if (mustPop) {
					getRuntime().getContextStack().popParam();
				}
			}
		}

		@Override
		public void refresh() {
			if (getRuntime().getContextStack().hasError()) {
				return;
			}
			boolean mustPop = executeParams();
			pushStackVars(getData());
			try {
				refreshVisibility();
			}
			catch(Exception e) {
				getRuntime().getContextStack().reportError("BaseGUI.updateContent failed: " + FileUtil.stackTraceToString(e));
				LedReporter.getReporter().reportException(e);
			}
			finally {
				if (getRuntime().getContextStack().popFrame() != this) {
					getRuntime().getContextStack().reportError("BaseGUI.updateContent popped a different instance");
				}
				if (mustPop) {
					getRuntime().getContextStack().popParam();
				}
			}
		}

		@Override
		public Match getMatchFor(String key) {
			Match result;
			if ("Size".equals(key)) {
				result = new SimpleMatch(this.getViewSize(), false);
			}
			else {
				result = SimpleMatch.empty();
			}
			return result;
		}

		@Override
		public List<Object> getChildren() {
			ArrayList<Object> list = new ArrayList<Object>();
			if (this.getViewSize() != null) {
				list.add(this.getViewSize());
			}
			return list;
		}

		/**
		 * Set by the first init call; initialize and release reset it to false. isVisible returns
		 * it unchanged.
		 */
		protected boolean initialized;
		protected View view;
		protected PageHost parent2;
		protected ViewGroup parentGroup;
		/**
		 * Subclasses override this to supply their view. Returning null makes init reuse the
		 * parent group as this element's view and skip styling.
		 */
		protected View createView() {
			return null;
		}

		@Override
		public void release() {

			viewSize = null;
			hidden = null;
			backgroundColor = null;
			roundCornerRadius = null;
			borderColor = null;
			borderWidth = null;
			view = null;
			parent2 = null;
			initialized = false;
			parentGroup = null;
			savedState = null;
		}

        @Override
        public View getPageView()
        {
            return view;
        }

		@Override
		public void initialize() {
			super.initialize();
			initialized = false;
		}

		/**
		 * On the first call it records the parent and group and creates the view. A non-null view
		 * is styled through clearPage, then added to the group if one was given; with a null group
		 * it is styled but not attached. A second call changes nothing and only logs an error when
		 * logging is enabled.
		 */
		public void init(PageHost parent, ViewGroup parentGroup) {
			if (initialized == false) {
				initialized = true;
				this.parentGroup = parentGroup;
				this.parent2 = parent;
				view = createView();
				if (view == null) {
					// container without a view of its own
					view = parentGroup;
				}
				else {
					this.clearPage();
					if (this.parentGroup != null) {
						this.parentGroup.addView(view);
					}
				}
			} else {
				LogSink sink = AppLogger.getInstance();
				if (sink.isEnabled()) {
					sink.error("BaseGUI.doInit", "Error: Trying to initialize the same IGUI twice. Might not be a big deal... Ignoring.");
				}
			}
		}

		@Override
		public void clearPage() {
			if (getRuntime().getContextStack().hasError()) {
				return;
			}
			boolean mustPop = executeParams();
			pushStackVars(getData());
			try {
				applyStyle();
			}
			catch(Exception e) {
				getRuntime().getContextStack().reportError("BaseGUI.setViewStyle failed");
				LedReporter.getReporter().reportException(e);
			}
			finally {
				if (getRuntime().getContextStack().popFrame() != this) {
					getRuntime().getContextStack().reportError("BaseGUI.setViewStyle did not pop self");
				}
				if (mustPop) {
					getRuntime().getContextStack().popParam();
				}
			}
		}

		// Parses the background color into an int; null when none is set
		protected Integer getBackgroundColorValue() {
			Integer color = null;

			LedData backgroundColor = this.getBackgroundColorData(getRuntime().getContextStack().getResolver());
			if (backgroundColor != null && !backgroundColor.isEmpty()) {
				String colorStr = resolveStringValue(backgroundColor, getRuntime().getContextStack().getResolver(), "BgColorInBaseGUI");
				// Starts as transparent once a color string is present, so an unparsable string
				// yields transparent rather than null.
				color = 0x00000000;
				try {
					// "0xFF00FF00" becomes "#FF00FF00", which Color.parseColor reads as alpha,
					// red, green and blue.
					color = Color.parseColor(colorStr.replaceFirst("0x", "#"));
				} catch (Exception e) {
				}					
			}

			return color;
		}

		public void applyStyle(){
			Integer bgColorInt = this.getBackgroundColorValue();
			this.applyBackground(bgColorInt);
		}

		/**
		 * Builds a LayerDrawable of up to two layers, drawn in list order: a filled rectangle when
		 * color is non-null, then a stroked border on top. The border is added when BorderWidth
		 * truncates to more than 0 and BorderColor is non-empty. The corner radius is truncated to
		 * int and applied only when positive. With neither layer, an empty LayerDrawable is still
		 * set. view must be non-null here.
		 */
		public void applyBackground(Integer color) {

			ArrayList<PaintDrawable> drawableList= new ArrayList<PaintDrawable>();

			int cornerRadius = (int)getRoundCornerRadius();

			//Fill drawable item with color
			if (color != null) {
				PaintDrawable bg = new PaintDrawable();
				bg.setShape(new RectShape());
				bg.getPaint().setColor(color);
				bg.getPaint().setStyle(Paint.Style.FILL);

				if (cornerRadius > 0) {
					bg.setCornerRadius(cornerRadius);
				}
				drawableList.add(bg);
			}

			int borderWidth = (int)getBorderWidth();

			if (borderWidth > 0) {
				String borderColorStr = getBorderColor();
				if (!borderColorStr.isEmpty()) {
					// An unparsable border color leaves the stroke transparent, but the border
					// layer is still added.
					int borderColor = 0x00000000;
					try {
						borderColor = Color.parseColor(borderColorStr.replaceFirst("0x", "#"));
					} catch (Exception e) {
					}

					PaintDrawable border = new PaintDrawable();
					border.setShape(new RectShape());
					border.getPaint().setColor(borderColor);
					border.getPaint().setStyle(Paint.Style.STROKE);
					// Border width is converted from dp to pixels for the stroke, while the corner
					// radius is passed through unconverted.
					border.getPaint().setStrokeWidth(GuiGlobals.dpToPx(borderWidth));

					if (cornerRadius > 0) {
						border.setCornerRadius(cornerRadius);
					}

					drawableList.add(border);
				}
			}

			// View.setBackground exists only from API 16 (Jelly Bean); older releases need
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				this.view.setBackground(new LayerDrawable(drawableList.toArray(new PaintDrawable[drawableList.size()])));
			} else {
				this.view.setBackgroundDrawable(new LayerDrawable(drawableList.toArray(new PaintDrawable[drawableList.size()])));
			}
		}

		@Override
		public boolean isVisible() {
			return initialized;
		}

		void onBeforeUpdate() {
		}

		protected LedData savedState;
		/**
		 * Does nothing before init. A Hidden value of FromParent, in any case, leaves visibility
		 * as it is. Other values go through parseBoolean with a null fallback, and only a parsed
		 * true or false changes the view.
		 */
		public void refreshVisibility() {
			if (initialized == false) {
				return;
			}
			onBeforeUpdate();
			// Saved so refreshWithSavedData can refresh against the same data.
			savedState = getRuntime().getContextStack().peekParam();
			String s = getHidden();
			if (s.equalsIgnoreCase("FromParent") == false) {
				Boolean b = ValueResolver.parseBoolean(s, (Boolean) null);
				if (b != null) {
					setHidden(b);
				}
			}
		}

		@Override
		public void setHidden(boolean hidden) {
			// true makes the view GONE and false makes it VISIBLE. refreshVisibility passes the
			// parsed Hidden value.
			this.view.setVisibility(hidden ? View.GONE : View.VISIBLE);
		}

		@Override
		public void refreshWithSavedData() {
			boolean popNeeded = false;
			if (savedState != null) {
				getRuntime().getContextStack().pushParam(savedState);
				popNeeded = true;
			}

			this.refresh();

			if (popNeeded) {
				getRuntime().getContextStack().popParam();
			}
		}

		@Override
		public int[]  getLocation() {
			return GuiGlobals.zeroPadding();
		}

		@Override
		public int getPageWidth() {
			// Returns -1 when there is no Size child; otherwise the size's width truncated to int.
			return this.getViewSize() != null ? (int)this.getViewSize().getWidth() : -1;
		}

		@Override
		public int getPageHeight() {
			return this.getViewSize() != null ? (int)this.getViewSize().getHeight() : -1;
		}

		/**
		 * Goes through addListener, so the registration lands on the topmost host, not necessarily
		 * on this element.
		 */
		public boolean registerSelfListener() {
			return addListener(this);
		}

		public boolean removeSelfListener() {
			return removeListener(this);
		}

		/**
		 * The set is created on first use. Since it is a HashSet, adding the same listener twice
		 * keeps one entry; the method returns true in every case.
		 */
		public boolean addEventListener(IGUIEventListener listener) {
			if (listeners == null) {
				listeners = new HashSet<IGUIEventListener>();
			}
			listeners.add(listener);
			return true;
		}

		public boolean removeEventListener(IGUIEventListener listener) {
			if (listeners != null) {
				listeners.remove(listener);
			}
			return true;
		}

		@Override
		public void onGuiEvent(IGUIEventListener.IGUIEvenType eventType, Object data) {
			AppLogger.getInstance().debug("BaseGUIInstance", "begin dispatch");
			if (listeners != null) {
				for (IGUIEventListener listener : listeners) {
					listener.onEvent(eventType, this);
				}
				AppLogger.getInstance().debug("BaseGUIInstance", "end dispatch");
			}
		}

		@Override
		public boolean addListener(IGUIEventListener listener) {
			if (parent2 == null) {
				return this.addEventListener(listener);
			}
			else {
				return parent2.addListener(listener);
			}
		}

		@Override
		public boolean removeListener(IGUIEventListener listener) {
			if (parent2 == null) {
				return this.removeEventListener(listener);
			}
			else {
				return parent2.removeListener(listener);
			}
		}

		@Override
		public void onEvent(IGUIEventListener.IGUIEvenType eventType, Object data) {
			// no-op here
		}

		Set<IGUIEventListener> listeners;

		/**
		 * Starts at construction time, so the first isRefreshDue call within a second of creation
		 * returns false.
		 */
		Date lastUpdate = new Date();
		/**
		 * Returns true when at least 1000 ms have passed since construction or the last true
		 * result, and then resets the timestamp. For example, calls at 400, 1200 and 1500 ms after
		 * creation return false, true and false. Each call also logs the delta.
		 */
		public boolean isRefreshDue() {
			long delta = new Date().getTime() - lastUpdate.getTime(); //in milliseconds
			AppLogger.getInstance().info("DEBUG", "delta:  " + delta);

			boolean ret = true;
			if (lastUpdate == null || delta >= 1000) {
				ret = true;
				lastUpdate = new Date();
			}
			else {
				ret = false;
			}

			return ret;
		}
	}
}
