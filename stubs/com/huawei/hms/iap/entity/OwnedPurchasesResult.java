// Stand-in for the Huawei HMS IAP library (com.huawei.hms.iap.entity.OwnedPurchasesResult): purchase JSONs with their signatures, all in one page.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;

import java.util.List;

public class OwnedPurchasesResult extends Result {

    private final List<String> inAppPurchaseDataList;
    private final List<String> inAppSignature;

    public OwnedPurchasesResult(List<String> inAppPurchaseDataList, List<String> inAppSignature) {
        this.inAppPurchaseDataList = inAppPurchaseDataList;
        this.inAppSignature = inAppSignature;
    }

    public int getReturnCode() {
        return OrderStatusCode.ORDER_STATE_SUCCESS;
    }

    public List<String> getInAppPurchaseDataList() {
        return inAppPurchaseDataList;
    }

    public List<String> getInAppSignature() {
        return inAppSignature;
    }

    /** Always null: no further page. */
    public String getContinuationToken() {
        return null;
    }
}
