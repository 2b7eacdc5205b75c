// Stand-in for the Huawei HMF tasks library (com.huawei.hmf.tasks): a result that comes now or later.
// Listeners wait for the result and then run on the caller's thread.
package com.huawei.hmf.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class Task<TResult> {
    final FutureTask<TResult> future;

    Task(FutureTask<TResult> future) {
        this.future = future;
    }

    public boolean isSuccessful() {
        return getException() == null;
    }

    public TResult getResult() {
        try {
            return future.get();
        } catch (Exception e) {
            return null;
        }
    }

    public Exception getException() {
        try {
            future.get();
            return null;
        } catch (ExecutionException e) {
            return e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } catch (InterruptedException e) {
            return e;
        }
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        if (isSuccessful()) {
            listener.onSuccess(getResult());
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (!isSuccessful()) {
            listener.onFailure(getException());
        }
        return this;
    }
}
