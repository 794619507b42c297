/*
 * Describes a numeric view size. The factory appends defaults of -1 for Width and Height as a
 * child of the given data and creates an initialized ViewSizeInstance. Each dimension's raw
 * parameter is fetched once and cached, then resolved to a double through the current context
 * stack on every read. The instance has no named children and answers every path lookup with an
 * empty match.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class ViewSize extends InstanceFactory {

    public ViewSize() {
        try {
            defaults = LedData.LedDataParser
                    .parseXml("<Defaults Height=\"-1\" Width=\"-1\"/>");
        } catch (LedXmlException e) {
            LedReporter.getReporter().reportException(e);
        }
    }

    private LedData defaults;

    @Override
    public Instance instantiate(LedData data, Instance parentInstance) {
        // The instance is built on the combined data with the defaults appended.
        data = data.appendChild(defaults);
        ScopedElement instance = new ViewSizeInstance(this, data,
                parentInstance);
        instance.initialize();
        return instance;
    }

    // ////////////////////////////////////////////////////////////////
    public static class ViewSizeInstance extends ScopedElement {

        /**
         * Hold unresolved parameter objects. A null here means either not fetched yet or not
         * found, and both cases retry getParam on the next read.
         */
        private Object heightCache;
        private Object widthCache;

        public ViewSizeInstance(InstanceFactory factory, LedData data,
                Instance parentInstance) {
            super(factory, data, parentInstance);
        }

        // param Width
        public LedData getWidthData(ValueResolver resolver) {
            if (this.widthCache == null) {
                this.widthCache = this.getParam("Width");
            }
            return resolveData(this.widthCache, resolver);
        }

        public double getWidth() {
            LedData widthData = this.getWidthData(getRuntime()
                    .getContextStack().getResolver());
            // Resolving on each call lets the width follow whatever the context stack holds at
            // that moment.
            return resolveDouble(widthData, getRuntime().getContextStack().getResolver(),
                    "Width");
        }

        // param Height
        public LedData getHeightData(ValueResolver resolver) {
            if (this.heightCache == null) {
                this.heightCache = this.getParam("Height");
            }
            return resolveData(this.heightCache, resolver);
        }

        public double getHeight() {
            LedData heightData = this.getHeightData(getRuntime()
                    .getContextStack().getResolver());
            // Height is resolved the same way as width, through its own cache.
            return resolveDouble(heightData, getRuntime().getContextStack().getResolver(),
                    "Height");
        }

        @Override
        public PathResolver.Match getMatchFor(String name) {
            // Path lookups into a size always come back empty.
            return PathResolver.SimpleMatch.empty();

        }

        @Override
        public List<Object> getChildren() {
            // A size has no child elements, so a new empty list is returned on each call.
            ArrayList<Object> result = new ArrayList<Object>();
            return result;
        }
    };

}
