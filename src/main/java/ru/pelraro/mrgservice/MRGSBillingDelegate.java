package ru.pelraro.mrgservice;

import java.util.ArrayList;

/**
 * The older billing callbacks. A store calls it only when no {@link MRGSBillingDelegateEx} is set.
 */
public interface MRGSBillingDelegate {
    void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> items);

    void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer);

    /** item may be null when the failure belongs to no known product. */
    void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String errorText);

    void purchaseIsPending(MRGSBilling billing, MRGSPurchaseItem item);
}
