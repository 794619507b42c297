/*
 * Implements an action step that finds an InflateIViewController element by name and applies a
 * named operation to it. The "InflateName" and "Operation" parameters are each fetched raw once
 * and resolved to strings against the context stack's resolver on every read. doAct recognises
 * only "Refresh", compared without regard to case, which clears the target's controller so that
 * the next use rebuilds it. Any other operation name is reported as an error, and both paths
 * return an empty LedData.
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
import led.core.ValueResolver;
import led.util.PathResolver;

public class InflateIViewControllerOperation extends InstanceFactory {
    @Override
    public Instance instantiate(LedData data, Instance parent) {
        ScopedElement e = new InflateIViewControllerOperationInstance(this, data, parent);
        e.initialize();
        return e;
    }

    public static class InflateIViewControllerOperationInstance extends ActStep implements LedDataSource
    {
        /**
         * Raw parameter values, fetched by getParam on first access and cached; resolution is
         * repeated each time.
         */
        private Object operation;
        private Object inflateName;

        public InflateIViewControllerOperationInstance(InstanceFactory factory, LedData ledData, Instance pathParent) {
            super(factory, ledData, pathParent);
        }

        public LedData getOperationData(ValueResolver resolver)
        {
            if (operation == null) {
                operation = this.getParam("Operation");
            }
            return resolveData(operation, resolver);
        }

        public String getOperationName()
        {
            // The current resolver is used both to resolve the data and to turn it into a string;
            // "Operation" is the name passed along with it.
            return resolveStringValue(getOperationData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Operation");

        }

        public LedData getInflateNameData(ValueResolver resolver)
        {
            if (inflateName == null) {
                inflateName = this.getParam("InflateName");
            }
            return resolveData(inflateName, resolver);
        }

        public String getInflateName()
        {
            return resolveStringValue(getInflateNameData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "InflateName");

        }

        @Override
        public PathResolver.Match getMatchFor(String s) {
            // Exposes no path matches and no children.
            return PathResolver.SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() {
            return new ArrayList<Object>();
        }

        @Override
        public LedData doAct()
        {
            String inflateName = getInflateName();
            String operaton = getOperationName();

            // The named source is cast before the operation is checked, so a source of any other
            // type throws ClassCastException even for an unknown operation.
            InflateIViewController.InflateIViewControllerInstance inflateView = (InflateIViewController.InflateIViewControllerInstance)this.findSource(inflateName);

            // Matches "Refresh", "refresh" or "REFRESH" alike.
            if (operaton.equalsIgnoreCase("Refresh"))
            {
                // Only drops the cached controller; the rebuild happens lazily on the element's
                // next delegating call.
                inflateView.clearController();
            }
            else
            {
                getRuntime().getContextStack().reportError(String.format("Unknown InflateIViewControlelr operation: %s", operaton));
            }
            // The step yields no data in either branch.
            return LedData.LedDataEmpty.empty();
        }
    }


}
