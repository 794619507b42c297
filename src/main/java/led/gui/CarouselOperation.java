/*
 * Creates an initialized CarouselOperationNode, an action step with no children and no named
 * lookups, whose doAct does nothing and returns null.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.ScopedElement;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

public class CarouselOperation extends InstanceFactory {

    @Override
    public Instance instantiate(LedData context, Instance parent) {
        ScopedElement ret = new CarouselOperationNode(this, context, parent);
        ret.initialize();
        return ret;
    }

    public static class CarouselOperationNode extends ActStep implements LedDataSource {

        public CarouselOperationNode(InstanceFactory factory, LedData context, Instance parent) {
            super(factory, context, parent);
        }

        @Override
        public Match getMatchFor(String name) {
            // No names resolve here, so any lookup through this node gets an empty match.
            return SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() {
            List<Object> ret = new ArrayList<Object>();
            return ret;
        }

        @Override
        public LedData doAct() {
            // Returns null rather than LedData.empty(), so callers using the result must handle
            // null.
            return null;
        }

    }

}
