/*
 * Holds a Name and a Value, both plain parameters resolved as strings, for StringMap to collect
 * into a map. Raw parameters are cached in fields on first lookup and resolved against the
 * runtime's current resolver on every call. As a result, getPropertyName and getValue can return
 * different strings if the resolver changes. The node has no addressable members or children.
 */
package led.types;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

public class StringProperty extends InstanceFactory
{
    public static class StringPropertyNode extends ScopedElement
    {
        public StringPropertyNode(InstanceFactory definition, LedData data, Instance context)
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
         * Value here is a parameter resolved to a string, unlike StringDataProperty, whose Value
         * is an instance definition.
         */
        private Object value;
        public LedData getValueNode(ValueResolver resolver)
        {
            if (value == null) value = getParam("Value");
            return resolveData(value, resolver);
        }

        public String getValue()
        {
            return resolveStringValue(getValueNode(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Value");
        }

        @Override
        public Match getMatchFor(String member)
        {
            return SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren()
        {
            return new ArrayList<Object>();
        }
    }

    @Override
    public Instance instantiate(LedData data, Instance context)
    {
        StringPropertyNode s = new StringPropertyNode(this, data, context);
        s.initialize();
        return s;
    }
}
