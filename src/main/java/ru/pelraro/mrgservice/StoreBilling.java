/*
 * Shared base for the two stores' billing. It keeps the loaded products, the delegates, the
 * purchase results and the restore queue, and reports every outcome to the game on the UI thread.
 * The public buyItem overloads all end in buyItem(request), which rejects null requests and
 * subscription changes and passes the rest to the subclass's buyItemInternal. When the server
 * answers a receipt check, checkedItem and requestFail find the product by the answer's sq or the
 * SKU the subclass sent, and take it out of the inherited productsOnVerification. While
 * restoreTransactionRunning is set, each purchase result reported polls one entry from
 * purchasesToBeRestored, and the restore-complete callback fires once the queue empties.
 */
package ru.pelraro.mrgservice;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsResponse;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseResult;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * What the Huawei and Samsung stores share: the delegates, the loaded products, the purchase
 * requests and results, the failure path of the server check and the restore count. A store adds
 * its own product query, payment, consume and owned-purchase calls.
 */
abstract class StoreBilling<T extends MRGSPurchaseItem> extends MRGSBilling {

    /**
     * Both delegates may be set; whenever delegateEx is present only it is told, and delegate is
     * the fallback.
     */
    Optional<MRGSBillingDelegate> delegate = Optional.empty();
    Optional<MRGSBillingDelegateEx> delegateEx = Optional.empty();
    /**
     * Loaded products by SKU; lookups in this class check for a null SKU first, since
     * ConcurrentHashMap rejects null keys.
     */
    final Map<String, T> products = new ConcurrentHashMap<>();
    /** Per SKU: the purchase result reported once its server check and consume step finish. */
    final Map<String, MRGSBankPurchaseResult> purchaseResults = new ConcurrentHashMap<>();
    /**
     * Only its size matters here: each purchase result during a restore polls one entry.
     */
    final ConcurrentLinkedQueue<String> purchasesToBeRestored = new ConcurrentLinkedQueue<>();
    /**
     * Cleared here once the restore queue empties.
     */
    volatile boolean restoreTransactionRunning;
    /**
     * When true, each successful product load starts restoreTransaction after the delegates are
     * told.
     */
    private boolean autoRestoreTransactions;
    /**
     * The request being paid for; requestFail falls back to its SKU when the server answer names
     * none.
     */
    Optional<MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();

    /** Starts the store's payment for a request whose SKU is known not to be null. */
    abstract void buyItemInternal(MRGSBankPurchaseRequest request);

    /** The SKU this store put in the SENDING_PARAMS of its receipt, or null. */
    abstract Object sentSku(MRGSMap sendingParams);

