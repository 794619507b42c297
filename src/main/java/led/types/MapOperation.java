/*
 * Edits map data that implements LedDataEditor, chosen by a case-insensitive Operation name.
 * AddToMap, ReplaceMap and ReplaceValues copy every key of the Values data into the map.
 * RemoveValue, SetValue and AddValues act on the single key named by the Key parameter. Map and
 * Values come from getStackDefinition and are cached once found. Operation and Key are cached raw
 * and resolved against the runtime's current resolver on each call. A wrong map type or unknown
 * operation is reported through the context stack and yields null data.
 */
package led.types;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedDataSupplier;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

public class MapOperation extends InstanceFactory
{
    public static class MapOperationNode extends ActStep implements LedDataSource
    {
        public MapOperationNode(InstanceFactory definition, LedData data, Instance context)
        {
            super(definition, data, context);
        }

        private Object operation;
        public LedData getOperationValue(ValueResolver resolver)
        {
            if (operation == null) operation = getParam("Operation");
            return resolveData(operation, resolver);
        }

        public String getOperationName()
        {
            return resolveStringValue(getOperationValue(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Operation");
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
         * Key is only resolved by RemoveValue, SetValue and AddValues; the other operations never
         * read it.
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

        /**
         * RemoveValue never reads Values. For every other operation, getValuesData throws when no
         * Values definition is found.
         */
        private LedDataSupplier values;
        public LedDataSupplier getValues()
        {
            if (values == null) values = getStackDefinition("Values");
            return values;
        }

        public LedData getValuesData()
        {
            LedDataSupplier definition = getValues();
            if (definition == null) throw new RuntimeException("Failed to generate \"Values\" since it is null");
            return definition.getData3();
        }

        @Override
        public Match getMatchFor(String member)
        {
            Match child;
            if ("Map".equals(member))
            {
                child = new SimpleMatch(getMap(), false);
            }
            else if ("Values".equals(member))
            {
                child = new SimpleMatch(getValues(), false);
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
            if (getMap() != null) result.add(getMap());
            if (getValues() != null) result.add(getValues());
            return result;
        }

        @Override
        protected LedData doAct()
        {
            // The map is fetched before the operation name, so a missing Map throws even for an
            // unsupported operation.
            LedData mapData = getMapData();
            if (!(mapData instanceof LedData.LedDataEditor))
            {
                getRuntime().getContextStack().reportError("Map is not LedDataEditable");
                return LedData.fromObject((Object) null);
            }
            LedData.LedDataEditor editor = (LedData.LedDataEditor)mapData;
            String operationName = getOperationName();
            // ReplaceMap empties the map before its values are put in below
            if (operationName.equalsIgnoreCase("ReplaceMap")) editor.clear();
            // AddToMap uses addValue, while ReplaceMap and ReplaceValues use put. Each match value
            // is cast to LedData, so a value of another type throws ClassCastException.
            if (operationName.equalsIgnoreCase("AddToMap"))
            {
                LedData data = getValuesData();
                for (String key : data.getKeys())
                {
                    editor.addValue(key, (LedData) data.getMatchFor(key).getValue());
                }
            }
            else if (operationName.equalsIgnoreCase("ReplaceMap") || operationName.equalsIgnoreCase("ReplaceValues"))
            {
                // ReplaceValues skips the clear, so map keys absent from Values are not touched in
                // this loop. ReplaceMap arrives here with the map already cleared.
                LedData data = getValuesData();
                for (String key : data.getKeys())
                {
                    editor.put(key, (LedData) data.getMatchFor(key).getValue());
                }
            }
            else if (operationName.equalsIgnoreCase("RemoveValue"))
            {
                editor.remove2(getKeyName());
            }
            else if (operationName.equalsIgnoreCase("SetValue"))
            {
                // The whole Values data is stored under the one key. AddValues, by contrast,
                // passes Values as a list of children.
                editor.put(getKeyName(), getValuesData());
            }
            else if (operationName.equalsIgnoreCase("AddValues"))
            {
                editor.putChildren(getKeyName(), getValuesData().toList());
            }
            else
            {
                // No edit has happened by this point. The only change made before dispatch is the
                // clear, and that runs only for ReplaceMap, which is a handled operation.
                getRuntime().getContextStack().reportError("Operation of type: " + operationName + ", is not supported by map.");
                return LedData.fromObject((Object) null);
            }
            return LedData.fromObject((Object) null);
        }
    }

    @Override
    public Instance instantiate(LedData data, Instance context)
    {
        MapOperationNode cx = new MapOperationNode(this, data, context);
        cx.initialize();
        return cx;
    }
}
