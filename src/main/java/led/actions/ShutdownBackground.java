/*
 * Script action that stops the thread pool of the BackgroundQueue named by ManagerName. No
 * defaults are appended, so ManagerName must come from the element's own data. After
 * shutdownExecutor, dispatchNext starts nothing new, while items still in the priority lists stay
 * there.
 */
package led.actions;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.ValueResolver;
import led.util.PathResolver;

public class ShutdownBackground extends InstanceFactory {

    public static class ShutdownBackgroundRunner extends ActStep implements LedDataSource {
        private Object managerName;

        public ShutdownBackgroundRunner(InstanceFactory from, LedData data, Instance parent) {
            super(from, data, parent);
        }

        /**
         * The raw param is cached once and resolved against the given resolver on each call.
         */
        public LedData getManagerNameData(ValueResolver resolver) {
            if (this.managerName == null) {
                this.managerName = getParam("ManagerName");
            }
            return resolveData(this.managerName, resolver);
        }

        public String getManagerName() {
            return resolveStringValue(getManagerNameData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "ManagerName");
        }

        @Override
        public PathResolver.Match getMatchFor(String str) {
            return PathResolver.SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() {
            return new ArrayList();
        }

        @Override
        protected LedData doAct() {
            ((BackgroundActions.BackgroundQueue) findSource(getManagerName())).shutdownExecutor();
            // Returns null data at once. Running tasks are interrupted by shutdownNow rather than
            // awaited.
            return LedData.fromObject(null);
        }
    }

    @Override
    public Instance instantiate(LedData data, Instance parent) {
        // Built from the element data as it is, with no defaults appended.
        ShutdownBackgroundRunner shutdownBackgroundRunner = new ShutdownBackgroundRunner(this, data, parent);
        shutdownBackgroundRunner.initialize();
        return shutdownBackgroundRunner;
    }
}
