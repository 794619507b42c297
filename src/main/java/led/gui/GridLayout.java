/*
 * Lays out child pages at explicit positions inside one FrameLayout. The factory adds a
 * BorderWidth 0 default to its base defaults. Each instance resolves its Position entries as
 * ViewOffset instances once and caches them. Those entries are exposed both through the "Position"
 * path and as the children list. On attach, each child page gets its own size plus the gravity and
 * margins of the Position at the same index.
 */
package led.gui;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedList.ValueList;
import led.core.LedData;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.util.FileUtil;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class GridLayout extends BaseGUILayout {
/**
 * Parsed once in the constructor and added to the defaults of every instance this factory creates.
 */
private LedData defaults;

	
	public GridLayout() {
		try {
			defaults = LedData.LedDataParser.parseXml("<Defaults>"+
										"<BorderWidth>0</BorderWidth>"+
										"</Defaults>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}

	@Override
	public void addDefaults(List<LedData> defaultList) {
		defaultList.add(defaults);
		super.addDefaults(defaultList);
	}

	@Override
	public Instance instantiate(LedData spec, Instance parent) {
		// Own defaults are added before the base class's; the spec is wrapped only when the list
		// is non-empty.
		List<LedData> defaults = new ArrayList<>();
		addDefaults(defaults);
		LedData d = (defaults.size() != 0) ? spec.wrapList(defaults) : spec;
		ScopedElement element = new GridLayoutInstance(this, d, parent);
		element.initialize();
		return element;
	}

	
	public static class GridLayoutInstance extends GUILayoutInstance{
		private ValueList<ViewOffset.ViewOffsetInstance> positionList;
		public GridLayoutInstance(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}

		public ValueList<ViewOffset.ViewOffsetInstance> attachChildren() {
			// Resolved on the first call and cached, so later changes to the Position entries are
			// not picked up.
			if(positionList == null){
				ArrayList<ViewOffset.ViewOffsetInstance> positions = FileUtil.cast(resolveInstances("led.gui.ViewOffset", "Position"));
				positionList = new ValueList<ViewOffset.ViewOffsetInstance>(positions);
			}
			return positionList;
		}

		@Override
		public PathResolver.Match getMatchFor(String leds) {
			if("Position".equals(leds)){
				// Copies the cached positions into a fresh list, so callers cannot alter the
				// cache.
				ArrayList positions = new ArrayList();
				for(ViewOffset.ViewOffsetInstance v: attachChildren()){
					positions.add(v);
				}
				return new PathResolver.SimpleMatch(positions,true);
			}
			return PathResolver.SimpleMatch.empty();
		}
		
		@Override
		public List<Object> getChildren() {
			ArrayList<Object> children = new ArrayList<Object>();
			for(ViewOffset.ViewOffsetInstance v: attachChildren()){
				children.add(v);
			}
			return children;
			
		}

		@Override
		protected ViewGroup createView() {
			// The child pages are added to this frame as they attach.
			return new FrameLayout(GuiGlobals.getMainFrame().getContext());
		}

		@Override
		protected void onAttached() {
			// Each child page keeps its own size and is placed by the Position at its index:
			// XAlign/YAlign give the gravity, X/Y the offset in dp, as in FloatLayout.
			ValueList<ViewOffset.ViewOffsetInstance> positions = attachChildren();
			int ix = 0;
			for (PageHost page : getChildViews()) {
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						GuiGlobals.dpToPx(page.getPageWidth()), GuiGlobals.dpToPx(page.getPageHeight()));
				// A page with no Position at its index (more pages than positions) gets only its
				// size, with no gravity or margins set.
				if (ix < positions.size()) {
					ViewOffset.ViewOffsetInstance offs = positions.get(ix);
					String xAlign = offs.getXAlign();
					String yAlign = offs.getYAlign();
					// Any alignment other than RIGHT or CENTER falls back to LEFT for X and TOP
					// for Y; the comparison ignores case.
					lp.gravity = (xAlign.equalsIgnoreCase("RIGHT") ? Gravity.RIGHT
							: xAlign.equalsIgnoreCase("CENTER") ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT)
							| (yAlign.equalsIgnoreCase("BOTTOM") ? Gravity.BOTTOM
							: yAlign.equalsIgnoreCase("CENTER") ? Gravity.CENTER_VERTICAL : Gravity.TOP);
					// The cast truncates, so an X of 2.7 becomes 2 dp.
					int px = (int) offs.getX();
					int py = (int) offs.getY();
					// A positive offset becomes a left or top margin. Zero or a negative offset
					// becomes a right or bottom margin of its absolute value, so X = -10 gives a
					// right margin of 10 dp.
					if (px > 0) {
						lp.leftMargin = GuiGlobals.dpToPx(px);
					} else {
						lp.rightMargin = GuiGlobals.dpToPx(-px);
					}
					if (py > 0) {
						lp.topMargin = GuiGlobals.dpToPx(py);
					} else {
						lp.bottomMargin = GuiGlobals.dpToPx(-py);
					}
				}
				page.getPageView().setLayoutParams(lp);
				ix++;
			}
		}
		
	}
}