    // DELEGATES
    void callLoadProductsFinishedDelegate(final MRGSBankProductsResponse response) {
        // Runs on the UI thread; auto-restore follows the delegate calls in the same pass and only
        // after a successful load.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveProductsResponce(response);
                }
                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().loadProductsDidFinished(StoreBilling.this, response.validItems);
                }
                if (autoRestoreTransactions) {
                    restoreTransaction();
                }
            }
        });
    }

    void callLoadProductsFinishedFailedDelegate(final MRGSBankProductsResponse response) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveProductsError(response);
                }
                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    // The plain delegate has no error callback here; it receives an empty item
                    // list instead.
                    delegate.get().loadProductsDidFinished(StoreBilling.this, new ArrayList<MRGSPurchaseItem>());
                }
            }
        });
    }

    void callPurchaseSuccessfulDelegate(final MRGSBankPurchaseResult result) {
        // A null result is dropped before the UI thread, so it does not count toward a running
        // restore either.
        if (result == null) {
            return;
        }
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveSuccessfullPurchase(result);
                }
                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().purchaseComplete(StoreBilling.this, result.getPurchaseItem(), "OK");
                }
                callTransactionRestoreCompleteIfNeed();
            }
        });
    }

    private void callPurchaseFailedDelegate(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveFailedPurchase(result);
                }
                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    // The plain delegate gets only the error's text.
                    delegate.get().purchaseFail(StoreBilling.this, result.getPurchaseItem(), result.getError().getErrorText());
                }
                callTransactionRestoreCompleteIfNeed();
            }
        });
    }

    /**
     * Example: a restore queue of three entries completes on the third result; if the queue is
     * already empty, the first result polls nothing and completes it at once.
     */
    private void callTransactionRestoreCompleteIfNeed() {
        // Each purchase result during a restore counts off one restored purchase.
        if (restoreTransactionRunning) {
            purchasesToBeRestored.poll();
            if (purchasesToBeRestored.isEmpty()) {
                restoreTransactionRunning = false;
                callTransactionRestoreComplete();
            }
        }
    }

    /**
     * Only the extended delegate hears that a restore finished.
     */
    void callTransactionRestoreComplete() {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onTransactionsRestoreCompleted();
                }
            }
        });
    }

    // PUBLIC API
    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        // null clears the delegate.
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void setDelegateEx(MRGSBillingDelegateEx delegateEx) {
        this.delegateEx = Optional.ofNullable(delegateEx);
    }

    @Override
    public MRGSPurchaseItem getProductInfo(String sku) {
        // An unknown or null SKU yields a new item holding just that SKU, never null.
        MRGSPurchaseItem item = sku != null ? products.get(sku) : null;
        return item != null ? item : new MRGSPurchaseItem(sku);
    }

    @Override
    public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> productsInfo) {
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        // A null list gives an empty request.
        if (productsInfo != null) {
            for (MRGSPurchaseItem item : productsInfo) {
                request.add(item.getSku(), item.getType());
            }
        }
        requestProductsInfoWithRequest(request);
    }

    @Override
    public void getProductsInfoWithTypes(ArrayList<Pair<String, String>> items) {
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        // items must not be null here, unlike the list in getProductsInfoFromPurchaseInfo.
        for (Pair<String, String> item : items) {
            request.add(item.first, item.second);
        }
        requestProductsInfoWithRequest(request);
    }

    /** The common start of a product query: false, with the failure reported, for an empty request. */
    boolean startProductsRequest(MRGSBankProductsRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();
        // Example: a request with no SKUs reports InvalidProductIdentifier to the load-failure
        // delegates, and the caller must stop on false.
        if (request.isEmpty()) {
            callLoadProductsFinishedFailedDelegate(new MRGSBankProductsResponse(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "productsRequest with empty products")));
            return false;
        }
        return true;
    }

    @Override
    public void buyItem(String sku) {
        buyItem(sku, null);
    }

    @Override
    public void buyItem(String sku, String oldSku) {
        // The overloads fill in defaults, no old SKU and an empty payload, and all end in
        // buyItem(request).
        buyItem(sku, oldSku, "");
    }

    @Override
    public void buyItem(MRGSPurchaseItem purchaseItem) {
        if (purchaseItem == null) {
            // A null item still goes on, so the null-SKU check below reports the failure.
            buyItem(null, null, "");
        } else {
            buyItem(purchaseItem.getSku(), null, purchaseItem.getDeveloperPayload());
        }
    }

    @Override
    public void buyItem(String sku, String oldSku, String payload) {
        if (sku == null) {
            // No item is known, so the failure result carries an empty SKU.
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Sku can not be null"), null);
            return;
        }
        MRGSBankPurchaseRequest request = new MRGSBankPurchaseRequest(sku, payload);
        // An old SKU makes this a subscription change, which buyItem(request) rejects.
        if (oldSku != null) {
            request.setOldSubscriptionIdentifier(oldSku);
        }
        buyItem(request);
    }

    @Override
    public void buyItem(MRGSBankPurchaseRequest request) {
        if (request == null) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "MRGSBankPurchaseRequest can not be null"), null);
        } else if (request.oldSubscriptionIdentifier.isPresent()) {
            // Neither store can change a subscription: such a request fails with its own payload.
            putDeveloperPayload(request.getProductIdentifier(), request.getDeveloperPayload().orElse(null));
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError, "[MRGS] BuyItem: subscription change is not supported"), getProductInfo(request.getProductIdentifier()));
        } else {
            buyItemInternal(request);
        }
    }

    /** The receipt's user: for a consumable the user who asked for it, else the current one. */
    String receiptUserId(MRGSPurchaseItem item) {
        // Example: for a "cons" item whose payload names user A while user B is signed in, the
        // receipt goes to A; with neither user, it is the empty string.
        Optional<String> currentUser = MRGSUsers.instance().getCurrentUserIdOptional();
        if ("cons".equals(item.type)) {
            return getUserFromDeveloperPayload(item.getSku()).orElse(currentUser.orElse(""));
        }
        return currentUser.orElse("");
    }

    /** The SKU of a checked receipt: the answer's sq, else the SKU sent with the receipt. */
    private String skuOf(String sq, MRGSMap sendingParams) {
        // Example: sq "" with a sent SKU "gems" gives "gems"; a non-empty sq wins over anything
        // sent; with nothing sent, sq is returned as is, even null or empty.
        Object sent = sendingParams != null ? sentSku(sendingParams) : null;
        return MRGSStringUtils.isEmpty(sq) && sent != null ? sent.toString() : sq;
    }

    /**
     * The item whose receipt the server accepted, no longer waiting for the check; null, with the
     * failure reported, for an unknown SKU.
     */
    T checkedItem(String response, String sq, MRGSMap sendingParams) {
        MRGSLog.v(getClass().getSimpleName() + " requestSuccess answer: " + response);
        String sku = skuOf(sq, sendingParams);
        T item = sku != null ? products.get(sku) : null;
        // With no matching product, every pending verification is dropped, not just one.
        if (item == null) {
            productsOnVerification.clear();
            requestFail(MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + sku), new MRGSPurchaseItem(sku));
            return null;
        }
        // On success only this SKU leaves verification.
        productsOnVerification.remove(sku);
        return item;
    }

    @Override
    void requestFail(int errorCode, String errorText, String sq, MRGSMap sendingParams) {
        String sku = skuOf(sq, sendingParams);
        // When the answer names no SKU, the one currently being bought is used.
        if (sku == null && currentPurchaseRequest.isPresent()) {
            sku = currentPurchaseRequest.get().getProductIdentifier();
        }
        T item = sku != null ? products.get(sku) : null;
        // Same rule as checkedItem: a known SKU leaves verification alone, otherwise the whole set
        // is cleared.
        if (item != null) {
            productsOnVerification.remove(sku);
        } else {
            productsOnVerification.clear();
        }
        requestFail(MRGSBillingError.MRGSBillingError(errorCode, errorText), item);
    }

    void requestFail(MRGSError error, MRGSPurchaseItem item) {
        // The error text is logged and also sent to the server.
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), item);
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        String sku = item != null ? item.getSku() : null;
        if (sku != null) {
            // Any stored result for the SKU is discarded before the failure is reported.
            purchaseResults.remove(sku);
        }
        // A null item gives an empty SKU in the result.
        callPurchaseFailedDelegate(new MRGSBankPurchaseResult(sku != null ? sku : "", item, error, getOriginalDeveloperPayload(sku).orElse("")));
    }

    // RESTORE
    @Override
    public void autoRestoreTransactions(boolean autoRestoreTransactions) {
        // Takes effect at the next successful product load.
        this.autoRestoreTransactions = autoRestoreTransactions;
    }

    // Neither store has a subscription change or promo code call of its own.
    @Override
    public void changeItem(String first, String second, String developerPayload) {
        MRGSLog.v(getClass().getSimpleName() + " changeItem is not supported");
    }

    @Override
    public void changeItem(String first, String second, String third, String fourth) {
        MRGSLog.v(getClass().getSimpleName() + " changeItem is not supported");
    }

    @Override
    public void changeItem(MRGSPurchaseItem first, MRGSPurchaseItem second) {
        MRGSLog.v(getClass().getSimpleName() + " changeItem is not supported");
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        MRGSLog.v(getClass().getSimpleName() + " redeemPromoCode is not supported");
    }

    /**
     * Neither store does anything on resume or pause here.
     */
    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }
}
