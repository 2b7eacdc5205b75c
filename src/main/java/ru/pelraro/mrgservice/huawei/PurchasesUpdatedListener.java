package ru.pelraro.mrgservice.huawei;

import com.huawei.hms.iap.entity.PurchaseResultInfo;

/**
 * Receives the result of a Huawei purchase flow.
 */
public interface PurchasesUpdatedListener {

    /**
     * Called once per purchase flow; responseCode is -1 with a null result when the flow could not
     * be started.
     */
    void onPurchasesUpdated(int responseCode, PurchaseResultInfo result);

}
