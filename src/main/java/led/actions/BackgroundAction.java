/*
 * Defines a script action that runs its InBackground child and then its AfterDone child, passing
 * AfterDone a Params map with Original and Result. The factory appends defaults to the element
 * data and initializes a BackgroundActionRunner. When doAct runs on the main thread or on a thread
 * with no Looper, the runner hands itself to the BackgroundQueue named by ManagerName. On any
 * other looper thread it runs both children inline. Each parameter is fetched once, cached raw,
 * and resolved against the current context stack every time it is read.
 */
package led.actions;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedReporter;
import led.core.TypeRegistry;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class BackgroundAction extends InstanceFactory {
    private LedData defaults;

    public BackgroundAction() {
        try {
            // The defaults are an empty ActionType, WaitForCategory true, Unsafe false, Priority
            // 0, an empty Category and an AfterDone of type actions.NOP. With an empty Category,
            // the queue never holds an item back for category.
            defaults = LedData.LedDataParser.parseXml("<Defaults ActionType=\"\" WaitForCategory=\"True\" Unsafe=\"False\" Priority=\"0\"><Category Value=\"\" t=\"crux.AsString\"/><AfterDone t=\"actions.NOP\"/></Defaults>");
        } catch (LedXmlException e) {
            // If parsing fails, the error is reported and defaults stays null.
            LedReporter.getReporter().reportException(e);
        }
    }

    @Override
    public Instance instantiate(LedData data, Instance parent) {
        // The runner is built from the element data with the defaults appended, and initialize
        // runs before the runner is returned.
        LedData data2 = data.appendChild(this.defaults);
        BackgroundActionRunner actionRunner = new BackgroundActionRunner(this, data2, parent);
        actionRunner.initialize();
        return actionRunner;
    }

    public static class BackgroundActionRunner extends ActStep implements LedDataSource {
        /**
         * Set on the first enqueue by looking up ManagerName, then reused.
         */
        BackgroundActions.BackgroundQueue manager = null;
        private LedDataSource afterDone;
        private Object category;
        private LedDataSource inBackground;
        /**
         * A separate InBackground instance that the queue runs in place of the child returned by
         * getInBackground.
         */
        LedDataSource inBackgroundSource = null;
        private Object managerName;
        private Object priority;
        private Object unsafe;
        private Object actionType;
        private Object waitForCategory;

        public BackgroundActionRunner(InstanceFactory from, LedData data, Instance parent) {
            super(from, data, parent);
        }

        /**
         * The raw param is cached on the first call, but resolveData evaluates it against the
         * given resolver on every call, so the result follows the current context.
         */
        public LedData getManagerNameData(ValueResolver resolver) {
            if (this.managerName == null) {
                this.managerName = getParam("ManagerName");
            }
            return resolveData(this.managerName, resolver);
        }

        public LedData getActionTypeData(ValueResolver resolver) {
            if (this.actionType == null) {
                this.actionType = getParam("ActionType");
            }
            return resolveData(this.actionType, resolver);
        }

        public String getManagerName() {
            return resolveStringValue(getManagerNameData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "ManagerName");
        }

        public String getActionType() {
            return resolveStringValue(getActionTypeData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "ActionType");
        }

        /**
         * The InBackground child instance is looked up once and cached.
         */
        public LedDataSource getInBackground() {
            if (this.inBackground == null) {
                this.inBackground = (LedDataSource) getInstance("InBackground");
            }
            return this.inBackground;
        }

        public LedDataSource getAfterDone() {
            if (this.afterDone == null) {
                this.afterDone = (LedDataSource) getInstance("AfterDone");
            }
            return this.afterDone;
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

        public LedData getWaitForCategoryData(ValueResolver resolver) {
            if (this.waitForCategory == null) {
                this.waitForCategory = getParam("WaitForCategory");
            }
            return resolveData(this.waitForCategory, resolver);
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

        public LedData getUnsafeData(ValueResolver resolver) {
            if (this.unsafe == null) {
                this.unsafe = getParam("Unsafe");
            }
            return resolveData(this.unsafe, resolver);
        }

        public boolean isUnsafe() {
            return resolveBoolean(getUnsafeData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Unsafe");
        }

        /**
         * Path lookup exposes only InBackground and AfterDone. Every other name gives an empty
         * match.
         */
        @Override
        public PathResolver.Match getMatchFor(String str) {
            if ("InBackground".equals(str)) {
                return new PathResolver.SimpleMatch(getInBackground(), false);
            }
            if ("AfterDone".equals(str)) {
                return new PathResolver.SimpleMatch(getAfterDone(), false);
            }
            return PathResolver.SimpleMatch.empty();
        }

        /**
         * Null children are left out, so the list holds at most two entries.
         */
        @Override
        public List<Object> getChildren() {
            ArrayList<Object> arrayList = new ArrayList();
            if (getInBackground() != null) {
                arrayList.add(getInBackground());
            }
            if (getAfterDone() != null) {
                arrayList.add(getAfterDone());
            }
            return arrayList;
        }

        // On a worker thread the action runs inline; otherwise it is queued on the named manager.
        @Override
        protected LedData doAct() {
            // Looper.myLooper() is null on threads without a looper, such as plain executor
            // threads, so those threads take the queueing branch like the main thread.
            Looper loop = Looper.myLooper();
            if (loop == null || loop == Looper.getMainLooper()) {
                // An unsafe action is neither queued nor run here and simply returns empty data.
                if (isUnsafe()) {
                    return LedData.empty();
                }
                // The manager is looked up by name only once, so a later change to ManagerName
                // does not move this runner to another queue.
                if (this.manager == null) {
                    this.manager = (BackgroundActions.BackgroundQueue) findSource(getManagerName());
                }
                // The queue captures the current context's top param as Original when the runner
                // is enqueued.
                this.manager.enqueue(getRuntime().getContextStack(), this);
                // Returns at once with null data, and the result reaches the script later through
                // AfterDone.
                return LedData.fromObject(null);
            }
            // Inline path: InBackground is evaluated on this thread, and AfterDone runs right away
            // with Original set to the current top param and Result set to that value.
            LedData result = getInBackground().getData2();
            getRuntime().getContextStack().runWithParam(getAfterDone(), LedData.LedDataMap.of(new String[]{"Original", "Result"}, new LedData[]{getRuntime().getContextStack().peekParam(), result}, "Params"));
            return LedData.empty();
        }

        /**
         * Builds a fresh InBackground instance from the raw InBackground node with no parent and
         * caches it. QueuedAction runs this instance, and the HTTP path reads its first child.
         */
        public LedDataSource getInBackgroundAction() {
            if (this.inBackgroundSource == null) {
                LedData data = getData().getFirstNode("InBackground");
                this.inBackgroundSource = (LedDataSource) TypeRegistry.getInstance().createFromData(data, null);
            }
            return this.inBackgroundSource;
        }
    }
}
