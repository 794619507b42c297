/*
 * Defines a named property whose value comes from a Value definition, plus an IgnoreEmpty flag
 * that StringDataMap reads when building its map. The factory parses a defaults element with
 * IgnoreEmpty set to False once, in its constructor. instantiate appends those defaults to each
 * instance's data before building the node. The node caches its raw Name and IgnoreEmpty
 * parameters and its Value definition, and resolves the parameters against the current resolver on
 * each call.
 */
package led.types;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

public class StringDataProperty extends InstanceFactory
{
    public StringDataProperty()
    {
        LedData data = null;
        try
        {
            // Parsed once per factory, so the same defaults object is appended for every node this
            // factory creates.
            data = LedData.LedDataParser.parseXml("<Defaults IgnoreEmpty=\"False\"/>");
        }
        catch (LedXmlException exc)
        {
            // On a parse failure the exception is reported and defaults stays null.
            LedReporter.getReporter().reportException(exc);
        }
        this.defaults = data;
    }

    private LedData defaults;

    public static class StringDataPropertyNode extends ScopedElement
    {
        public StringDataPropertyNode(InstanceFactory definition, LedData data, Instance context)
        {
            super(definition, data, context);
        }

        private Object name;
        public LedData getNameValue(ValueResolver resolver)
        {
            if (name == null) name = getParam("Name");
            return resolveData(name, resolver);
        }

        public String getPropertyName()
        {
            return resolveStringValue(getNameValue(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Name");
        }

        /**
         * Value is an instance definition, not a string parameter, so consumers generate its data
         * through getData3.
         */
        private LedDataSupplier value;
        public LedDataSupplier getValueNode()
        {
            if (value == null) value = getStackDefinition("Value");
            return value;
        }

        private Object ignoreEmpty;
        public LedData getIgnoreEmptyValue(ValueResolver resolver)
        {
            if (ignoreEmpty == null) ignoreEmpty = getParam("IgnoreEmpty");
            return resolveData(ignoreEmpty, resolver);
        }

        /**
         * Resolved as a boolean on each call, so the flag follows whichever resolver is current at
         * that time.
         */
        public boolean isIgnoreEmpty()
        {
            return resolveBoolean(getIgnoreEmptyValue(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "IgnoreEmpty");
        }

        @Override
        public Match getMatchFor(String member)
        {
            // Only Value is addressable; Name and IgnoreEmpty are parameters.
            return "Value".equals(member) ? new SimpleMatch(getValueNode(), false) : SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren()
        {
            ArrayList<Object> result = new ArrayList<Object>();
            if (getValueNode() != null) result.add(getValueNode());
            return result;
        }
    }

    @Override
    public Instance instantiate(LedData data, Instance context)
    {
        // The node is built on the data with the defaults appended, not on the data as passed in.
        // The defaults hold IgnoreEmpty set to False.
        LedData merged = data.appendChild(this.defaults);
        StringDataPropertyNode s = new StringDataPropertyNode(this, merged, context);
        s.initialize();
        return s;
    }
}
