package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.billing.internal.google.GoogleTransaction;
import ru.pelraro.mrgservice.billing.internal.google.TransactionStorage;

/**
 * Transactions the server has already checked, per user, kept across starts (ten days), so a
 * restore does not send them again. The saved set is the one Google's store keeps.
 */
final class MRGSBillingTransactions {
    private final TransactionStorage storage = new TransactionStorage();

    boolean isTransactionSent(String transactionId, String userId) {
        // Keyed by user too, so one transaction id under another user counts as not sent.
        return storage.isExist(transactionId, userId);
    }

    void saveTransaction(String transactionId, String userId) {
        // Saved as a GoogleTransaction whatever the store, so all stores share one set.
        storage.write(new GoogleTransaction(transactionId, userId));
    }
}
