// Stand-in for Fresco's com.facebook.datasource.SimpleDataSource: a data source whose result or failure is set once; subscribers
// are told on their executors, also when they subscribe after it finished.
package com.facebook.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class SimpleDataSource<T> implements DataSource<T> {
    private final List<Object[]> subscribers = new ArrayList<Object[]>();
    private boolean finished;
    private T result;
    private Throwable failure;

    @Override
    public synchronized boolean isFinished() {
        return finished;
    }

    @Override
    public synchronized T getResult() {
        return result;
    }

    @Override
    public synchronized Throwable getFailureCause() {
        return failure;
    }

    public boolean setResult(T value) {
        List<Object[]> waiting;
        synchronized (this) {
            if (finished) {
                return false;
            }
            result = value;
            finished = true;
            waiting = takeSubscribers();
        }
        notifySubscribers(waiting);
        return true;
    }

    public boolean setFailure(Throwable throwable) {
        List<Object[]> waiting;
        synchronized (this) {
            if (finished) {
                return false;
            }
            failure = throwable;
            finished = true;
            waiting = takeSubscribers();
        }
        notifySubscribers(waiting);
        return true;
    }

    private List<Object[]> takeSubscribers() {
        List<Object[]> waiting = new ArrayList<Object[]>(subscribers);
        subscribers.clear();
        return waiting;
    }

    @Override
    public void subscribe(DataSubscriber<T> dataSubscriber, Executor executor) {
        boolean done;
        synchronized (this) {
            done = finished;
            if (!done) {
                subscribers.add(new Object[] { dataSubscriber, executor });
            }
        }
        if (done) {
            notifySubscriber(dataSubscriber, executor);
        }
    }

    @SuppressWarnings("unchecked")
    private void notifySubscribers(List<Object[]> waiting) {
        for (Object[] entry : waiting) {
            notifySubscriber((DataSubscriber<T>) entry[0], (Executor) entry[1]);
        }
    }

    private void notifySubscriber(final DataSubscriber<T> dataSubscriber, Executor executor) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (getFailureCause() != null) {
                    dataSubscriber.onFailure(SimpleDataSource.this);
                } else {
                    dataSubscriber.onNewResult(SimpleDataSource.this);
                }
            }
        });
    }
}
