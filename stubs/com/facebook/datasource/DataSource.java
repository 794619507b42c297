// Stand-in for Fresco's com.facebook.datasource.DataSource: a result that arrives later.
package com.facebook.datasource;

import java.util.concurrent.Executor;

public interface DataSource<T> {
    boolean isFinished();

    T getResult();

    Throwable getFailureCause();

    void subscribe(DataSubscriber<T> dataSubscriber, Executor executor);
}
