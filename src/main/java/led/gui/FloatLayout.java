/*
 * Lays out child pages in a FrameLayout, sizing and placing each one from ViewSize and Position
 * lists matched to the children by index. The factory wraps element data with all-zero margin
 * defaults. When the layout is attached, child i takes its size from ViewSize i, or from its
 * page's own dimensions, and its gravity and offset margins from Position i. The page's own
 * location margins are added on top. getLocation reports this layout's margins to its parent,
 * either a uniform Margin or per-side values.
 */
package led.gui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedList.ValueList;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.gui.ViewOffset.ViewOffsetInstance;
import led.gui.ViewSize.ViewSizeInstance;
import led.util.FileUtil;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

public class FloatLayout extends BaseGUILayout {

    /**
     * All margins default to 0, which makes getLocation fall back to the per-side margins,
     * themselves 0.
     */
    private LedData defaults;

    public FloatLayout() {
        try {
            defaults = LedData.LedDataParser
                    .parseXml("<Defaults MarginBottom=\"0\" MarginRight=\"0\" MarginTop=\"0\" MarginLeft=\"0\" Margin=\"0\"/>");
        } catch (LedXmlException e) {
            LedReporter.getReporter().reportException(e);
        }

    }

    @Override
    public void addDefaults(List<LedData> defaultNodes) {
        defaultNodes.add(defaults);
        super.addDefaults(defaultNodes);
    }

    @Override
    public Instance instantiate(LedData data, Instance parent) {
        List<LedData> defaultDef = new ArrayList<LedData>();
        addDefaults(defaultDef);
        if (defaultDef.size() != 0) {
            data = data.wrapList(defaultDef);
        }
        ScopedElement instance = new FloatLayoutInstance(this, data, parent);
        instance.initialize();
        return instance;
    }

    public static class FloatLayoutInstance extends GUILayoutInstance {
        /**
         * Cached once built and kept for the instance's life, so each list is resolved only on its
         * first use.
         */
        private ValueList<ViewSizeInstance> viewSizes;
        private ValueList<ViewOffsetInstance> viewOffsets;
        /**
         * Raw margin parameters, fetched once with getParam and resolved on every read; the values
         * are integers in dp.
         */
        private Object margin;
        private Object marginTop;
        private Object marginBottom;
        private Object marginRight;
        private Object marginLeft;

        public FloatLayoutInstance(InstanceFactory factory, LedData data, Instance parent) {
            super(factory, data, parent);
        }

        /**
         * Builds the ViewSize list from the ViewSize nodes on first use and returns the same list
         * afterwards.
         */
        public ValueList<ViewSizeInstance> attachChildren() {
            if (viewSizes == null) {
                viewSizes = new ValueList<ViewSizeInstance>(
                        FileUtil.<ArrayList<ViewSizeInstance>> cast(resolveInstances("led.gui.ViewSize", "ViewSize")));
            }
            return viewSizes;
        }

        /**
         * Builds the list from the nodes named Position, not ViewOffset, on first use; later calls
         * return the cached list.
         */
        public ValueList<ViewOffsetInstance> getViewOffsets() {
            if (viewOffsets == null) {
                viewOffsets = new ValueList<ViewOffsetInstance>(
                        FileUtil.<ArrayList<ViewOffsetInstance>> cast(resolveInstances("led.gui.ViewOffset", "Position")));
            }
            return viewOffsets;
        }

        public LedData getMarginData(ValueResolver resolver) {
            if (margin == null) {
                margin = getParam("Margin");
            }
            return resolveData(margin, resolver);
        }

        public int getMargin() {
            return resolveInteger(getMarginData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack()
                    .getResolver(), "Margin");
        }

        public LedData getMarginTopData(ValueResolver resolver) {
            if (marginTop == null) {
                marginTop = getParam("MarginTop");
            }
            return resolveData(marginTop, resolver);
        }

        public int getMarginTop() {
            return resolveInteger(getMarginTopData(getRuntime().getContextStack().getResolver()),
                    getRuntime().getContextStack().getResolver(), "MarginTop");
        }

        public LedData getMarginBottomData(ValueResolver resolver) {
            if (marginBottom == null) {
                marginBottom = getParam("MarginBottom");
            }
            return resolveData(marginBottom, resolver);
        }

        public int getMarginBottom() {
            return resolveInteger(getMarginBottomData(getRuntime().getContextStack().getResolver()), getRuntime()
                    .getContextStack().getResolver(), "MarginBottom");
        }

        public LedData getMarginRightData(ValueResolver resolver) {
            if (marginRight == null) {
                marginRight = getParam("MarginRight");
            }
            return resolveData(marginRight, resolver);
        }

        public int getMarginRight() {
            return resolveInteger(getMarginRightData(getRuntime().getContextStack().getResolver()), getRuntime()
                    .getContextStack().getResolver(), "MarginRight");
        }

        public LedData getMarginLeftData(ValueResolver resolver) {
            if (marginLeft == null) {
                marginLeft = getParam("MarginLeft");
            }
            return resolveData(marginLeft, resolver);
        }

        public int getMarginLeft() {
            return resolveInteger(getMarginLeftData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack()
                    .getResolver(), "MarginLeft");
        }

