/*
 * Wraps the data generated by a single Source definition as the only element of a list. The Source
 * supplier is found through getStackDefinition and cached once non-null. getMatchFor and
 * getChildren expose it, and doGenerate reads its data through getSourceData on each generation.
 */
package led.types;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

/**
 * Wraps the data of the "Source" child into a single-element list.
 */
public class WrapSource extends InstanceFactory
{
    public static class WrapSourceNode extends GenerateStep implements LedDataSupplier
    {
        public WrapSourceNode(InstanceFactory definition, LedData data, Instance context)
        {
            super(definition, data, context);
        }

        /**
         * Cached once found. While the lookup returns null, it is repeated on every call.
         */
        private LedDataSupplier source;
        public LedDataSupplier getSource()
        {
            if (source == null) source = getStackDefinition("Source");
            return source;
        }

        public LedData getSourceData()
        {
            LedDataSupplier definition = getSource();
            // A missing Source throws instead of producing an empty list, so generation requires
            // the definition.
            if (definition == null) throw new RuntimeException("Failed to generate \"Source\" since it is null");
            return definition.getData3();
        }

        @Override
        public Match getMatchFor(String member)
        {
            Match child;
            if ("Source".equals(member))
            {
                child = new SimpleMatch(getSource(), false);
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
            if (getSource() != null) result.add(getSource());
            return result;
        }

        @Override
        public LedData doGenerate()
        {
            ArrayList<LedData> result = new ArrayList<LedData>();
            // The ArrayList holds the source data as its single element even when that data is
            // itself a list, so nothing is flattened at this step.
            result.add(getSourceData());
            // fromObject turns the Java list into data, and the cast selects the Object-parameter
            // overload.
            return LedData.fromObject((Object) result);
        }
    }

    @Override
    public Instance instantiate(LedData data, Instance context)
    {
        WrapSourceNode cx = new WrapSourceNode(this, data, context);
        cx.initialize();
        return cx;
    }
}
