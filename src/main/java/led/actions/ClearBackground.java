/*
 * Script action that removes waiting items from the BackgroundQueue named by ManagerName. The
 * factory appends a default Priority of 0. doAct looks up the queue and calls removePending with
 * the resolved Priority and Category, so only items that have not yet started at that exact
 * priority and whose category matches ignoring case are removed.
 */
package led.actions;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class ClearBackground extends InstanceFactory {
    private LedData defaults;

    public ClearBackground() {
        try {
            defaults = LedData.LedDataParser.parseXml("<Defaults Priority=\"0\"/>");
        } catch (LedXmlException e) {
            LedReporter.getReporter().reportException(e);
        }
    }

    @Override
    public Instance instantiate(LedData data, Instance parent) {
        // The runner is built from the element data with the defaults appended, so Priority 0 is
        // used when the element gives none.
        LedData data2 = data.appendChild(this.defaults);
        ClearBackgroundRunner clearBackgroundRunner = new ClearBackgroundRunner(this, data2, parent);
        clearBackgroundRunner.initialize();
        return clearBackgroundRunner;
    }

    public static class ClearBackgroundRunner extends ActStep implements LedDataSource {
        private Object category;
        private Object managerName;
        private Object priority;

        public ClearBackgroundRunner(InstanceFactory from, LedData data, Instance parent) {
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

        public LedData getCategoryData(ValueResolver resolver) {
            if (this.category == null) {
                this.category = getParam("Category");
            }
            return resolveData(this.category, resolver);
        }

        public String getCategory() {
            return resolveStringValue(getCategoryData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Category");
        }

        public LedData getPriorityData(ValueResolver resolver) {
            if (this.priority == null) {
                this.priority = getParam("Priority");
            }
            return resolveData(this.priority, resolver);
        }

        public int getPriority() {
            return resolveInteger(getPriorityData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Priority");
        }

        /**
         * The runner exposes no named paths and no children.
         */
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
            ((BackgroundActions.BackgroundQueue) findSource(getManagerName())).removePending(getPriority(), getCategory());
            // Returns null data whether or not anything was removed.
            return LedData.fromObject(null);
        }
    }
}
