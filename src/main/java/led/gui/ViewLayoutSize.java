/*
 * Describes a layout size with SizePriority, Height and Width parameters. The factory appends
 * defaults (priority 0, both sizes none) as a child of the given data and creates an initialized
 * instance. The instance reads Width and Height as strings resolved through the current context
 * stack, and has no named children or path matches.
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

public class ViewLayoutSize extends InstanceFactory {

    public ViewLayoutSize() {
        try {
            defaults = LedData.LedDataParser
                    .parseXml("<Defaults SizePriority=\"0\" Height=\"none\" Width=\"none\"/>");
        } catch (LedXmlException e) {
            LedReporter.getReporter().reportException(e);
        }
    }

    private LedData defaults;

    @Override
    public Instance instantiate(LedData data, Instance parentInstance) {
        // Defaults are appended as a child of the data, rather than wrapping it in a list as the
        // view controller and series factories do.
        data = data.appendChild(defaults);
        ScopedElement instance = new ViewLayoutSizeInstance(this, data,
                parentInstance);
        instance.initialize();
        return instance;
    }

    // ////////////////////////////////////////////////////////////////
    public static class ViewLayoutSizeInstance extends ScopedElement {

        /**
         * Raw parameter objects, fetched once on first use. Each getter call resolves them again
         * against the current resolver; a null result leaves the cache empty, so getParam is
         * retried.
         */
        private Object heightCache;
        private Object widthCache;

        public ViewLayoutSizeInstance(InstanceFactory factory, LedData data,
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

        public String getWidth() {
            LedData widthData = this
                    .getWidthData(getRuntime().getContextStack().getResolver());
            // The value is returned as a string rather than a number, so a non-numeric setting
            // such as the none default passes through as text.
            return resolveStringValue(widthData, getRuntime().getContextStack().getResolver(),
                    "Width");
        }

        // param Height
        public LedData getHeightData(ValueResolver resolver) {
            if (this.heightCache == null) {
                this.heightCache = this.getParam("Height");
            }
            return resolveData(this.heightCache, resolver);
        }

        public String getHeight() {
            LedData heightData = this
                    .getHeightData(getRuntime().getContextStack().getResolver());
            return resolveStringValue(heightData, getRuntime().getContextStack().getResolver(),
                    "Height");
        }

        @Override
        public PathResolver.Match getMatchFor(String name) {
            // No sub-element can be reached by path from this instance.
            return PathResolver.SimpleMatch.empty();

        }

        @Override
        public List<Object> getChildren() {
            // A layout size has no child elements, so a new empty list is returned on each call.
            ArrayList<Object> result = new ArrayList<Object>();
            return result;
        }
    };

}
