/*
 * Holds an XML fragment description made of a TagName parameter and a Nodes child, both looked up
 * lazily. The factory wraps the given data directly in an XmlPartNode, with no defaults appended,
 * and initializes it. The node exposes Nodes for path resolution and as its only child, and
 * resolves TagName against the runtime's current resolver on each read.
 */
package led.crux;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver;

/**
 * XmlPart gadget.
 * 
 *
 */
public class XmlPart extends InstanceFactory {

    @Override
    public Instance instantiate(LedData t, Instance parent) {
        // The step's data is passed through as given; a missing TagName or Nodes has no fallback
        // here.
        ScopedElement s = new XmlPartNode(this, t, parent);
        s.initialize();
        return s;
    }

    /**
     * Extends ScopedElement rather than a generate step, so this class itself produces no data.
     */
    public static class XmlPartNode extends ScopedElement {

        /**
         * Raw TagName parameter and Nodes supplier, each fetched on first access and cached.
         */
        private Object tagName;
        private LedDataSupplier nodes;

        public XmlPartNode(InstanceFactory factory, LedData t, Instance parent) {
            super(factory, t, parent);
        }


        public LedData getTagNameData(ValueResolver resolver) {

            if (tagName == null) {
                tagName = getParam("TagName");
            }

            return resolveData(tagName, resolver);
        }

        public String getTagName() {
            return resolveStringValue(getTagNameData(getRuntime().getContextStack().getResolver()),
                    getRuntime().getContextStack().getResolver(), "TagName");
        }

        public LedDataSupplier getNodes() {

            if (nodes == null) {
                nodes = getStackDefinition("Nodes");
            }

            return nodes;
        }

        /**
         * Only "Nodes" is addressable below this node; other names give an empty match.
         */
        @Override
        public PathResolver.Match getMatchFor(String name) {
            if ("Nodes".equals(name)) {
                return new PathResolver.SimpleMatch(getNodes(), false);
            } else {
                return PathResolver.SimpleMatch.empty();
            }
        }

        @Override
        public List<Object> getChildren() {
            // Contains the Nodes supplier when present, otherwise the list is empty.
            List<Object> r = new ArrayList<Object>();
            if (getNodes() != null)
                r.add(getNodes());
            return r;
        }
    }
}
