/*
 * Generate step that passes its Source data through unchanged while checking a Condition
 * parameter. When the condition resolves false, the resolved Message is reported as an error on
 * the runtime's context stack. The factory appends defaults, whose only entry is a crux.AsInput
 * Source, before creating a ValidateNode. The node's parameters are looked up lazily and resolved
 * against the current resolver each time they are read.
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
import led.xml.LedXmlException;

/**
 * Validate the provided value via a given Condition Data; when the condition is
 * <em>false</em>, the Message Data is reported. The Source is returned unchanged.
 */
public class Validate extends InstanceFactory {

    /**
     * Parsed once per factory and left null if parsing fails, after the failure is reported.
     */
    private LedData defaults;


    public Validate() {
        try {
            defaults = LedData.LedDataParser.parseXml(""
                    + "<Defaults><Source t=\"crux.AsInput\"/></Defaults>");
        } catch (LedXmlException ex) {
            LedReporter.getReporter().reportException(ex);
        }
    }


    @Override
    public Instance instantiate(LedData t, Instance parent) {
        // Defaults are appended as a child of the step's data before the node is built and
        // initialized.
        LedData data = t.appendChild(defaults);
        ScopedElement s = new ValidateNode(this, data, parent);
        s.initialize();
        return s;
    }

    public static class ValidateNode extends GenerateStep implements LedDataSupplier {

        /**
         * Cached supplier and raw parameter objects. Each is looked up on first use; the two
         * parameters are resolved again on every read.
         */
        private LedDataSupplier source;
        private Object condition;
        private Object message;


        public ValidateNode(InstanceFactory factory, LedData t, Instance parent) {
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
         * Throws a RuntimeException when no Source supplier can be found, instead of returning
         * null.
         */
        public LedData getSourceData() {

            LedDataSupplier supp = getSource();
            if (supp != null) {
                return supp.getData3();
            } else {
                throw new RuntimeException("Failed to generate \"Source\" since it is null");
            }
        }

        /**
         * Get the value of the Condition.
         * 
         */
        public LedData getConditionData(ValueResolver resolver) {

            if (condition == null) {
                condition = getParam("Condition");
            }

            return resolveData(condition, resolver);
        }

        /**
         * Get the value of the Condition as a Boolean.
         * 
         * @return A boolean value.
         */
        public boolean checkCondition() {

            // Re-evaluated on each call, because the cached parameter is resolved again with the
            // current resolver.
            return resolveBoolean(getConditionData(getRuntime().getContextStack().getResolver()),
                    getRuntime().getContextStack().getResolver(), "Condition");
        }

        /**
         * Get the value of the Message.
         */
        public LedData getMessageData(ValueResolver resolver) {

            if (message == null) {
                message = getParam("Message");
            }

            return resolveData(message, resolver);
        }

        /**
         * Get the value of the Message as a String.
         */
        public String getMessage() {
            // Only read when the condition fails, so a Message is not resolved for data that
            // passes.
            return resolveStringValue(getMessageData(getRuntime().getContextStack().getResolver()),
                    getRuntime().getContextStack().getResolver(), "Message");
        }

        /**
         * Only "Source" can be reached as a path step below this node.
         */
        @Override
        public PathResolver.Match getMatchFor(String name) {
            if ("Source".equals(name)) {
                return new PathResolver.SimpleMatch(getSource(), false);
            } else {
                return PathResolver.SimpleMatch.empty();
            }
        }

        @Override
        public List<Object> getChildren() {
            List<Object> r = new ArrayList<Object>();
            if (getSource() != null)
                r.add(getSource());
            return r;
        }

        @Override
        public LedData doGenerate() {

            // The Source is generated before the condition is checked, so its generation runs
            // whether or not validation passes.
            LedData data = getSourceData();
            
            if(!checkCondition()) {
                // A failed check is reported through the context stack's reportError. The method
                // itself does not throw here and goes on to return the data.
                getRuntime().getContextStack().reportError(getMessage());
            }
            
            // The returned value is the same object obtained from the Source, not a copy.
            return data;
        }
    }
}
