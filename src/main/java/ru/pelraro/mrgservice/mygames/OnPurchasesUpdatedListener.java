package ru.pelraro.mrgservice.mygames;

import java.util.List;

/**
 * Callback interface for purchases.
 */
public interface OnPurchasesUpdatedListener {
    /**
     * Called after purchases result receive from server.
     * @param operationResult Description of request result.
     * @param purchases List of purchases or null if request was failed.
     */
    void onPurchasesUpdated(OperationResult operationResult, List<Purchase> purchases);
}
