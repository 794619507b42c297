/*
 * Generate step that turns the data delivered by its Source into XML text and returns it wrapped
 * as LED data. The factory parses a fixed set of defaults once and appends them to each step's
 * data before building a ToXmlNode. The node reads MainTag, InnerTag and AddNewLines lazily and
 * resolves them against the runtime's current resolver on each call. doGenerate pulls the Source
 * data first, then either builds an element named by MainTag or, when MainTag is empty, emits the
 * source as a plain string or a serialized tree.
 */
package led.crux;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.Element;
import led.xml.LedXmlException;

/**
 * Generate function which converts a data tree to XML.
 */
public class ToXml extends InstanceFactory {

    /**
     * Parsed once per factory: MainTag and InnerTag default to empty strings, AddNewLines to
     * False, and Source to a crux.AsInput step. It stays null if parsing fails, after the
     * exception has been reported.
     */
    private LedData defaults;

    public ToXml() {
        try {
            defaults = LedData.LedDataParser
                    .parseXml("<Defaults InnerTag=\"\" AddNewLines=\"False\" MainTag=\"\">"
                            + "<Source t=\"crux.AsInput\"/></Defaults>");
        } catch (LedXmlException ex) {
            LedReporter.getReporter().reportException(ex);
        }
    }

    @Override
    public Instance instantiate(LedData t, Instance parent) {
        // The shared defaults are appended as a child of the step's own data, so every parameter
        // the node reads has a default entry available.
        LedData data = t.appendChild(defaults);
        ScopedElement s = new ToXmlNode(this, data, parent);
        s.initialize();
        return s;
    }

    /**
     * Node created per use of the step. Its parameter fields start null and are filled on first
     * access.
     */
    public static class ToXmlNode extends GenerateStep implements LedDataSupplier {

        /**
         * Cached supplier of the input data, looked up by name through getStackDefinition on first
         * use.
         */
        private LedDataSupplier source;
        /**
         * The three fields below hold the raw parameter objects from getParam. Only the lookup is
         * cached; resolveData runs again on every call, so the value can follow the resolver in
         * effect at that moment.
         */
        private Object mainTag;
        private Object innerTag;
        private Object addNewLines;

        public ToXmlNode(InstanceFactory factory, LedData t, Instance parent) {
            super(factory, t, parent);
        }

        /**
         * Get the value of the Source.
         * 
         */
        public LedDataSupplier getSource() {

            if (source == null) {
                source = getStackDefinition("Source");
            }

            return source;
        }

        /**
         * Throws a RuntimeException rather than returning null when no Source supplier exists, so
         * doGenerate never sees a null source.
         */
        public LedData getSourceData() {

            LedDataSupplier supp = getSource();
            if (supp != null) {
                return supp.getData3();
            } else {
                throw new RuntimeException(
                        "Failed to generate \"Source\" since it is null");
            }
        }

        /**
         * Get the value of the MainTag.
         */
        public LedData getMainTagData(ValueResolver resolver) {

            if (mainTag == null) {
                mainTag = getParam("MainTag");
            }

            return resolveData(mainTag, resolver);
        }

        /**
         * Get the value of the MainTag.
         */
        public String getMainTag() {
            // The same resolver is passed both to resolve the data and to read its string value.
            return resolveStringValue(getMainTagData(getRuntime().getContextStack().getResolver()),
                    getRuntime().getContextStack().getResolver(), "MainTag");
        }

        /**
         * Get the value of the InnerTag.
         */
        public LedData getInnerTagData(ValueResolver resolver) {

            if (innerTag == null) {
                innerTag = getParam("InnerTag");
            }

            return resolveData(innerTag, resolver);
        }

        /**
         * Get the value of the InnerTag.
         */
        public String getInnerTag() {
            return resolveStringValue(getInnerTagData(getRuntime().getContextStack().getResolver()),
                    getRuntime().getContextStack().getResolver(), "InnerTag");
        }

        /**
         * Get the value of the AddNewLines.
         */
        public LedData getAddNewLinesData(ValueResolver resolver) {

            if (addNewLines == null) {
                addNewLines = getParam("AddNewLines");
            }

            return resolveData(addNewLines, resolver);
        }

        /**
         * Get the value of the AddNewLines.
         */
        public boolean isAddNewLines() {
            return resolveBoolean(getAddNewLinesData(getRuntime().getContextStack().getResolver()),
                    getRuntime().getContextStack().getResolver(), "AddNewLines");
        }

        /**
         * Only "Source" is addressable as a path step below this node; any other name yields an
         * empty match.
         */
        @Override
        public PathResolver.Match getMatchFor(String name) {
            if ("Source".equals(name)) {
                return new PathResolver.SimpleMatch(getSource(), false);
            } else {
                return PathResolver.SimpleMatch.empty();
            }
        }

        /**
         * The list holds at most one entry, the Source supplier, and is empty when there is none.
         */
        @Override
        public List<Object> getChildren() {
            List<Object> r = new ArrayList<Object>();
            if (getSource() != null)
                r.add(getSource());
            return r;
        }

        @Override
        public LedData doGenerate() {

            // All four inputs are read before any branching, so a missing Source fails here even
            // when the later branch would not use it.
            LedData source = getSourceData();
            String mainTag = getMainTag();
            String innerTag = getInnerTag();
            boolean addNewLines = isAddNewLines();

            String result;

            // Example: MainTag "Rows", InnerTag "Row" and a source with three children give an
            // element "Rows" whose three direct children are all renamed "Row".
            if (!mainTag.isEmpty()) {

                if (source.size() == 1 && innerTag.isEmpty()) {
                    // With exactly one child and no InnerTag, that child
                    // becomes the root of the generated XML element.
                    source = source.getChild(0);
                }

                Element e = LedData.toXmlElement(source, mainTag);

                // Renaming touches only direct children of the element; deeper descendants keep
                // their names.
                if (!innerTag.isEmpty()) {
                    for (int i = 0; i < e.getChildCount(); ++i) {
                        e.getChildAt(i).setName(innerTag);
                    }
                }

                // AddNewLines true uses the element's own toString; false uses toFormattedString
                // with an empty prefix and false as the flag.
                if (addNewLines) {
                    result = e.toString();
                } else {
                    result = e.toFormattedString("", false);
                }
            } else {
                // With no MainTag, a leaf source is resolved to its string value through the
                // current resolver, with no default string. Any other source is serialized as a
                // whole.
                if (source.isLeaf()) {
                    result = getRuntime().getContextStack().getResolver().resolveString(source, (String) null);
                } else {
                    result = LedData.LedDataSerializer.toXmlString(source);
                }
            }

            // Whichever branch ran, the text is returned as LED data, not as an XML node.
            return LedData.fromObject(result);
        }

    }
}
