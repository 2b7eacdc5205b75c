// Stand-in for the Huawei HMS IAP library (com.huawei.hmf.tasks): success callback of a Task.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
