/*
 * Describes a view offset with numeric X and Y positions and XAlign and YAlign string settings.
 * The factory appends defaults for all four parameters (X and Y are 0) as a child of the given
 * data and creates an initialized instance. Each parameter's raw value is fetched once and cached,
 * then resolved against the current context stack on every read. X and Y are converted to doubles
 * and the align settings to strings. The instance exposes no named children or path matches.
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

public class ViewOffset extends InstanceFactory {

    public ViewOffset() {
        try {
            defaults = LedData.LedDataParser
                    .parseXml("<Defaults XAlign=\"\" Y=\"0\" X=\"0\" YAlign=\"\"/>");
        } catch (LedXmlException e) {
            LedReporter.getReporter().reportException(e);
        }
    }

    private LedData defaults;

    @Override
    public Instance instantiate(LedData data, Instance parentInstance) {
        // The data passed in is replaced by the result of appending the defaults, and that
        // combined data is what the instance is built on.
        data = data.appendChild(defaults);
        ScopedElement instance = new ViewOffsetInstance(this, data,
                parentInstance);
        instance.initialize();
        return instance;
    }

    // ////////////////////////////////////////////////////////////////
    public static class ViewOffsetInstance extends ScopedElement {

        /**
         * The four caches hold unresolved parameter objects. A parameter missing from the data
         * leaves its cache null, so getParam is tried again on the next read.
         */
        private Object xAlignCache;
        private Object yAlignCache;
        private Object xCache;
        private Object yCache;

        public ViewOffsetInstance(InstanceFactory factory, LedData data,
                Instance parentInstance) {
            super(factory, data, parentInstance);
        }

        // param X
        public LedData getXData(ValueResolver resolver) {
            if (this.xCache == null) {
                this.xCache = this.getParam("X");
            }
            return resolveData(this.xCache, resolver);
        }

        public double getX() {
            LedData xData = this
                    .getXData(getRuntime().getContextStack().getResolver());
            // Both the data lookup and the conversion to double use the resolver from the current
            // context stack, so X can differ between calls when the stack changes.
            return resolveDouble(xData, getRuntime().getContextStack().getResolver(), "X");
        }

        // param Y
        public LedData getYData(ValueResolver resolver) {
            if (this.yCache == null) {
                this.yCache = this.getParam("Y");
            }
            return resolveData(this.yCache, resolver);
        }

        public double getY() {
            LedData yData = this
                    .getYData(getRuntime().getContextStack().getResolver());
            // Y follows the same resolve-on-every-read path as X, with its own cache.
            return resolveDouble(yData, getRuntime().getContextStack().getResolver(), "Y");
        }

        // param XAlign
        public LedData getXAlignData(ValueResolver resolver) {
            if (this.xAlignCache == null) {
                this.xAlignCache = this.getParam("XAlign");
            }
            return resolveData(this.xAlignCache, resolver);
        }

        public String getXAlign() {
            LedData xAlignData = this
                    .getXAlignData(getRuntime().getContextStack().getResolver());
            // The align value stays a string; both lookups use the current context stack's
            // resolver, as for X and Y.
            return resolveStringValue(xAlignData, getRuntime().getContextStack().getResolver(),
                    "XAlign");
        }

        // param YAlign
        public LedData getYAlignData(ValueResolver resolver) {
            if (this.yAlignCache == null) {
                this.yAlignCache = this.getParam("YAlign");
            }
            return resolveData(this.yAlignCache, resolver);
        }

        public String getYAlign() {
            LedData yAlignData = this
                    .getYAlignData(getRuntime().getContextStack().getResolver());
            return resolveStringValue(yAlignData, getRuntime().getContextStack().getResolver(),
                    "YAlign");
        }

        @Override
        public PathResolver.Match getMatchFor(String name) {
            // Path lookups into an offset always come back empty.
            return PathResolver.SimpleMatch.empty();

        }

        @Override
        public List<Object> getChildren() {
            // An offset has no child elements, so a new empty list is returned on each call.
            ArrayList<Object> result = new ArrayList<Object>();
            return result;
        }
    };

}
