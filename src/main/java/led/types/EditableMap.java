/*
 * Generates a new LedDataMapEditable. The node has no parameters, members or children, so
 * getMatchFor and getChildren always return empty results.
 */
package led.types;

import java.util.ArrayList;
import java.util.List;

import led.core.InstanceFactory;
import led.core.Instance;
import led.core.GenerateStep;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

public class EditableMap extends InstanceFactory
{
    public static class EditableMapNode extends GenerateStep implements LedDataSupplier
    {
        public EditableMapNode(InstanceFactory definition, LedData data, Instance context)
        {
            super(definition, data, context);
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

        @Override
        public LedData doGenerate()
        {
            // A new object is created on every call, so each generation starts from its own map
            // instance rather than one shared across calls.
            return new LedData.LedDataMapEditable();
        }
    }

    @Override
    public Instance instantiate(LedData data, Instance context)
    {
        EditableMapNode cx = new EditableMapNode(this, data, context);
        cx.initialize();
        return cx;
    }
}
