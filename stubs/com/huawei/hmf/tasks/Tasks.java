// Stand-in for the Huawei HMF tasks library (com.huawei.hmf.tasks): builds finished tasks, or runs a call on a
// background thread and waits for its result.
package com.huawei.hmf.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * fromResult and fromException run their callable at once, so the task is already done when
 * returned; callInBackground starts a new daemon thread for each call.
 */
public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> fromResult(final TResult result) {
        return finished(() -> result);
    }

    public static <TResult> Task<TResult> fromException(final Exception exception) {
        return finished(() -> {
            throw exception;
        });
    }

    private static <TResult> Task<TResult> finished(Callable<TResult> callable) {
        FutureTask<TResult> future = new FutureTask<>(callable);
        future.run();
        return new Task<>(future);
    }

    public static <TResult> Task<TResult> callInBackground(Callable<TResult> callable) {
        FutureTask<TResult> future = new FutureTask<>(callable);
        Thread thread = new Thread(future, "HmfTasks");
        thread.setDaemon(true);
        thread.start();
        return new Task<>(future);
    }

    public static <TResult> TResult await(Task<TResult> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        return task.future.get(timeout, unit);
    }
}
