// Stand-in for Play Services' Task (com.google.android.gms.tasks.Task, obfuscated as d): a result that
// completes once, with success, failure and completion listeners called as soon as it is done.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class d<T> {
    private final CountDownLatch done = new CountDownLatch(1);
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    /** Completes the task with a result; later completions are ignored. */
    public void setResult(T value) {
        finish(value, null);
    }

    /** Completes the task with a failure; later completions are ignored. */
    public void setException(Exception e) {
        finish(null, e);
    }

    private void finish(T value, Exception e) {
        List<Runnable> run;
        synchronized (this) {
            if (complete) return;
            complete = true;
            result = value;
            exception = e;
            run = new ArrayList<>(pending);
            pending.clear();
        }
        done.countDown();
        for (Runnable r : run) r.run();
    }

    private void whenDone(Runnable r) {
        synchronized (this) {
            if (!complete) {
                pending.add(r);
                return;
            }
        }
        r.run();
    }

    /** isSuccessful: done without an exception. */
    public synchronized boolean b() {
        return complete && exception == null;
    }

    /** addOnCompleteListener */
    @SuppressWarnings("unchecked")
    public d<T> a(final a_2<? super T> listener) {
        whenDone(new Runnable() {
            @Override
            public void run() {
                ((a_2<T>) listener).a(d.this);
            }
        });
        return this;
    }

    /** addOnSuccessListener */
    public d<T> a(final c<? super T> listener) {
        whenDone(new Runnable() {
            @Override
            public void run() {
                if (exception == null) listener.a(result);
            }
        });
        return this;
    }

    /** addOnFailureListener */
    public d<T> b(final b listener) {
        whenDone(new Runnable() {
            @Override
            public void run() {
                if (exception != null) listener.a(exception);
            }
        });
        return this;
    }

    synchronized T getResult() {
        return result;
    }

    synchronized Exception getException() {
        return exception;
    }

    void await() throws InterruptedException {
        done.await();
    }
}
