// Stand-in for the Google Play services tasks library (com.google.android.gms.tasks): runs a call on an executor
// and waits for its result.
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> call(Executor executor, Callable<TResult> callable) {
        FutureTask<TResult> future = new FutureTask<>(callable);
        executor.execute(future);
        return new Task<>(future);
    }

    /**
     * Unlike Play services, this does not throw when called on the main thread.
     */
    public static <TResult> TResult await(Task<TResult> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        return task.future.get(timeout, unit);
    }
}
