/*
 * Receives every billing outcome as a typed response or result: product loads and their errors,
 * successful, failed, pending and cancelled purchases, and the end of a restore.
 */
package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsResponse;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseResult;

/**
 * The billing callbacks, all on the UI thread. Takes precedence over {@link MRGSBillingDelegate}.
 */
public interface MRGSBillingDelegateEx {
    void onReceiveProductsResponce(MRGSBankProductsResponse response);

    void onReceiveProductsError(MRGSBankProductsResponse response);

    void onReceiveSuccessfullPurchase(MRGSBankPurchaseResult result);

    void onReceiveFailedPurchase(MRGSBankPurchaseResult result);

    void onReceivePendingPurchase(MRGSBankPurchaseResult result);

    /**
     * The Huawei store calls this for a user cancel; without an Ex delegate the cancel goes to the
     * older delegate's purchaseFail instead.
     */
    void onReceiveCancelledPurchase(MRGSBankPurchaseResult result);

    void onTransactionsRestoreCompleted();
}
