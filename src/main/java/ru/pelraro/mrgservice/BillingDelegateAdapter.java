/*
 * Bridges the extended billing callbacks to an older MRGSBillingDelegate, passing the stored
 * MRGSBilling as the source of every call. Each response is reduced to the arguments that delegate
 * expects: a product list, the purchased item and a status or error text.
 */
package ru.pelraro.mrgservice;

import java.util.ArrayList;

import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsResponse;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseResult;

/** Подставляет нужные параметры для MRGSBillingDelegate */
final class BillingDelegateAdapter implements MRGSBillingDelegateEx {

    private final MRGSBilling source;
    private final MRGSBillingDelegate delegate;

    BillingDelegateAdapter(MRGSBilling source, MRGSBillingDelegate delegate) {
        this.source = source;
        this.delegate = delegate;
    }

    @Override
    public void onReceiveProductsResponce(MRGSBankProductsResponse responce) {
        delegate.loadProductsDidFinished(source, responce.validItems);
    }

    @Override
    public void onReceiveProductsError(MRGSBankProductsResponse responce) {
        // A product load error is reported as a finished load with an empty list, so the delegate
        // gets one callback for both outcomes.
        delegate.loadProductsDidFinished(source, new ArrayList<>());
    }

    @Override
    public void onReceiveSuccessfullPurchase(MRGSBankPurchaseResult result) {
        delegate.purchaseComplete(source, result.getPurchaseItem(), "OK");
    }

    @Override
    public void onReceiveFailedPurchase(MRGSBankPurchaseResult result) {
        delegate.purchaseFail(source, result.getPurchaseItem(), result.getError().getErrorText());
    }

    @Override
    public void onReceivePendingPurchase(MRGSBankPurchaseResult result) {
        delegate.purchaseIsPending(source, result.getPurchaseItem());
    }

    @Override
    public void onReceiveCancelledPurchase(MRGSBankPurchaseResult result) {
        // Cancellation has no callback of its own on the delegate and is reported as a failure
        // with the error's text.
        delegate.purchaseFail(source, result.getPurchaseItem(), result.getError().getErrorText());
    }

    @Override
    public void onTransactionsRestoreCompleted() {
        // ignore
    }
}
