/*
 * Builds a LedDataMap from StringDataProperty children, where each property contributes its
 * generated Value data under its resolved Name. getProperties resolves the Property instances once
 * and caches them. getMatchFor, getChildren and doGenerate all iterate that cached list. Names,
 * values and IgnoreEmpty flags are resolved again on every doGenerate.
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

public class StringDataMap extends InstanceFactory
{
    public static class StringDataMapNode extends GenerateStep implements LedDataSupplier
    {
        public StringDataMapNode(InstanceFactory definition, LedData data, Instance context)
        {
            super(definition, data, context);
        }

        private LedList.ValueList<StringDataProperty.StringDataPropertyNode> properties;
        public @SuppressWarnings("unchecked") LedList.ValueList<StringDataProperty.StringDataPropertyNode> getProperties()
        {
            if (properties == null)
            {
                // The unchecked cast assumes resolveInstances returns StringDataPropertyNode
                // instances for this type name, since doGenerate calls their property methods.
                ArrayList<StringDataProperty.StringDataPropertyNode> instances = (ArrayList<StringDataProperty.StringDataPropertyNode>)FileUtil.cast(resolveInstances("led.types.StringDataProperty", "Property"));
                properties = new LedList.ValueList<StringDataProperty.StringDataPropertyNode>(instances);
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
                for (StringDataProperty.StringDataPropertyNode instance : getProperties()) matches.add(instance);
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
            for (StringDataProperty.StringDataPropertyNode instance : getProperties()) result.add(instance);
            return result;
        }

        @Override
        public LedData doGenerate()
        {
            // HashMap.put keeps the last stored value per name. Properties X=a then X=b yield X=b,
            // but if the second is empty and ignored, X=a stays.
            HashMap<String, LedData> properties2 = new HashMap<String, LedData>();
            for (StringDataProperty.StringDataPropertyNode prop : getProperties())
            {
                String name = prop.getPropertyName();
                // Each property needs a Value definition, because getData3 is called on it
                // directly.
                LedData data = prop.getValueNode().getData3();
                // The generated data is copied with a null child list and the property name. That
                // copy is both what gets tested for emptiness and what gets stored.
                LedData name2 = data.copyWithChildren((List) null, name);
                // Empty values are skipped when the property asks to ignore them
                if (!prop.isIgnoreEmpty() || !name2.isEmpty()) properties2.put(name, name2);
            }
            // The HashMap has no defined iteration order, so the order of the Property children is
            // not carried into the map.
            LedData.LedDataMap map = new LedData.LedDataMap(properties2);
            return map;
        }
    }

    @Override
    public Instance instantiate(LedData data, Instance context)
    {
        StringDataMapNode s = new StringDataMapNode(this, data, context);
        s.initialize();
        return s;
    }
}
