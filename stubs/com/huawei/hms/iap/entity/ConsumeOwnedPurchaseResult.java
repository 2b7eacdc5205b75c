// Stand-in for the Huawei HMS IAP library (com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult): the consumed purchase.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;

public class ConsumeOwnedPurchaseResult extends Result {

    private final String consumePurchaseData;
    private final String dataSignature;

    public ConsumeOwnedPurchaseResult(String consumePurchaseData, String dataSignature) {
        this.consumePurchaseData = consumePurchaseData;
        this.dataSignature = dataSignature;
    }

    /**
     * Fixed at 0 in this stub, while HMS returns the code the store sent.
     */
    public int getReturnCode() {
        return OrderStatusCode.ORDER_STATE_SUCCESS;
    }

    public String getConsumePurchaseData() {
        return consumePurchaseData;
    }

    public String getDataSignature() {
        return dataSignature;
    }
}
