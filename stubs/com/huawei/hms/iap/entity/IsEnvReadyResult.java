// Stand-in for the Huawei HMS IAP library (com.huawei.hms.iap.entity.IsEnvReadyResult): the store is ready.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;

public class IsEnvReadyResult extends Result {

    public int getReturnCode() {
        return OrderStatusCode.ORDER_STATE_SUCCESS;
    }
}
