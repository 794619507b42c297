/*
 * Builds a layout element backed by an Android LinearLayout that arranges its child pages in a row
 * or a column. The factory wraps the element's data with parsed defaults, as the label does. The
 * view reads "LayoutSize" and "Position" nodes into lists paired with child pages by index. In
 * onAttached each child's size string, offset and alignment become LinearLayout.LayoutParams. Size
 * strings may be "none", a weight such as "2w", a percentage of the display such as "50pr", or a
 * dp number. InnerMargin is split between neighbouring children, and getLocation reports this
 * layout's outer margins to its own parent.
 */
package led.gui;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedList;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.FileUtil;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class LinearLayout extends BaseGUILayout {
    /**
     * Parsed once per factory; stays null on a parse error.
     */
    private LedData defaults;

    public LinearLayout() {
        LedData d;
        try {
            // Vertical orientation by default. An OuterMargin of 0 makes getLocation use the four
            // per-side values.
            d = LedData.LedDataParser.parseXml("<Defaults Orientation=\"vertical\" OuterMargin=\"0\" OuterMarginLeft=\"0\" OuterMarginRight=\"0\" OuterMarginBottom=\"0\" OuterMarginTop=\"0\" InnerMargin=\"0\"/>");
        } catch (LedXmlException ex) {
            LedReporter.getReporter().reportException(ex);
            d = null;
        }
        this.defaults = d;
    }

    @Override
    public void addDefaults(List<LedData> results) {
        // This class's defaults are listed before those of BaseGUILayout.
        results.add(this.defaults);
        super.addDefaults(results);
    }
    
    @Override
    public Instance instantiate(LedData data, Instance parent) {
        List<LedData> defaults = new ArrayList<LedData>();
        this.addDefaults(defaults);
        LedData data2 = defaults.size() != 0
                        ? data.wrapList(defaults) : data;
        

        ScopedElement view = new LinearLayoutView(this, data2, parent);
        view.initialize();
        return view;
    }

    public static class LinearLayoutView extends BaseGUILayout.GUILayoutInstance {

        /**
         * The i-th entry of each list applies to the i-th child page; pages past the end of a list
         * get no entry from it.
         */
        private LedList.ValueList<ViewLayoutSize.ViewLayoutSizeInstance> layoutSizes;
        private LedList.ValueList<ViewOffset.ViewOffsetInstance> offsets;

        /**
         * Raw parameters, fetched on first use and resolved on every read.
         */
        private Object innerMargin;
        private Object outerMargin;
        private Object orientation;
        private Object outerMarginTop, outerMarginBottom, outerMarginRight, outerMarginLeft;

        public LinearLayoutView(InstanceFactory factory, LedData ledData,
                                Instance parent) {
            super(factory, ledData, parent);
        }

        public LedList.ValueList<ViewLayoutSize.ViewLayoutSizeInstance> getLayoutSizes() {
            if (this.layoutSizes == null) {
                // The instances resolved from the LayoutSize nodes are cast unchecked and cached
                // on first call, so the list is built only once per view.
                @SuppressWarnings("unchecked")
                ArrayList<ViewLayoutSize.ViewLayoutSizeInstance> values = (ArrayList<ViewLayoutSize.ViewLayoutSizeInstance>) FileUtil
                        .cast(this.resolveInstances("led.gui.ViewLayoutSize", "LayoutSize"));
                this.layoutSizes = new LedList.ValueList<ViewLayoutSize.ViewLayoutSizeInstance>(
                        values);
            }
            return this.layoutSizes;
        }

        public LedList.ValueList<ViewOffset.ViewOffsetInstance> getOffsets() {
            if (this.offsets == null) {
                // Same caching for the Position nodes, typed as ViewOffset.
                @SuppressWarnings("unchecked")
                ArrayList<ViewOffset.ViewOffsetInstance> values = (ArrayList<ViewOffset.ViewOffsetInstance>) FileUtil
                        .cast(this.resolveInstances("led.gui.ViewOffset", "Position"));
                this.offsets = new LedList.ValueList<ViewOffset.ViewOffsetInstance>(
                        values);
            }
            return this.offsets;
        }

        public LedData getInnerMarginData(ValueResolver resolver)
        {
            if (this.innerMargin == null)
            {
                this.innerMargin = this.getParam("InnerMargin");
            }
            return this.resolveData(this.innerMargin, resolver);
        }

        public int getInnerMargin()
        {
            return this.resolveInteger(getInnerMarginData(this.getRuntime().getContextStack().getResolver()),
                    this.getRuntime().getContextStack().getResolver(), "InnerMargin");
        }

        public LedData getOuterMarginData(ValueResolver resolver)
        {
            if (this.outerMargin == null)
            {
                this.outerMargin = this.getParam("OuterMargin");
            }
            return this.resolveData(this.outerMargin, resolver);
        }

        public int getOuterMargin()
        {
            return this.resolveInteger(getOuterMarginData(this.getRuntime().getContextStack().getResolver()),
                    this.getRuntime().getContextStack().getResolver(), "OuterMargin");
        }

        public LedData getOrientationData(ValueResolver resolver)
        {
            if (this.orientation == null)
            {
                this.orientation = this.getParam("Orientation");
            }
            return this.resolveData(this.orientation, resolver);
        }

        public String getOrientation()
        {
            return this.resolveStringValue(getOrientationData(this.getRuntime().getContextStack().getResolver()),
                    this.getRuntime().getContextStack().getResolver(), "Orientation");
        }

        public LedData getOuterMarginTopData(ValueResolver resolver)
        {
            if (this.outerMarginTop == null)
            {
                this.outerMarginTop = this.getParam("OuterMarginTop");
            }
            return this.resolveData(this.outerMarginTop, resolver);
        }

        public int getOuterMarginTop()
        {
            return this.resolveInteger(getOuterMarginTopData(this.getRuntime().getContextStack().getResolver()),
                    this.getRuntime().getContextStack().getResolver(), "OuterMarginTop");
        }

        public LedData getOuterMarginBottomData(ValueResolver resolver)
        {
            if (this.outerMarginBottom == null)
            {
                this.outerMarginBottom = this.getParam("OuterMarginBottom");
            }
            return this.resolveData(this.outerMarginBottom, resolver);
        }

        public int getOuterMarginBottom()
        {
            return this.resolveInteger(getOuterMarginBottomData(this.getRuntime().getContextStack().getResolver()),
                    this.getRuntime().getContextStack().getResolver(), "OuterMarginBottom");
        }

        public LedData getOuterMarginRightData(ValueResolver resolver)
        {
            if (this.outerMarginRight == null)
            {
                this.outerMarginRight = this.getParam("OuterMarginRight");
            }
            return this.resolveData(this.outerMarginRight, resolver);
        }

        public int getOuterMarginRight()
        {
            return this.resolveInteger(getOuterMarginRightData(this.getRuntime().getContextStack().getResolver()),
                    this.getRuntime().getContextStack().getResolver(), "OuterMarginRight");
        }

        public LedData getOuterMarginLeftData(ValueResolver resolver)
        {
            if (this.outerMarginLeft == null)
            {
                this.outerMarginLeft = this.getParam("OuterMarginLeft");
            }
            return this.resolveData(this.outerMarginLeft, resolver);
        }

        public int getOuterMarginLeft()
        {
            return this.resolveInteger(getOuterMarginLeftData(this.getRuntime().getContextStack().getResolver()),
                    this.getRuntime().getContextStack().getResolver(), "OuterMarginLeft");
        }
        
        @Override
        public PathResolver.Match getMatchFor(String name) {
            // Both list paths return a fresh list of plain objects, passed with true as the second
            // argument, unlike the single-object matches in Label.
            if ("LayoutSize".equals(name)) {
                ArrayList<Object> newList = new ArrayList<Object>();
                for (Object instance : this.getLayoutSizes()) {
                    newList.add(instance);
                }
                return new PathResolver.SimpleMatch(newList, true);
            } else if ("Position".equals(name)) {
                ArrayList<Object> newList = new ArrayList<Object>();
                for (Object instance : this.getOffsets()) {
                    newList.add(instance);
                }
                return new PathResolver.SimpleMatch(newList, true);
            }
            return PathResolver.SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren()
        {
            // Layout sizes are listed first, then offsets.
            ArrayList<Object> results = new ArrayList<Object>();
            for (Object instance : this.getLayoutSizes()) {
                results.add(instance);
            }
            for (Object instance : this.getOffsets()) {
                results.add(instance);
            }
            return results;
        }

        @Override
        protected ViewGroup createView() {
            android.widget.LinearLayout layout= new android.widget.LinearLayout(GuiGlobals.getMainFrame().getContext());
            // Children may draw outside their slot, for example when a negative Position offset
            // moves them.
            layout.setClipChildren(false);
            return layout;
        }

        @Override
        protected void onInit() {
            android.widget.LinearLayout layout = (android.widget.LinearLayout)view;
            // Any value other than "vertical" (ignoring case), including an empty one, gives a
            // horizontal layout.
            if (this.getOrientation().equalsIgnoreCase("vertical"))
            {
                layout.setOrientation(android.widget.LinearLayout.VERTICAL);
            }
            else
            {
                layout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            }
        }

        @Override
        protected void onAttached() {
            android.widget.LinearLayout layout = (android.widget.LinearLayout)view;
            LedList.ValueList<ViewLayoutSize.ViewLayoutSizeInstance> sizes = this.getLayoutSizes();
            LedList.ValueList<ViewOffset.ViewOffsetInstance> positions = this.getOffsets();
            totalWeight(sizes, isVertical());

            int i = 0;
            // i pairs each child page with the size and position at the same index.
            for (PageHost page : getChildViews()) {
                View injectView = page.getPageView();
                // Both dimensions start as MATCH_PARENT; the branches below may replace them, and
                // the weight check after them reads what is left.
                android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                if (i < sizes.size()) {
                    ViewLayoutSize.ViewLayoutSizeInstance size = sizes.get(i);
                    // Example traces in a horizontal layout: "2w" gives weight 2 and width 0, so
                    // free space is shared by weight; "50pr" gives half the display width; "120"
                    // gives dpToPx(120); "none" takes the page's own width.
                    String width = size.getWidth().toLowerCase();
                    if (!width.equalsIgnoreCase("none")) {
                        // Removing "px" lets "120px" parse as 120, but the number is still
                        // converted from dp below.
                        width = width.replace("px", "");
                        // A weight is used only along the layout axis. In a vertical layout "2w"
                        // fails the "pr" test and the integer parse, so the width stays
                        // MATCH_PARENT unless the page has its own width.
                        if (width.toLowerCase().contains("w") && !isVertical()) {
                            params.weight = Float.parseFloat(width.split("w")[0]);
                            params.width = 0;
                        } else if (width.toLowerCase().contains("pr")) {
                            int displayWidth = this.view.getResources().getDisplayMetrics().widthPixels;
                            // Integer arithmetic: the percentage times the display pixels divided
                            // by 100, so "50pr" on a 1080-px display gives 540.
                            params.width = Integer.parseInt(width.split("pr")[0]) * displayWidth / 100;
                        } else {
                            try {
                                // An unparsable width is ignored and the previous value stays.
                                params.width = GuiGlobals.dpToPx(Integer.parseInt(width));
                            } catch (NumberFormatException ex) {
                            }
                            // A positive page width overrides the parsed number.
                            if (page.getPageWidth() > 0) {
                                params.width = GuiGlobals.dpToPx(page.getPageWidth());
                            }
                        }
                    } else {
                        params.width = GuiGlobals.dpToPx(page.getPageWidth());
                    }
                    // Height follows the same rules, with weights used only in a vertical layout.
                    String height = size.getHeight().toLowerCase();
                    if (!height.equalsIgnoreCase("none")) {
                        height = height.replace("px", "");
                        if (height.toLowerCase().contains("w") && isVertical()) {
                            params.weight = Float.parseFloat(height.split("w")[0]);
                            params.height = 0;
                        } else if (height.toLowerCase().contains("pr")) {
                            int displayHeight = this.view.getResources().getDisplayMetrics().heightPixels;
                            params.height = Integer.parseInt(height.split("pr")[0]) * displayHeight / 100;
                        } else {
                            try {
                                params.height = GuiGlobals.dpToPx(Integer.parseInt(height));
                            } catch (NumberFormatException ex) {
                            }
                            if (page.getPageHeight() > 0) {
                                params.height = GuiGlobals.dpToPx(page.getPageHeight());
                            }
                        }
                    } else {
                        params.height = GuiGlobals.dpToPx(page.getPageHeight());
                    }
                }
                else
                {
                    // A child with no LayoutSize entry takes both dimensions from its page.
                    params.height = GuiGlobals.dpToPx(page.getPageHeight());
                    params.width = GuiGlobals.dpToPx(page.getPageWidth());
                }

                // A child that still fills the parent along the layout axis and has no weight gets
                // weight 1, so such children share the remaining space equally.
                boolean fillHorizontal = layout.getOrientation() == android.widget.LinearLayout.HORIZONTAL
                        && params.width == ViewGroup.LayoutParams.MATCH_PARENT;
                boolean fillVertical = layout.getOrientation() == android.widget.LinearLayout.VERTICAL
                        && params.height == ViewGroup.LayoutParams.MATCH_PARENT;
                if ((fillHorizontal || fillVertical) && (params.weight == 0))
                {
                    params.weight = 1;
                }

                if (i < positions.size()) {
                    ViewOffset.ViewOffsetInstance position = positions.get(i);
                    // Unknown or empty X and Y alignments contribute 0; when both are 0 the child
                    // is centred.
                    int gravity = 0;
                    if (!position.getXAlign().equalsIgnoreCase("")) {
                        if (position.getXAlign().equalsIgnoreCase("RIGHT")) {
                            gravity = Gravity.RIGHT;
                        } else if (position.getXAlign().equalsIgnoreCase("LEFT")) {
                            gravity = Gravity.LEFT;
                        } else if (position.getXAlign().equalsIgnoreCase("CENTER")) {
                            gravity = Gravity.CENTER_HORIZONTAL;
                        }
                    }
                    if (!position.getYAlign().equalsIgnoreCase("")) {
                        if (position.getYAlign().equalsIgnoreCase("BOTTOM")) {
                            gravity |= Gravity.BOTTOM;
                        } else if (position.getYAlign().equalsIgnoreCase("TOP")) {
                            gravity |= Gravity.TOP;
                        } else if (position.getYAlign().equalsIgnoreCase("CENTER")) {
                            gravity |= Gravity.CENTER_VERTICAL;
                        }
                    }
                    if (gravity != 0) {
                        params.gravity = gravity;
                    } else {
                        params.gravity = Gravity.CENTER;
                    }

                    // The sign picks the side: X 10 sets leftMargin 10, while X -10 or 0 sets
                    // rightMargin 10 or 0. The value is truncated (3.7 gives 3) and not converted
                    // from dp.
                    int pX = (int)position.getX();
                    if(pX > 0 ){
                        params.leftMargin = pX;
                    }else{
                        params.rightMargin = -pX;
                    }

                    int pY = (int)position.getY();
                    if(pY > 0){
                        params.topMargin = pY;
                    }else{
                        params.bottomMargin = -pY;
                    }
                }

                // The page's own margins, ordered left, top, right, bottom, are the base; the
                // inner-margin shares are added to this array.
                int[] pageLocation = page.getLocation();
                // Half of InnerMargin goes on each side between neighbours. With 10 px and three
                // horizontal children, the first gets right +5, the middle one left and right +5,
                // and the last left +5, so each gap is 10. Odd values lose a pixel, since 9 halves
                // to 4. A lone child gets no inner margin.
                int innerMargin = GuiGlobals.dpToPx(this.getInnerMargin());
                if (i == 0 && innerMargin > 0) {
                    if (getChildViews().size() > 1) {
                        if (((android.widget.LinearLayout) view).getOrientation() == android.widget.LinearLayout.HORIZONTAL) {
                            pageLocation[2] = pageLocation[2] + (innerMargin / 2);
                        } else {
                            pageLocation[3] = pageLocation[3] + (innerMargin / 2);
                        }
                    }
                } else if (i < getChildViews().size() - 1 && innerMargin > 0) {
                    if (((android.widget.LinearLayout) view).getOrientation() == android.widget.LinearLayout.HORIZONTAL) {
                        pageLocation[2] = pageLocation[2] + (innerMargin / 2);
                        pageLocation[0] = pageLocation[0] + (innerMargin / 2);
                    } else {
                        pageLocation[1] = pageLocation[1] + (innerMargin / 2);
                        pageLocation[3] = pageLocation[3] + (innerMargin / 2);
                    }
                } else if (innerMargin > 0) {
                    if (((android.widget.LinearLayout) view).getOrientation() == android.widget.LinearLayout.HORIZONTAL) {
                        pageLocation[0] = pageLocation[0] + (innerMargin / 2);
                    } else {
                        pageLocation[1] = pageLocation[1] + (innerMargin / 2);
                    }
                }

                //set margins
                params.setMargins(pageLocation[0] + params.leftMargin, pageLocation[1] + params.topMargin,
                        pageLocation[2] + params.rightMargin, pageLocation[3] + params.bottomMargin);
                // The margins just set combine the page location, the inner-margin share and the
                // Position offset.
                injectView.setLayoutParams(params);
                i++;
            }
        }

        private boolean isVertical() {
            // Reads the Android view's orientation, which reflects the Orientation parameter only
            // after onInit has run.
            return ((android.widget.LinearLayout) view).getOrientation() == android.widget.LinearLayout.VERTICAL;
        }

        @SuppressLint("DefaultLocale")
        private float totalWeight(LedList.ValueList<ViewLayoutSize.ViewLayoutSizeInstance> sizes, boolean isVertical) {
            float totalWeight = 0;
            for (int i = 0; i < sizes.size(); i++) {

                ViewLayoutSize.ViewLayoutSizeInstance size = sizes.get(i);
                if (isVertical) {
                    String height = size.getHeight().toLowerCase();
                    if (height.contains("w")) {
                        totalWeight += Float.parseFloat(height.split("w")[0]);
                    }
                } else {
                    String width = size.getWidth().toLowerCase();
                    if (width.contains("w")) {
                        totalWeight += Float.parseFloat(width.split("w")[0]);
                    }
                }
            }
            return totalWeight;
        }

        @Override
        public int[] getLocation()
        {
            // A non-zero OuterMargin is converted to px and passed to createPadding. Only when it
            // is 0 are the per-side values used, so OuterMargin 0 with OuterMarginLeft 4 gives
            // dpToPx(4) on the left.
            int OuterMargin = this.getOuterMargin();
            int[] padding = GuiGlobals.createPadding(GuiGlobals.dpToPx(OuterMargin));
            if(OuterMargin == 0){
                padding[0] = GuiGlobals.dpToPx(this.getOuterMarginLeft());
                padding[1] = GuiGlobals.dpToPx(this.getOuterMarginTop());
                padding[2] = GuiGlobals.dpToPx(this.getOuterMarginRight());
                padding[3] = GuiGlobals.dpToPx(this.getOuterMarginBottom());
            }
            return padding;
        }
    }
}
