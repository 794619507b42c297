/*
 * Builds a LedDataMap from StringProperty children, turning each property's resolved Value string
 * into data named by its resolved Name. getProperties resolves the Property instances once and
 * caches them, and member lookup, children and generation all use that list. Unlike StringDataMap,
 * there is no IgnoreEmpty filter, so every property is stored.
 */
package led.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedList;
import led.util.FileUtil;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

public class StringMap extends InstanceFactory
{
    public static class StringMapNode extends GenerateStep implements LedDataSupplier
    {
        public StringMapNode(InstanceFactory definition, LedData data, Instance context)
        {
            super(definition, data, context);
        }

        private LedList.ValueList<StringProperty.StringPropertyNode> properties;
        public @SuppressWarnings("unchecked") LedList.ValueList<StringProperty.StringPropertyNode> getProperties()
        {
            if (properties == null)
            {
                // The unchecked cast assumes every resolved instance is a StringPropertyNode,
                // since doGenerate calls its getPropertyName and getValue.
                ArrayList<StringProperty.StringPropertyNode> instances = (ArrayList<StringProperty.StringPropertyNode>)FileUtil.cast(resolveInstances("led.types.StringProperty", "Property"));
                properties = new LedList.ValueList<StringProperty.StringPropertyNode>(instances);
            }
            return properties;
        }

        @Override
        public Match getMatchFor(String member)
        {
            Match child;
            if ("Property".equals(member))
            {
                ArrayList<Object> matches = new ArrayList<Object>();
                for (StringProperty.StringPropertyNode instance : getProperties()) matches.add(instance);
                child = new SimpleMatch(matches, true);
            }
            else
            {
                child = SimpleMatch.empty();
            }
            return child;
        }

        @Override
        public List<Object> getChildren()
        {
            ArrayList<Object> result = new ArrayList<Object>();
            for (StringProperty.StringPropertyNode instance : getProperties()) result.add(instance);
            return result;
        }

        /**
         * Names and values are resolved again on each call. A repeated name keeps only the last
         * property's value, for example A=1 then A=2 gives A=2.
         */
        @Override
	public LedData doGenerate()
	{
            HashMap<String, LedData> properties2 = new HashMap<String, LedData>();
            for (StringProperty.StringPropertyNode prop : getProperties())
            {
                String name = prop.getPropertyName();
                // The two-argument fromObject builds the data from the resolved string and is
                // passed the property name as well.
                LedData data = LedData.fromObject(prop.getValue(), name);
                properties2.put(name, data);
            }
            // The HashMap has no defined iteration order, so property order is not carried into
            // the map.
            return new LedData.LedDataMap(properties2);
	}
    }

    @Override
    public Instance instantiate(LedData data, Instance context)
    {
        StringMapNode s = new StringMapNode(this, data, context);
        s.initialize();
        return s;
    }
}
