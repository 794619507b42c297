/*
 * Implements a named priority queue for BackgroundAction runners, backed by a fixed thread pool
 * with MaxConcurrent threads. enqueue appends each runner to one of PriorityCount FIFO lists, and
 * dispatchNext starts at most one pending item per call, scanning from the lowest list index and
 * skipping items whose category is already running. When a pool task ends, its AfterDone is posted
 * to the handler and run with Original and Result params, then its slot is freed and dispatchNext
 * runs again, which keeps the queue draining. HttpRequest actions bypass the lists and use the
 * request's own async execution.
 */
package led.actions;

import android.os.Handler;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import led.android.MainActivity;
import led.app2.AppLogger;
import led.core.Context2;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedReporter;
import led.core.LedRuntime;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.io.HttpRequest;
import led.network.HttpCallback;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class BackgroundActions extends InstanceFactory {
    private LedData defaults;

    public BackgroundActions() {
        try {
            // PriorityCount defaults to 5, which gives lists 0 to 4. No MaxConcurrent default is
            // supplied here.
            defaults = LedData.LedDataParser.parseXml("<Defaults PriorityCount=\"5\"/>");
        } catch (LedXmlException e) {
            LedReporter.getReporter().reportException(e);
        }
    }

    @Override
    public Instance instantiate(LedData data, Instance parent) {
        LedData data2 = data.appendChild(defaults);
        BackgroundQueue bq = new BackgroundQueue(this, data2, parent);
        bq.initialize();
        return bq;
    }

    public static class BackgroundQueue extends ScopedElement {
        private Object maxConcurrentData;
        private int maxConcurrent;
        private Object priorityCountData;
        private ExecutorService executor;
        private LedRuntime environment;
        /**
         * Lowest list index that may hold pending items. enqueue can only lower it, and
         * dispatchNext raises it when it finds an empty list.
         */
        private int minPendingPriority;
        /**
         * Items handed to the executor and not yet released. This list is also the monitor that
         * dispatchNext, removePending, shutdown and slot release synchronize on.
         */
        private ArrayList<QueuedAction> running;
        /**
         * new Handler() binds to the looper of the thread that constructs the queue. AfterDone
         * tasks and retried dispatches are posted there.
         */
        private Handler handler = new Handler();
        /**
         * Stays null until the first enqueue and serves as the initialized flag.
         */
        private ArrayList<LinkedList<QueuedAction>> priorityQueues = null;

        public BackgroundQueue(InstanceFactory from, LedData data, Instance parent) {
            super(from, data, parent);
        }

        public LedData getMaxConcurrentData(ValueResolver resolver) {
            if (this.maxConcurrentData == null) {
                this.maxConcurrentData = getParam("MaxConcurrent");
            }
            return resolveData(this.maxConcurrentData, resolver);
        }

        public int getMaxConcurrent() {
            return resolveInteger(getMaxConcurrentData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "MaxConcurrent");
        }

        public LedData getPriorityCountData(ValueResolver resolver) {
            if (this.priorityCountData == null) {
                this.priorityCountData = getParam("PriorityCount");
            }
            return resolveData(this.priorityCountData, resolver);
        }

        public int getPriorityCount() {
            return resolveInteger(getPriorityCountData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "PriorityCount");
        }

        @Override
        public PathResolver.Match getMatchFor(String str) {
            return PathResolver.SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() {
            return new ArrayList();
        }

        /**
         * Runs lazily on the first enqueue, so MaxConcurrent and PriorityCount are read only once
         * and later changes to them are ignored.
         */
        private void ensureInitialized() {
            if (this.priorityQueues == null) {
                // A separate runtime used only to evaluate queued items' Priority and
                // WaitForCategory with their captured params.
                this.environment = new LedRuntime();
                this.minPendingPriority = 0;
                this.maxConcurrent = getMaxConcurrent();
                this.executor = Executors.newFixedThreadPool(this.maxConcurrent);
                // Registers the queue in MainActivity.backgroundQueues.
                MainActivity.backgroundQueues.add(this);
                this.running = new ArrayList(this.maxConcurrent);
                int pc = getPriorityCount();
                this.priorityQueues = new ArrayList(pc);
                for (int p = 0; p < pc; p++) {
                    this.priorityQueues.add(new LinkedList());
                }
            }
        }

        /**
         * Valid priorities run from 0 to size minus one. With 5 lists, -1 or 5 is reported and
         * rejected. The check relies on priorityQueues having been built.
         */
        private boolean isInvalidPriority(int p) {
            if (p >= 0 && p < this.priorityQueues.size()) {
                return false;
            }
            LedReporter.getReporter().report("Accessing priority queue " + p + " while there are only " + this.priorityQueues.size());
            return true;
        }

        public void shutdownExecutor() {
            synchronized (this.running) {
                // shutdownNow interrupts running tasks and drops work not yet started in the
                // executor, while items waiting in the priority lists stay where they are.
                this.executor.shutdownNow();
            }
            // With environment null, dispatchNext returns early, so nothing more is started after
            // shutdown.
            this.environment = null;
        }

        public void enqueue(Context2 context, BackgroundAction.BackgroundActionRunner action) {
            ensureInitialized();
            // HttpRequest actions take no slot and ignore both priority and category.
            if ("HttpRequest".equals(action.getActionType())) {
                executeHttpRequest(context, action);
                return;
            }
            // Priority and Category are resolved in the caller's context at enqueue time, not when
            // the item starts.
            int priority = action.getPriority();
            // An out-of-range priority drops the action after the report, and AfterDone is never
            // run for it.
            if (!isInvalidPriority(priority)) {
                String cat = action.getCategory();
                QueuedAction qa = new QueuedAction(action, context.peekParam(), cat);
                this.priorityQueues.get(priority).addLast(qa);
                // Example: if minPendingPriority is 3 and an item arrives at priority 1, it
                // becomes 1, so the next scan starts from the new item's list.
                if (this.minPendingPriority > priority) {
                    this.minPendingPriority = priority;
                }
                dispatchNext();
            }
        }

        /**
         * Runs the first child of the InBackground instance as an HttpRequest.Execution, and
         * Original is captured from the caller's top param.
         */
        private void executeHttpRequest(Context2 context, final BackgroundAction.BackgroundActionRunner action) {
            final LedData contextData = context.peekParam();
            ((HttpRequest.Execution) action.getInBackgroundAction().getChildren().get(0)).executeAsync(new HttpCallback() {
                @Override
                public void onSuccess(Object result) {
                    failure((LedData) result);
                }

                @Override
                public void onFailure(Object result) {
                    success((LedData) result);
                }

                // Both callback paths end in postResult, so AfterDone receives the success value
                // or the failure value as Result with no way to tell them apart.
                public void success(LedData result) {
                    postResult(result);
                }

                public void failure(LedData exception) {
                    postResult(exception);
                }

                private void postResult(LedData result) {
                    Runnable runnable = BackgroundQueue.this.createAfterDoneTask(result, contextData, action);
                    // Once MainActivity.stopped is set, the AfterDone task is dropped instead of
                    // posted.
                    if (!MainActivity.stopped) {
                        BackgroundQueue.this.handler.post(runnable);
                    }
                }
            });
        }

        @NonNull
        private Runnable createAfterDoneTask(final LedData result, final LedData original, final BackgroundAction.BackgroundActionRunner action) {
            return new Runnable() {
                @Override
                public void run() {
                    try {
                        LedData onDoneParams = LedData.LedDataMap.of(new String[]{"Original", "Result"}, new LedData[]{original, result}, "Params");
                        Context2 context = BackgroundQueue.this.getRuntime().beginStackCall(LedData.fromObject(null), true);
                        LedDataSource afterDone;
                        try {
                            afterDone = action.getAfterDone();
                        } finally {
                            BackgroundQueue.this.getRuntime().endStackCall(context);
                        }
                        BackgroundQueue.this.getRuntime().schedule(afterDone, onDoneParams);
                        while (BackgroundQueue.this.getRuntime().runPending());
                        // Calling dispatchNext here lets a waiting item start after an HTTP
                        // completion, even though the HTTP request never took a slot.
                        BackgroundQueue.this.dispatchNext();
                    } catch (Exception e) {
                        // Any failure in this task is logged and swallowed, so nothing propagates
                        // to the handler thread.
                        AppLogger.getInstance().errorWithCause("BackgroundActions", "failed to execute after done", e);
                    }
                }
            };
        }

        /**
         * Removes only items still waiting at that priority whose category matches ignoring case.
         * Running items and other priorities are left alone.
         */
        public void removePending(int priority, String category) {
            if (!isInvalidPriority(priority)) {
                synchronized (this.running) {
                    Iterator<QueuedAction> i = this.priorityQueues.get(priority).iterator();
                    while (i.hasNext()) {
                        if (category.equalsIgnoreCase(i.next().category)) {
                            i.remove();
                        }
                    }
                }
            }
        }

        // Starts one pending action if a slot is free, skipping those whose category is already running.
        private void dispatchNext() {
            synchronized (this.running) {
                // All slots are busy, so nothing can start until a running item releases its slot.
                if (this.running.size() == this.maxConcurrent) {
                    return;
                } else if (this.environment == null) {
                    return;
                } else {
                    int pendingNextPr;
                    // Only the oldest running item's priority is consulted. With nothing running,
                    // MAX_VALUE lets any pending priority through.
                    QueuedAction current = this.running.size() == 0 ? null : this.running.get(0);
                    if (current == null) {
                        pendingNextPr = Integer.MAX_VALUE;
                    } else {
                        Context2 context = this.environment.beginStackCall(current.data, true);
                        try {
                            // The running item's Priority is re-evaluated with its captured params
                            // and falls back to 0 if it does not parse.
                            pendingNextPr = context.getResolver().parseInteger(current.action.getPriorityData(context.getResolver()), Integer.valueOf(0));
                        } finally {
                            this.environment.endStackCall(context);
                        }
                    }
                    while (this.minPendingPriority < this.priorityQueues.size() && this.running.size() < this.maxConcurrent) {
                        // Example: if running item 0 has priority 0 and the lowest pending list is
                        // 2, this returns and nothing starts until that item finishes. If the
                        // running item has priority 3 and pending is at 1, dispatch goes on.
                        if (pendingNextPr < this.minPendingPriority) {
                            return;
                        }
                        LinkedList<QueuedAction> q = this.priorityQueues.get(this.minPendingPriority);
                        // An empty list moves the scan to the next index, and the loop ends after
                        // the last list.
                        if (q.size() == 0) {
                            this.minPendingPriority++;
                            continue;
                        }
                        Iterator<QueuedAction> it = q.iterator();
                        QueuedAction pendingNext;
                        boolean ok;
                        // Walks the list in FIFO order and stops at the first item that is not
                        // blocked by category.
                        do {
                            if (!it.hasNext()) {
                                // If every item in this list is blocked, the method returns
                                // without trying lists with higher indexes.
                                return;
                            }
                            pendingNext = it.next();
                            Context2 context2 = this.environment.beginStackCall(pendingNext.data, true);
                            boolean shouldWaitForCategory;
                            try {
                                // WaitForCategory is evaluated per item with its captured params
                                // and defaults to true.
                                shouldWaitForCategory = context2.getResolver().parseBoolean(pendingNext.action.getWaitForCategoryData(context2.getResolver()), Boolean.valueOf(true));
                            } finally {
                                this.environment.endStackCall(context2);
                            }
                            ok = true;
                            // An empty category never blocks. Matching ignores case, so a running
                            // "Sync" item holds back a pending "sync" item.
                            if (shouldWaitForCategory && !pendingNext.category.isEmpty()) {
                                for (QueuedAction item : this.running) {
                                    if (item.category.equalsIgnoreCase(pendingNext.category)) {
                                        ok = false;
                                    }
                                }
                            }
                        } while (!ok);
                        // The item is added to running while the lock is held, before it is handed
                        // to the executor, so its own release cannot run before the add.
                        this.running.add(pendingNext);
                        it.remove();
                        this.executor.execute(pendingNext);
                        // Only one item starts per call. Each completion calls dispatchNext again
                        // to fill the next slot.
                        break;
                    }
                }
            }
        }

        /**
         * Pairs a runner with the params captured at enqueue and its category, and runs
         * InBackground on a pool thread.
         */
        private class QueuedAction implements Runnable {
            public BackgroundAction.BackgroundActionRunner action;
            public String category;
            public LedData data;
            public LedDataSource inBackgroundAction;
            public LedData result;
            /**
             * Lets the anonymous Runnables below remove this exact item from running.
             */
            public QueuedAction self = this;

            public QueuedAction(BackgroundAction.BackgroundActionRunner backgroundAction, LedData d, String cat) {
                this.action = backgroundAction;
                this.data = d;
                this.category = cat;
                // The InBackground instance is fetched at enqueue time, on the thread that calls
                // enqueue.
                this.inBackgroundAction = this.action.getInBackgroundAction();
            }

            @Override
            public void run() {
                // When stopped, the task does nothing and posts no AfterDone.
                if (!MainActivity.stopped) {
                    // Uses LedRuntime.current() as seen from the pool thread, not the queue's own
                    // runtime.
                    Context2 context = LedRuntime.current().beginStackCall(LedData.fromObject(null), true);
                    try {
                        this.result = context.runWithParam(this.inBackgroundAction, this.data);
                    } catch (Exception e) {
                        // On failure, AfterDone is skipped, the slot is freed, and dispatch is
                        // retried on the handler thread.
                        AppLogger.getInstance().logThrowable("BackgroundActions", e);
                        LedRuntime.current().endStackCall(context);
                        synchronized (BackgroundQueue.this.running) {
                            BackgroundQueue.this.running.remove(QueuedAction.this.self);
                        }
                        BackgroundQueue.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                BackgroundQueue.this.dispatchNext();
                            }
                        });
                        return;
                    }
                    LedRuntime.current().endStackCall(context);
                    // Runs on the handler thread, where it builds Params from the captured data
                    // and the result, then schedules AfterDone and drains pending work.
                    Runnable onAfterDone = new Runnable() {

                        @Override
                        public void run() {
                            try {
                                LedData onDoneParams = LedData.LedDataMap.of(new String[]{"Original", "Result"}, new LedData[]{QueuedAction.this.data, QueuedAction.this.result}, "Params");
                                Context2 afterDoneContext = BackgroundQueue.this.getRuntime().beginStackCall(LedData.fromObject(null), true);
                                LedDataSource ds;
                                try {
                                    ds = QueuedAction.this.action.getAfterDone();
                                } finally {
                                    BackgroundQueue.this.getRuntime().endStackCall(afterDoneContext);
                                }
                                BackgroundQueue.this.getRuntime().schedule(ds, onDoneParams);
                                while (BackgroundQueue.this.getRuntime().runPending());
                                // The slot is freed only after the pending calls have run, so a
                                // same-category action cannot start earlier.
                                synchronized (BackgroundQueue.this.running) {
                                    BackgroundQueue.this.running.remove(QueuedAction.this.self);
                                }
                                BackgroundQueue.this.dispatchNext();
                            } catch (Exception e) {
                                // Even when AfterDone fails, the slot is freed and dispatch is
                                // retried so the queue keeps draining, and a second failure is
                                // only printed.
                                e.printStackTrace();
                                synchronized (BackgroundQueue.this.running) {
                                    BackgroundQueue.this.running.remove(QueuedAction.this.self);
                                }
                                try {
                                    BackgroundQueue.this.dispatchNext();
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            }
                        }
                    };
                    // When stopped, the AfterDone task is not posted.
                    if (!MainActivity.stopped) {
                        BackgroundQueue.this.handler.post(onAfterDone);
                    }
                }
            }
        }
    }
}
