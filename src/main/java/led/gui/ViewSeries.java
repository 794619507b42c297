/*
 * Lays out one child view per item of a data list in a LinearLayout, horizontal or vertical
 * according to the Orientation parameter. The factory merges its defaults (Vertical, a DefaultSize
 * of 100 by 100 and a Size of -1 by -1) with the base GUI's and creates a ViewSeriesInstance.
 * Before each update, onBeforeUpdate reads the Items list. For each item it pushes that item's
 * data with its ViewIndex onto the runtime stack, reuses or creates a ViewTemplate child host,
 * sizes and refreshes it, then ends the stack call. Hosts beyond the current item count are hidden
 * rather than removed, so later updates can reuse them.
 */
package led.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import led.android.GuiGlobals;
import led.core.Context2;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.TypeRegistry;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class ViewSeries extends BaseGUI {

    // fields
    private LedData defaults;

    public ViewSeries() {

        try {
            defaults = LedData.LedDataParser
                    .parseXml("<Defaults Orientation=\"Vertical\">"
                            + "<DefaultSize Height=\"100\" Width=\"100\"/>"
                            + "<Size Height=\"-1\" Width=\"-1\"/>"
                            + "</Defaults>");
        } catch (LedXmlException e) {
            LedReporter.getReporter().reportException(e);
        }
    }

    @Override
    public void addDefaults(List<LedData> dataList) {
        dataList.add(defaults);
        super.addDefaults(dataList);
    }

    @Override
    public Instance instantiate(LedData data, Instance parentInstance) {

        List<LedData> defaults = new ArrayList<LedData>();
        addDefaults(defaults);
        if (defaults.size() != 0) {
            // As in the view controller, the data is wrapped only when some defaults were
            // collected.
            data = data.wrapList(defaults);
        }
        ScopedElement instance = new ViewSeriesInstance(this, data,
                parentInstance);
        instance.initialize();
        return instance;
    }

    // inner classes

    public static class ViewSeriesInstance extends
            BaseGUI.BaseGUIInstance {

        // fields
        private ViewSize.ViewSizeInstance defaultSize;
        /**
         * Cached ViewTemplate element exposed to path lookups and getChildren. The per-item child
         * hosts are kept in childViews instead.
         */
        private PageHost viewTemplate;
        private Object orientationCache;
        /**
         * Items comes from the stack definition, looked up once and kept until release.
         */
        private LedDataSupplier items;

        // constructors
        public ViewSeriesInstance(InstanceFactory factory, LedData data,
                Instance parentInstance) {
            super(factory, data, parentInstance);
        }

        public ViewSize.ViewSizeInstance getDefaultSize() {
            if (this.defaultSize == null) {
                LedData elmnt = this.getData().getFirstNode("DefaultSize");
                // With no DefaultSize node nothing is cached and null is returned, so the next
                // call looks again.
                if (elmnt.isEmpty()) {
                    return null;
                }

                String type = elmnt.getString("t");
                // The optional t attribute names the size type relative to the led package:
                // t="gui.ViewSize2" gives led.gui.ViewSize2, and no t gives led.gui.ViewSize. The
                // created instance must be a ViewSizeInstance, or the cast throws
                // ClassCastException.
                String typePath = type == null ? "led.gui.ViewSize" : "led."
                        + type;

                this.defaultSize = (ViewSize.ViewSizeInstance) TypeRegistry
                        .getInstance().createInstance(typePath, elmnt, this);

            }
            return this.defaultSize;
        }

        public PageHost getViewTemplate() {
            if (this.viewTemplate == null) {
                this.viewTemplate = (PageHost) this.getInstance("ViewTemplate");
            }
            return this.viewTemplate;
        }

        public LedData getOrientationData(ValueResolver resolver) {
            if (this.orientationCache == null) {
                this.orientationCache = this.getParam("Orientation");
            }
            return resolveData(this.orientationCache, resolver);
        }

        public String getOrientation() {
            LedData orientationData = this
                    .getOrientationData(getRuntime().getContextStack()
                            .getResolver());
            return resolveStringValue(orientationData, getRuntime().getContextStack()
                    .getResolver(), "Orientation");
        }

        public LedDataSupplier getItems() {
            if (this.items == null) {
                this.items = this.getStackDefinition("Items");
            }
            return this.items;
        }

        public LedData getItemsData() {
            LedDataSupplier sourceData = getItems();
            if (sourceData == null) {
                // Items is required for an update: without it a RuntimeException naming the
                // parameter is thrown.
                throw new RuntimeException(
                        "Failed to generate \"Items\" since it is null");
            }
            return sourceData.getData3();
        }

        @Override
        public PathResolver.Match getMatchFor(String name) {
            if ("DefaultSize".equals(name)) {
                return new PathResolver.SimpleMatch(this.getDefaultSize(),
                        false);
            }
            if ("ViewTemplate".equals(name)) {
                return new PathResolver.SimpleMatch(this.getViewTemplate(),
                        false);
            }
            if ("Items".equals(name)) {
                return new PathResolver.SimpleMatch(this.getItems(), false);
            }
            return PathResolver.SimpleMatch.empty();

        }

        @Override
        public List<Object> getChildren() {
            ArrayList<Object> result = new ArrayList<Object>();
            if (this.getDefaultSize() != null) {
                result.add(this.getDefaultSize());
            }
            if (this.getViewTemplate() != null) {
                result.add(this.getViewTemplate());
            }
            if (this.getItems() != null) {
                result.add(this.getItems());
            }
            return result;
        }

        // fields
        LedData currentItems = null;
        int count = 0;

        /**
         * Child hosts indexed by item position. Entries past the current item count stay allocated
         * but hidden.
         */
        ArrayList<PageHost> childViews = new ArrayList<PageHost>();

        @Override
        protected View createView() {
            LinearLayout result = new LinearLayout(GuiGlobals.getMainFrame().getContext());
            // Only a case-insensitive match of horizontal gives a horizontal layout. Vertical, the
            // default, and any other text all give a vertical one.
            if (this.getOrientation().equalsIgnoreCase("horizontal")) {
                result.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                result.setOrientation(LinearLayout.VERTICAL);
            }
            return result;
        }

        @Override
        public void release() {
            // childViews becomes null here, so attachTo must run again to recreate the list before
            // the next onBeforeUpdate.
            this.items = null;
            this.defaultSize = null;
            this.viewTemplate = null;
            this.orientationCache = null;
            this.childViews = null;
            this.currentItems = null;
            super.release();
        }

        @Override
        public void attachTo(PageHost parent, ViewGroup linearLayout) {
            super.attachTo(parent, linearLayout);
            // A fresh list follows each attach, so hosts from an earlier attachment are not
            // reused.
            this.childViews = new ArrayList<PageHost>();
        }

        @Override
        void onBeforeUpdate() {
            currentItems = getItemsData();

            for (int i = 0; i < currentItems.size(); i++) {
                PageHost childHost;
                // Each item is pushed with its index, so the template can read ViewIndex while it
                // is built, sized and refreshed.
                LedData itemData = withViewIndex(i, currentItems.getChild(i));
                Context2 context = this.getRuntime()
                        .beginStackCall(itemData, false);
                // Example: with 3 items and 1 existing host, index 0 reuses and unhides that host,
                // while indexes 1 and 2 create new template hosts attached to this series' layout.
                if (i >= childViews.size()) {
                    childHost = (PageHost) this.getInstance("ViewTemplate");
                    childHost.attachTo(this,
                            (ViewGroup) this.view);
                    childViews.add(childHost);
                } else {
                    childHost = childViews.get(i);
                    childHost.setHidden(false);
                }
                try {
                    int[] margins = childHost.getLocation();
                    // Sizes start as MATCH_PARENT. A non-zero page width or height is taken as dp
                    // and converted to pixels, so a zero keeps the child filling the parent in
                    // that direction.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    if (childHost.getPageWidth() != 0) {
                        layoutParams.width = GuiGlobals.dpToPx(childHost.getPageWidth());
                    }
                    if (childHost.getPageHeight() != 0) {
                        layoutParams.height = GuiGlobals.dpToPx(childHost.getPageHeight());
                    }
                    // The four location values are applied in setMargins order: left, top, right,
                    // bottom.
                    layoutParams.setMargins(margins[0], margins[1], margins[2], margins[3]);
                    childHost.getPageView().setLayoutParams(layoutParams);
                    childHost.refresh();
                } finally {
                    // Ends the item's stack call even if sizing or refresh throws.
                    getRuntime().endStackCall(context);
                }
            }
            // Example: with 5 hosts and 2 items, hosts 2, 3 and 4 are hidden and kept for a later
            // update with more items.
            for (int i = currentItems.size(); i < childViews.size(); i++) {
                childViews.get(i).setHidden(true);
            }
        }

        LedData withViewIndex(int index, LedData data) {
            HashMap<String, LedData> vm = new HashMap<String, LedData>();
            // Locale.ROOT keeps the index in plain ASCII digits whatever the device locale, so
            // index 12 is stored as "12".
            vm.put("ViewIndex", LedData.fromObject(String.format(Locale.ROOT, "%d", index)));
            // The one-entry map holding ViewIndex is converted to data and appended as a child of
            // the item's data.
            return data.appendChild(LedData.fromObject(vm));
        }
    }

}
