// Stand-in for the Huawei HMS IAP library (com.huawei.hms.iap.entity.PurchaseIntentResult): its Status carries the pay screen's intent.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public class PurchaseIntentResult extends Result {

    public PurchaseIntentResult(Status status) {
        setStatus(status);
    }

    public int getReturnCode() {
        return getStatus().getStatusCode();
    }
}
