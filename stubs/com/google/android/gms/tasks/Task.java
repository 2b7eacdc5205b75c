// Stand-in for the Google Play services tasks library (com.google.android.gms.tasks): a result that comes later.
package com.google.android.gms.tasks;

import java.util.concurrent.FutureTask;

public class Task<TResult> {
    final FutureTask<TResult> future;

    Task(FutureTask<TResult> future) {
        this.future = future;
    }
}
