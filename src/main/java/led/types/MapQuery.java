/*
 * Reads map data without changing it, answering a case-insensitive Query: GetKeys, GetValue,
 * GetAllValues or Contains. The Map supplier comes from getStackDefinition and is cached once
 * found. Query and Key are cached as raw parameters and resolved against the current resolver on
 * each call. doGenerate resolves the query name, fetches the map and requires a LedDataMap before
 * dispatching. A wrong type or unknown query is reported through the context stack and gives null
 * data.
 */
package led.types;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

public class MapQuery extends InstanceFactory
{
    public static class MapQueryNode extends GenerateStep implements LedDataSupplier
    {
        public MapQueryNode(InstanceFactory definition, LedData data, Instance context)
        {
            super(definition, data, context);
        }

        private Object query;
        public LedData getQueryValue(ValueResolver resolver)
        {
            if (query == null) query = getParam("Query");
            return resolveData(query, resolver);
        }

        public String getQueryName()
        {
            return resolveStringValue(getQueryValue(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Query");
        }

        private LedDataSupplier map;
        public LedDataSupplier getMap()
        {
            if (map == null) map = getStackDefinition("Map");
            return map;
        }

        public LedData getMapData()
        {
            LedDataSupplier definition = getMap();
            if (definition == null) throw new RuntimeException("Failed to generate \"Map\" since it is null");
            return definition.getData3();
        }

        /**
         * Key is only resolved for GetValue and Contains; the other queries need no Key parameter.
         */
        private Object key;
        public LedData getKeyValue(ValueResolver resolver)
        {
            if (key == null) key = getParam("Key");
            return resolveData(key, resolver);
        }

        public String getKeyName()
        {
            return resolveStringValue(getKeyValue(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Key");
        }

        @Override
        public Match getMatchFor(String member)
        {
            Match child;
            if ("Map".equals(member))
            {
                child = new SimpleMatch(getMap(), false);
            }
            else
            {
                child = SimpleMatch.empty();
            }
            return child;
        }

        /**
         * Only Map is a child here; Query and Key are parameters, not instances.
         */
        @Override
        public List<Object> getChildren()
        {
            ArrayList<Object> result = new ArrayList<Object>();
            if (getMap() != null) result.add(getMap());
            return result;
        }

        @Override
        public LedData doGenerate()
        {
            // The query is resolved before the map is fetched. As a result, a missing Map throws
            // before an unknown query name gets reported.
            String queryName = getQueryName();
            LedData mapData = getMapData();
            if (!(mapData instanceof LedData.LedDataMap))
            {
                getRuntime().getContextStack().reportError("Map is not LedDataMap");
                return LedData.fromObject((Object) null);
            }
            LedData.LedDataMap map = (LedData.LedDataMap)mapData;
            if (queryName.equalsIgnoreCase("GetKeys"))
            {
                // GetKeys and GetAllValues wrap the map's named children and children through
                // fromObject. GetValue returns the node from getFirstNode without wrapping.
                return LedData.fromObject((Object) map.getNamedChildren());
            }
            if (queryName.equalsIgnoreCase("GetValue"))
            {
                return map.getFirstNode(getKeyName());
            }
            if (queryName.equalsIgnoreCase("GetAllValues"))
            {
                return LedData.fromObject((Object) map.getChildren());
            }
            if (queryName.equalsIgnoreCase("Contains"))
            {
                // Boolean.valueOf boxes the containsKey result so it can pass through fromObject
                // as an Object.
                return LedData.fromObject(Boolean.valueOf(map.containsKey(getKeyName())));
            }
            getRuntime().getContextStack().reportError("Query of type: " + queryName + ", is not supported by map.");
            return LedData.fromObject((Object) null);
        }
    }

    @Override
    public Instance instantiate(LedData data, Instance context)
    {
        MapQueryNode cx = new MapQueryNode(this, data, context);
        cx.initialize();
        return cx;
    }
}
