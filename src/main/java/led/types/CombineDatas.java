/*
 * Builds one data value by chaining appendChild across an ordered set of "Source" child instances.
 * CombineSourcesNode collects those children once through getSources and caches the wrapped list.
 * getMatchFor, getChildren and doGenerate all walk that same list in the same order. The factory's
 * instantiate creates the node and runs initialize() before returning it.
 */
package led.types;

import java.util.ArrayList;
import java.util.List;

import led.core.InstanceFactory;
import led.core.Instance;
import led.core.GenerateStep;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedList;
import led.util.FileUtil;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

/**
 * Combines the data of all "Source" children into one, appending each to the previous result.
 */
public class CombineDatas extends InstanceFactory
{
    public static class CombineSourcesNode extends GenerateStep implements LedDataSupplier
    {
        public CombineSourcesNode(InstanceFactory definition, LedData data, Instance context)
        {
            super(definition, data, context);
        }

        /**
         * Cached list of Source children. It is built on the first getSources call and reused on
         * every later call rather than looked up again.
         */
        private LedList.ObjectList<LedDataSupplier> sources;
        public @SuppressWarnings("unchecked") LedList.ObjectList<LedDataSupplier> getSources()
        {
            if (sources == null)
            {
                // The unchecked cast relies on every Source child being a LedDataSupplier, because
                // doGenerate calls getData3 on each one.
                ArrayList<LedDataSupplier> instances = (ArrayList<LedDataSupplier>)FileUtil.cast(getChildInstances("Source", true));
                sources = new LedList.ObjectList<LedDataSupplier>(instances);
            }
            return sources;
        }

        @Override
        public Match getMatchFor(String member)
        {
            Match child;
            // Source is list-valued, so every cached source goes into one match built with the
            // true flag; any other member name gets an empty match.
            if ("Source".equals(member))
            {
                ArrayList<Object> matches = new ArrayList<Object>();
                for (LedDataSupplier instance : getSources()) matches.add(instance);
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
            for (LedDataSupplier instance : getSources()) result.add(instance);
            return result;
        }

        @Override
        public LedData doGenerate()
        {
            // This is a left fold. For sources A, B, C the result is
            // (A.appendChild(B)).appendChild(C). The first source's data is taken as is, and with
            // no sources the accumulator stays null.
            LedData accumulator = null;
            for (LedDataSupplier source : getSources())
            {
                LedData data = source.getData3();
                if (accumulator != null)
                {
                    data = accumulator.appendChild(data);
                }
                accumulator = data;
            }
            // The cast binds the call to the Object-parameter overload of fromObject.
            return LedData.fromObject((Object) accumulator);
        }
    }

    @Override
    public Instance instantiate(LedData data, Instance context)
    {
        // Construction and initialize() are separate steps, and the node is handed out only after
        // initialize() has run.
        CombineSourcesNode cx = new CombineSourcesNode(this, data, context);
        cx.initialize();
        return cx;
    }
}
