/*
 * Edits a LedDataListEditable in place, chosen by a case-insensitive Operation name: SetItem,
 * DeleteItem, AddToList or ReplaceList. The List and Values suppliers come from
 * getStackDefinition, and Operation and Index come from getParam. Each raw lookup is cached in a
 * field, but parameters are resolved again against the runtime's current resolver on every call.
 * doAct fetches the list, checks its type, then dispatches. A wrong type or unsupported operation
 * is reported through the context stack and yields null data instead of an exception.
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

public class ListOperation extends InstanceFactory
{
    public static class ListOperationNode extends ActStep implements LedDataSource
    {
        public ListOperationNode(InstanceFactory definition, LedData data, Instance context)
        {
            super(definition, data, context);
        }

        /**
         * Holds the raw parameter, not its resolved value, so every call resolves it again. While
         * getParam returns null, the lookup is retried on each call.
         */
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

        /**
         * Cached once found. While getStackDefinition returns null, the lookup repeats on every
         * call and getListData throws.
         */
        private LedDataSupplier list;
        public LedDataSupplier getList()
        {
            if (list == null) list = getStackDefinition("List");
            return list;
        }

        public LedData getListData()
        {
            LedDataSupplier definition = getList();
            if (definition == null) throw new RuntimeException("Failed to generate \"List\" since it is null");
            return definition.getData3();
        }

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

        private Object index;
        public LedData getIndexValue(ValueResolver resolver)
        {
            if (index == null) index = getParam("Index");
            return resolveData(index, resolver);
        }

        /**
         * Index is only resolved for SetItem and DeleteItem, so the other operations need no Index
         * parameter.
         */
        public int getIndex()
        {
            return resolveInteger(getIndexValue(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Index");
        }

        @Override
        public Match getMatchFor(String member)
        {
            Match child;
            if ("List".equals(member))
            {
                child = new SimpleMatch(getList(), false);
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
            if (getList() != null) result.add(getList());
            if (getValues() != null) result.add(getValues());
            return result;
        }

        @Override
        protected LedData doAct()
        {
            // The list is fetched before the operation name is read, so a missing List throws even
            // when the operation is unsupported.
            LedData listData = getListData();
            if (!(listData instanceof LedData.LedDataListEditable))
            {
                getRuntime().getContextStack().reportError("List is not LedDataListEditable");
                return LedData.fromObject((Object) null);
            }
            LedData.LedDataListEditable editable = (LedData.LedDataListEditable)listData;
            String operationName = getOperationName();
            if (operationName.equalsIgnoreCase("SetItem"))
            {
                // The whole Values data becomes one element at the index. ArrayList.set needs 0 <=
                // index < size and throws IndexOutOfBoundsException otherwise, for example index 2
                // on a two-item list.
                int index = getIndex();
                LedData data = getValuesData();
                editable.asArrayList().set(index, data);
                return LedData.fromObject((Object) null);
            }
            if (operationName.equalsIgnoreCase("DeleteItem"))
            {
                int index = getIndex();
                // The removed element is returned, wrapped, as this step's result. The same index
                // range as SetItem applies.
                Object sourceList = editable.asArrayList().remove(index);
                return LedData.fromObject(sourceList);
            }
            // ReplaceList empties the list first, then both it and AddToList append the values
            if (operationName.equalsIgnoreCase("ReplaceList"))
            {
                editable.asArrayList().clear();
            }
            else if (!operationName.equalsIgnoreCase("AddToList"))
            {
                getRuntime().getContextStack().reportError("Operation of type: " + operationName + ", is not supported by list.");
                return LedData.fromObject((Object) null);
            }
            // Values is read as a list: children 0 to size-1 are appended in order. For example,
            // list [a, b] with values [c, d] becomes [a, b, c, d] for AddToList and [c, d] for
            // ReplaceList.
            LedData data = getValuesData();
            for (int i = 0; i < data.size(); i++)
            {
                editable.asArrayList().add(data.getChild(i));
            }
            return LedData.fromObject((Object) null);
        }
    }

    @Override
    public Instance instantiate(LedData data, Instance context)
    {
        ListOperationNode cx = new ListOperationNode(this, data, context);
        cx.initialize();
        return cx;
    }
}
