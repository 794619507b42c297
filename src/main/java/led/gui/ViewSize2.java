/*
 * Creates size elements that reuse ViewSize's Width and Height reading, with the same -1 defaults
 * appended as a child of the given data.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.util.PathResolver;
import led.xml.LedXmlException;

/**
 * Factory with the same -1 width and height defaults as ViewSize. Its instance is a ViewSize
 * instance, so it can stand as a view's Size.
 */
public class ViewSize2 extends InstanceFactory {

    public ViewSize2() {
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
        // Defaults are parsed by this factory itself, not taken from ViewSize.
        data = data.appendChild(defaults);
        ScopedElement instance = new ViewSize2Instance(this, data,
                parentInstance);
        instance.initialize();
        return instance;
    }

    // ////////////////////////////////////////////////////////////////
    public static class ViewSize2Instance extends ViewSize.ViewSizeInstance {

        /**
         * Only passes its arguments on; all parameter reading comes from ViewSizeInstance.
         */
        public ViewSize2Instance(InstanceFactory factory, LedData data,
                Instance parentInstance) {
            super(factory, data, parentInstance);
        }

        /**
         * As in the parent, every path lookup gets an empty match.
         */
        @Override
        public PathResolver.Match getMatchFor(String name) {
            return PathResolver.SimpleMatch.empty();

        }

        @Override
        public List<Object> getChildren() {
            // No children are listed, matching the parent's behaviour.
            ArrayList<Object> result = new ArrayList<Object>();
            return result;
        }

    };

}
