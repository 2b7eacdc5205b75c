// Stand-in for the Huawei HMF tasks library (com.huawei.hmf.tasks): a result that comes later.
package com.huawei.hmf.tasks;

import java.util.concurrent.FutureTask;

public class Task<TResult> {
    final FutureTask<TResult> future;

    Task(FutureTask<TResult> future) {
        this.future = future;
    }
}