        /**
         * Both names return a fresh copy of the cached list, with true as the flag marking a list
         * match; any other name gives an empty match.
         */
        @Override
        public Match getMatchFor(String name) {
            if ("ViewSize".equals(name)) {
                List<Object> list = new ArrayList<Object>();
                for (ViewSizeInstance j : attachChildren()) {
                    list.add(j);
                }
                return new SimpleMatch(list, true);
            } else if ("Position".equals(name)) {
                List<Object> list = new ArrayList<Object>();
                for (ViewOffsetInstance j : getViewOffsets()) {
                    list.add(j);
                }
                return new SimpleMatch(list, true);
            } else {
                return SimpleMatch.empty();
            }
        }

        /**
         * ViewSize entries come first, then Position entries, each in list order.
         */
        @Override
        public List<Object> getChildren() {
            List<Object> children = new ArrayList<Object>();
            for (ViewSizeInstance t : attachChildren()) {
                children.add(t);
            }
            for (ViewOffsetInstance t : getViewOffsets()) {
                children.add(t);
            }
            return children;
        }

        @Override
        protected ViewGroup createView() {
            FrameLayout layout = new FrameLayout(GuiGlobals.getMainFrame().getContext());
            // With clipping off, a child pushed past the layout's edges by its offsets is still
            // drawn.
            layout.setClipChildren(false);
            return layout;
        }

        /**
         * Pairs each child page with the size and offset entries at the same index; entries beyond
         * the number of children are never used.
         */
        @Override
        protected void onAttached() {
            ValueList<ViewSizeInstance> vsi = attachChildren();
            ValueList<ViewOffsetInstance> vo = getViewOffsets();
            int ix = 0;
            for (PageHost page : getChildViews()) {
                View v = page.getPageView();
                // -1 is MATCH_PARENT, so a child with no size entry and zero page dimensions fills
                // the layout.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
                // set size
                if (ix < vsi.size()) {
                    ViewSize.ViewSizeInstance el = vsi.get(ix);
                    // Width and height are cut to whole dp before dpToPx, so 10.7 becomes 10.
                    int w = (int) el.getWidth();
                    int h = (int) el.getHeight();
                    lp.width = GuiGlobals.dpToPx(w);
                    lp.height = GuiGlobals.dpToPx(h);
                } else {
                    // With no ViewSize entry, a nonzero page width or height replaces MATCH_PARENT
                    // on that axis only.
                    if (page.getPageHeight() != 0) {
                        lp.height = GuiGlobals.dpToPx(page.getPageHeight());
                    }
                    if (page.getPageWidth() != 0) {
                        lp.width = GuiGlobals.dpToPx(page.getPageWidth());
                    }
                }

                // set offset
                if (ix < vo.size()) {
                    ViewOffset.ViewOffsetInstance offs = vo.get(ix);
                    int px = (int) offs.getX();
                    int py = (int) offs.getY();

                    // Starts at 0. XAlign RIGHT or CENTER and YAlign BOTTOM or CENTER add gravity
                    // bits, matched ignoring case; any other value adds nothing.
                    int gravity = 0;
                    if (!offs.getXAlign().equalsIgnoreCase("")) {
                        if (offs.getXAlign().equalsIgnoreCase("RIGHT")) {
                            gravity |= Gravity.RIGHT;
                        } else if (offs.getXAlign().equalsIgnoreCase("CENTER")) {
                            gravity |= Gravity.CENTER_HORIZONTAL;
                        }
                    }
                    if (!offs.getYAlign().equalsIgnoreCase("")) {
                        if (offs.getYAlign().equalsIgnoreCase("BOTTOM")) {
                            gravity |= Gravity.BOTTOM;
                        } else if (offs.getYAlign().equalsIgnoreCase("CENTER")) {
                            gravity |= Gravity.CENTER_VERTICAL;
                        }
                    }

                    lp.gravity = gravity;

                    // The sign picks the edge. x=15 gives a left margin of dpToPx(15), and x=-20
                    // gives a right margin of dpToPx(20). x=0 takes the else branch and sets the
                    // right margin to 0. y works the same way with top and bottom.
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
                // The page's location array is read as left, top, right, bottom and added to any
                // offset margins already set.
                int margins[] = page.getLocation();
                lp.leftMargin += margins[0];
                lp.topMargin += margins[1];
                lp.rightMargin += margins[2];
                lp.bottomMargin += margins[3];
                v.setLayoutParams(lp);
                // Advanced once per child, so the next child uses the next index in both lists.
                ix++;
            }
        }

        @Override
        public int[] getLocation() {
            int m = getMargin();
            int l[] = GuiGlobals.createPadding(GuiGlobals.dpToPx(m));
            // Margin 0 switches to per-side values; for example, MarginLeft=8 with the rest 0
            // gives l[0]=dpToPx(8) and zeros elsewhere.
            if (m == 0) {
                l[0] = GuiGlobals.dpToPx(getMarginLeft());
                l[1] = GuiGlobals.dpToPx(getMarginTop());
                l[2] = GuiGlobals.dpToPx(getMarginRight());
                l[3] = GuiGlobals.dpToPx(getMarginBottom());
            }
            return l;
        }

    }

}
