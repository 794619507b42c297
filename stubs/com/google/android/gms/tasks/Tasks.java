// Stand-in for Play Services' Tasks: blocks until a task is done and returns its result.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {
    }

    /** Waits for the task; a failed task throws ExecutionException with the task's exception as cause. */
    public static <T> T await(d<T> task) throws ExecutionException, InterruptedException {
        task.await();
        if (task.getException() != null) {
            throw new ExecutionException(task.getException());
        }
        return task.getResult();
    }
}
