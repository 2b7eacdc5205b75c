/*
 * Implements MRGS billing on top of the Facebook cloud-gaming in-app purchase library. Product
 * requests pass an availability check and then go to a ProductCollector, whose results are cached
 * in the products map by sku. A purchase goes from buyItem through the library's purchase call to
 * purchaseComplete, which does one of three things: reports a transaction already sent, reports a
 * pending check, or sends the receipt to the server. The server answer arrives in requestSuccess
 * or requestFail, and success goes on to find and consume the unconsumed purchase before reporting
 * the stored result. A restore collects owned purchases into a queue that success and failure
 * callbacks drain by sku, and every delegate notification is posted to the UI thread.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsResponse;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseResult;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankTransaction;
import ru.pelraro.mrgservice.billing.internal.Collector.ResultCallback;
import ru.pelraro.mrgservice.billing.internal.facebook.OwnedPurchasesCollector;
import ru.pelraro.mrgservice.billing.internal.facebook.Product;
import ru.pelraro.mrgservice.billing.internal.facebook.ProductCollector;
import ru.pelraro.mrgservice.billing.internal.facebook.Purchase;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Lazily created singleton. The fields below are shared between caller threads, library callbacks
 * and runnables posted to the UI thread.
 */
public class MRGSFacebookCloudBilling extends MRGSBilling {
    private static final String TAG = MRGSFacebookCloudBilling.class.getSimpleName();
    /**
     * Library error code that onPurchasesUpdated sends to the cancel delegate instead of the
     * failure delegate.
     */
    private static final int CODE_USER_CANCEL = 2581004;
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile MRGSBilling instance;

    /**
     * When delegateEx is set, it receives every notification and delegate is ignored. The legacy
     * delegate is used only while delegateEx is empty.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    private Optional<MRGSBillingDelegateEx> delegateEx = Optional.empty();
    private final Context context;
    /**
     * Product cache keyed by sku and filled by requestProductsInfoWithRequest. Buying, restoring
     * and server answers fail for any sku missing from it.
     */
    private final Map<String, Product> products = new ConcurrentHashMap<>();
    /**
     * Owned purchases of the restore in progress, which callTransactionRestoreCompleteIfNeed
     * drains.
     */
    private final ConcurrentLinkedQueue<Purchase> purchasesToBeRestored = new ConcurrentLinkedQueue<>();
    /**
     * When true, each successful product load starts restoreTransaction from the UI thread.
     */
    private boolean autoRestoreTransactions;
    /**
     * Set when a restore starts. It is cleared when the queue empties, the collector fails, the
     * service is unavailable, or the owned list is empty.
     */
    private volatile boolean isRestoreTransactionRunning;
    /**
     * Last request passed to buyItemInternal. The four-argument requestFail falls back to its sku
     * when the server gives none.
     */
    private Optional<MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * Result built per sku in purchaseComplete and reported after the consume step. A later
     * purchase of the same sku replaces the entry.
     */
    private final Map<String, MRGSBankPurchaseResult> purchaseResults = new ConcurrentHashMap<>();
    /**
     * Records transaction ids per user. purchaseComplete reports a recorded transaction directly
     * instead of sending it to the server again.
     */
    private final MRGSBillingTransactions transactions = new MRGSBillingTransactions();
    /**
     * Callbacks waiting for the availability check in progress. Guarded by synchronizing on the
     * list itself.
     */
    private final List<MRGSBillingAvailableCallback> checkBillingCallbacks = new ArrayList<>();
    /**
     * True while an onReady request is outstanding, so later callers only queue their callback.
     */
    private volatile boolean isBillingAvailableRunning = false;

    /**
     * Package-private. getInstance passes the application context, which every library call below
     * uses.
     */
    MRGSFacebookCloudBilling(final Context applicationContext) {
        context = applicationContext;
    }

    /**
     * Returns a {@linkplain MRGSBilling} instance.
     *
     * @return instance of {@linkplain MRGSBilling}
     */
    public static MRGSBilling getInstance() {
        // Double-checked locking: the local copy saves a second volatile read on the fast path.
        // The re-read inside the lock stops two threads from each creating an instance.
        MRGSBilling inst = instance;
        if (inst == null) {
            synchronized (MRGSFacebookCloudBilling.class) {
                inst = instance;
                if (inst == null) {
                    final Context context = MRGService.getAppContext();
                    instance = inst = new MRGSFacebookCloudBilling(context);
                }
            }
        }

        return inst;
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegateCallbacks) {
        MRGSLog.function();

        // Passing null empties the slot, because ofNullable yields an empty Optional.
        delegate = Optional.ofNullable(delegateCallbacks);
    }

    @Override
    public void setDelegateEx(MRGSBillingDelegateEx delegateCallbacks) {
        MRGSLog.function();

        this.delegateEx = Optional.ofNullable(delegateCallbacks);
    }

    @Override
    public void autoRestoreTransactions(boolean doRestore) {
        MRGSLog.v(TAG + " autoRestoreTransactions is " + (doRestore ? "enabled" : "disabled"));
        autoRestoreTransactions = doRestore;
    }

    /**
     * Synchronous variant: it only reports whether the Facebook library class is on the classpath,
     * without asking the service.
     */
    @Override
    public boolean isBillingAvailable(Context cntx) {
        try {
            Class.forName("com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void isBillingAvailable(final Context context, MRGSBillingAvailableCallback callback) {
        MRGSLog.function();
        if (callback == null) {
            return;
        }
        // Concurrent callers are coalesced: every callback is queued, but only a caller arriving
        // while no check runs sends onReady. The one response then answers all queued callbacks.
        synchronized (checkBillingCallbacks) {
            this.checkBillingCallbacks.add(callback);
        }
        if (isBillingAvailableRunning) {
            return;
        }
        isBillingAvailableRunning = true;
        InAppPurchaseLibrary.onReady(context, null, new DaemonRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                MRGSLog.d(TAG + " isBillingAvailable response: " + response);
                List<MRGSBillingAvailableCallback> localCopy;
                // The list is copied, cleared and the flag reset under the lock before any
                // callback runs. A callback that starts a new check therefore queues into a fresh
                // list and gets its own response.
                synchronized (checkBillingCallbacks) {
                    localCopy = new ArrayList<>(checkBillingCallbacks);
                    checkBillingCallbacks.clear();
                    isBillingAvailableRunning = false;
                }
                // Any library error answers false to every waiting callback.
                if (response.getError() != null) {
                    for (MRGSBillingAvailableCallback cb : localCopy) {
                        cb.onAvailable(false);
                    }
                    return;
                }
                boolean isAvailable = false;
                JSONObject userData = response.getJSONObject();
                // Only a non-null, empty JSON body means available. For example, {} gives true,
                // while a body with any field, or no body at all, gives false.
                if (userData != null && userData.length() == 0) {
                    isAvailable = true;
                }
                for (MRGSBillingAvailableCallback cb : localCopy) {
                    cb.onAvailable(isAvailable);
                }
            }
        });
    }

    @Override
    public MRGSPurchaseItem getProductInfo(String skuIdentifier) {
        // An unknown sku yields a bare MRGSPurchaseItem holding only the sku, so callers never
        // receive null.
        Optional<Product> item = getProductInfoInternal(skuIdentifier);

        return item.isPresent() ? item.get() : new MRGSPurchaseItem(skuIdentifier);
    }

    private Optional<Product> getProductInfoInternal(String skuIdentifier) {
        MRGSLog.function();
        // containsKey and get are two separate reads of the concurrent map. ofNullable keeps the
        // result empty if the entry is removed in between.
        if (skuIdentifier != null && products.containsKey(skuIdentifier)) {
            Product product = products.get(skuIdentifier);

            MRGSLog.d("getProductInfoInternal item is: " + product);

            return Optional.ofNullable(product);
        }
        MRGSLog.d("getProductInfoInternal item is: " + null);

        return Optional.empty();
    }

    @Override
    public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> items) {
        MRGSLog.function();
        // Null or empty input fails through the products-error delegate without sending any
        // request.
        if (items != null && !items.isEmpty()) {
            // Each item becomes a (sku, type) pair and continues through getProductsInfoWithTypes
            // into requestProductsInfoWithRequest.
            ArrayList<Pair<String, String>> itemsTypes = new ArrayList<>(items.size());
            for (MRGSPurchaseItem item : items) {
                itemsTypes.add(new Pair<>(item.getSku(), item.getType()));
            }
            getProductsInfoWithTypes(itemsTypes);
        } else {
            final MRGSError error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InvalidProductIdentifier,
                    "getProductsInfoFromPurchaseInfo with empty products"
            );
            callLoadProductsFinishedFailedDelegate(new MRGSBankProductsResponse(error));
        }
    }

    @Override
    public void getProductsInfoWithTypes(ArrayList<Pair<String, String>> items) {
        MRGSLog.function();
        final MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        // In each pair, first is the sku and second is the type. A null list throws
        // NullPointerException in this loop.
        for (final Pair<String, String> item : items) {
            request.add(item.first, item.second);
        }
        requestProductsInfoWithRequest(request);
    }

    @Override
    public void requestProductsInfoWithRequest(final MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();
        // The integration-check counter is bumped before validation, so empty requests are counted
        // too.
        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();
        // An empty request fails at once with InvalidProductIdentifier and skips the availability
        // check.
        if (productsRequest.isEmpty()) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InvalidProductIdentifier,
                    "productsRequest with empty products"
            );
            callLoadProductsFinishedFailedDelegate(new MRGSBankProductsResponse(error));
            return;
        }
        // Products are fetched only after the availability check answers true. A false answer goes
        // to the error delegate as an InnerError.
        isBillingAvailable(context, new MRGSBillingAvailableCallback() {
            @Override
            public void onAvailable(boolean isAvailable) {
                if (!isAvailable) {
                    final MRGSError error = MRGSBillingError.MRGSBillingError(
                            MRGSBillingError.InnerError,
                            "requestProductsInfoWithRequest failed, case service unavailable"
                    );
                    callLoadProductsFinishedFailedDelegate(new MRGSBankProductsResponse(error));
                    return;
                }
                final ProductCollector collector = new ProductCollector(context, productsRequest);
                collector.collect(new ResultCallback<List<Product>>() {
                    @Override
                    public void onSuccess(List<Product> data) {
                        // Every returned product is cached before the response is built, so a
                        // delegate reacting to the response can already buy it.
                        for (final Product product : data)
                            addProductInfo(product);

                        // Skus requested but not returned are listed as missing. For example, a
                        // request for a, b and c that returns products a and c yields missing [b].
                        final List<String> missingSkus = new LinkedList<>();
                        final HashSet<String> receivedSkus = new HashSet<>();
                        for (Product product : data)
                            receivedSkus.add(product.getSku());
                        for (MRGSPair<String, String> item : productsRequest.getItems()) {
                            if (!receivedSkus.contains(item.first))
                                missingSkus.add(item.first);
                        }

                        final MRGSBankProductsResponse response = new MRGSBankProductsResponse(
                                data,
                                missingSkus
                        );
                        callLoadProductsFinishedDelegate(response);
                    }

                    @Override
                    public void onFailed(MRGSError error) {
                        // A collector failure reaches the same error delegate as an empty request,
                        // with the collector's error.
                        callLoadProductsFinishedFailedDelegate(new MRGSBankProductsResponse(error));
                    }
                });
            }
        });
    }

    /**
     * Replaces any earlier entry for the same sku, so reloading products refreshes their data in
     * the cache.
     */
    private void addProductInfo(final Product product) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + product.getSku() + "; item: " + product);

        products.put(product.getSku(), product);
        MRGSLog.d("size: " + products.size());
    }

    /**
     * Posted to the UI thread. With delegateEx set, only onReceiveProductsResponce runs; otherwise
     * the legacy delegate receives the valid items.
     */
    private void callLoadProductsFinishedDelegate(final MRGSBankProductsResponse response) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveProductsResponce(response);
                }
                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().loadProductsDidFinished(
                            MRGSFacebookCloudBilling.this,
                            response.validItems
                    );
                }
                // Auto-restore is triggered only after a successful load, when the cache that
                // restoreTransaction needs has just been filled.
                if (autoRestoreTransactions) {
                    restoreTransaction();
                }
            }
        });
    }

    /**
     * Failure path: the legacy delegate has no error callback, so it gets loadProductsDidFinished
     * with an empty list. No auto-restore is started here.
     */
    private void callLoadProductsFinishedFailedDelegate(final MRGSBankProductsResponse response) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveProductsError(response);
                }
                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    final ArrayList<MRGSPurchaseItem> items = new ArrayList<>();
                    delegate.get().loadProductsDidFinished(
                            MRGSFacebookCloudBilling.this,
                            items
                    );
                }
            }
        });
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();
        // A restore needs cached products. The owned-purchase collector is given the products map,
        // and purchaseComplete rejects unknown skus.
        if (products.isEmpty()) {
            MRGSLog.v("restoreTransaction called but products list is empty");
            return;
        }
        // A call made while a restore is running returns without any delegate callback.
        if (isRestoreTransactionRunning) {
            MRGSLog.v("restoreTransaction is already running");
            return;
        }

        isRestoreTransactionRunning = true;
        isBillingAvailable(context, new MRGSBillingAvailableCallback() {
            @Override
            public void onAvailable(boolean isAvailable) {
                if (isAvailable) {
                    // The queue holds the purchases still to be reported;
                    // callTransactionRestoreCompleteIfNeed removes the purchase whose sku a success
                    // or failure callback reports, and signals completion when it empties.
                    purchasesToBeRestored.clear();
                    // unmodifiableMap is a read-only view, not a copy, so the collector sees the
                    // live cache.
                    final OwnedPurchasesCollector collector = new OwnedPurchasesCollector(context, Collections.unmodifiableMap(products));
                    collector.collect(new ResultCallback<List<Purchase>>() {
                        @Override
                        public void onSuccess(List<Purchase> data) {
                            purchasesToBeRestored.addAll(data);
                            // An empty owned list ends the restore at once with the completion
                            // callback.
                            if (purchasesToBeRestored.isEmpty()) {
                                MRGSLog.v("restoreTransaction list is empty");
                                isRestoreTransactionRunning = false;
                                callTransactionRestoreComplete();
                            } else {
                                // Each owned purchase runs the same path as a fresh purchase.
                                // Already-sent transactions are reported directly, and the rest
                                // are sent to the server.
                                for (final Purchase purchase : purchasesToBeRestored)
                                    proceedPurchase(purchase);
                            }
                        }

                        @Override
                        public void onFailed(MRGSError error) {
                            // A collector failure clears the flag, logs and ends the restore.
                            isRestoreTransactionRunning = false;
                            MRGSLog.v("restoreTransaction error, cause: " + error.getErrorText());
                            callTransactionRestoreComplete();
                        }
                    });
                } else {
                    // An unavailable service ends the restore with only the completion callback
                    // and no purchase callbacks.
                    isRestoreTransactionRunning = false;
                    MRGSLog.v("restoreTransaction failed, case service unavailable");
                    callTransactionRestoreComplete();
                }
            }
        });
    }

    /**
     * Only delegateEx is told, since the legacy delegate has no restore-complete callback.
     */
    private void callTransactionRestoreComplete() {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onTransactionsRestoreCompleted();
                }
            }
        });
    }

    @Override
    public void buyItem(String productId) {
        MRGSLog.function();

        // The overloads funnel into buyItem(request): this one adds no old sku, and the next adds
        // an empty payload.
        buyItem(productId, null);
    }

    @Override
    public void buyItem(final String productId, final String oldProductId) {
        MRGSLog.function();
        buyItem(productId, oldProductId, "");
    }

    @Override
    public void buyItem(final MRGSPurchaseItem item) {
        MRGSLog.function();
        if (item == null) {
            // A null item still reaches the three-argument overload, which reports the null sku as
            // a failure.
            buyItem(null, null, "");
        } else {
            buyItem(item.getSku(), null, item.getDeveloperPayload());
        }
    }

    @Override
    public void buyItem(final String productId, final String productOldId, final String developerPayload) {
        MRGSLog.function();
        // A null sku fails with no purchase item, so the failure result carries an empty sku.
        if (productId == null) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InvalidProductIdentifier,
                    "Sku can not be null"
            );
            requestFail(error, null);
            return;
        }
        // The old sku is set only when given. buyItem(request) rejects any request that carries
        // one.
        MRGSBankPurchaseRequest request = new MRGSBankPurchaseRequest(productId, developerPayload);
        if (productOldId != null) {
            request.setOldSubscriptionIdentifier(productOldId);
        }
        buyItem(request);
    }

    @Override
    public void buyItem(MRGSBankPurchaseRequest request) {
        if (request == null) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InvalidProductIdentifier,
                    "MRGSBankPurchaseRequest can not be null"
            );
            requestFail(error, null);
            return;
        }
        // This platform has no subscription change, so such a request fails with its own payload.
        if (request.oldSubscriptionIdentifier.isPresent()) {
            // The payload is stored first so that the failure result built by requestFail can find
            // it by sku.
            putDeveloperPayload(request.productIdentifier, request.developerPayload.orElse(null));
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError, "[MRGS] BuyItem: subscription change is not supported"),
                    getProductInfo(request.productIdentifier));
        } else {
            buyItemInternal(request);
        }
    }

    /**
     * Validates product, activity, user and payload size in that order, and each check fails
     * through requestFail. It then checks availability and starts the library purchase, whose
     * answer continues in onPurchasesUpdated.
     */
    private void buyItemInternal(final MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();
        // Remembered before validation so that a later server failure without a sku can still be
        // tied to this request.
        currentPurchaseRequest = Optional.of(request);
        // Stored by sku before any check so requestFail and the server receipt can later recover
        // the payload of this request for that sku.
        putDeveloperPayload(request.getProductIdentifier(), request.getDeveloperPayload().orElse(null));
        // The activity is only checked for presence; the library purchase call is given the
        // application context.
        final Activity activity = MRGService.instance().getCurrentActivity();
        final Optional<Product> productInfo = getProductInfoInternal(request.productIdentifier);
        // A sku missing from the cache fails before any network call, so products must be loaded
        // first.
        if (!productInfo.isPresent()) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InvalidProductIdentifier,
                    "Invalid SKU: " + request.productIdentifier
            );
            requestFail(error, new MRGSPurchaseItem(request.productIdentifier));
            return;
        }
        final Product item = productInfo.get();
        if (activity == null) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InnerError,
                    "[MRGS] BuyItem: activity is null"
            );
            requestFail(error, item);
            return;
        }
        // A purchase needs a known MRGS user. The receipt sent later carries that user id.
        if (!MRGSUsers.instance().getCurrentUserIdOptional().isPresent()) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.PurchasesAreUnavailableForUser,
                    "[MRGS] BuyItem: current user is unknown! Payment is not available!"
            );
            requestFail(error, item);
            return;
        }
        final String developerPayload = request.getDeveloperPayload().orElse(null);
        // The limit counts bytes in the platform default charset, not characters. For example, 200
        // characters of two bytes each are 400 bytes and fail.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InnerError,
                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"
            );
            requestFail(error, item);
            return;
        }
        isBillingAvailable(context, new MRGSBillingAvailableCallback() {
            @Override
            public void onAvailable(boolean isAvailable) {
                if (!isAvailable) {
                    isRestoreTransactionRunning = false;
                    final MRGSError error = MRGSBillingError.MRGSBillingError(
                            MRGSBillingError.InnerError,
                            "buyItem failed, case service unavailable"
                    );
                    requestFail(error, item);
                    return;
                }
                MRGSMetrics.addMetric(-2, 1, 2, 2);

                // The library request holds productID, plus developerPayload only when the request
                // has one.
                JSONObject request2Send = new JSONObject();
                try {
                    request2Send.put("productID", item.getSku());
                    if (request.hasDeveloperPayload()) {
                        request2Send.put("developerPayload", request.getDeveloperPayload().get());
                    }
                } catch (JSONException e) {
                    final MRGSError error = MRGSBillingError.MRGSBillingError(
                            MRGSBillingError.InnerError,
                            "buyItem failed, can't create request: " + e
                    );
                    requestFail(error, item);
                    return;
                }
                InAppPurchaseLibrary.purchase(context, request2Send, new DaemonRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        MRGSLog.v(TAG + " InAppPurchaseLibrary.purchase, onCompleted");
                        // Every outcome, including a null response, is sorted in
                        // onPurchasesUpdated.
                        onPurchasesUpdated(item, response);
                    }
                });
            }
        });
    }

    /**
     * Sorts the library's purchase answer into cancel, failure or success. Only success continues
     * to purchaseComplete through proceedPurchase.
     */
    public void onPurchasesUpdated(Product item, GraphResponse response) {
        MRGSLog.function();
        if (response == null) {
            MRGSLog.v(TAG + " Purchase response is null");
            final MRGSError error = MRGSBillingError.facebookError(
                    1,
                    "Purchase response is null"
            );
            requestFail(error, item);
            return;
        }

        FacebookRequestError facebookError = response.getError();

        if (facebookError != null) {
            final int responseCode = facebookError.getErrorCode();
            // The cancel code goes to the cancel delegate, which, unlike the failure path, does
            // not advance the restore queue.
            if (responseCode == CODE_USER_CANCEL) {
                MRGSMetrics.addMetric(-2, 1, 2, 12);
                userCanceledPurchases(item, facebookError);
            } else {
                MRGSLog.v(TAG + " InAppPurchaseLibrary.purchase, failed: " + facebookError);
                MRGSMetrics.addMetric(-2, 1, 2, 4);
                final MRGSError error = MRGSBillingError.facebookError(
                        facebookError.getErrorCode(),
                        facebookError.getErrorMessage()
                );
                requestFail(error, item);
            }
            return;
        }
        // A missing JSON body fails with facebookError code 0, while a null response above used
        // code 1.
        JSONObject purchase = response.getJSONObject();
        if (purchase == null) {
            MRGSLog.v(TAG + " InAppPurchaseLibrary.purchase, jPurchase is null");
            final MRGSError error = MRGSBillingError.facebookError(
                    0,
                    "purchase response is null"
            );
            requestFail(error, item);
            return;
        }

        MRGSMetrics.addMetric(-2, 1, 1, 3);

        // Parsed with the same Purchase.from used for the unconsumed-purchase list in the consume
        // step.
        Purchase internalPurchase = Purchase.from(purchase);
        proceedPurchase(internalPurchase);
    }

    /**
     * Called when the user cancels a purchase
     *
     * @param item  {@link Product}
     * @param error {@link FacebookRequestError}
     */
    private void userCanceledPurchases(final Product item, FacebookRequestError error) {
        MRGSLog.function();
        // The result keeps the library error code but uses a fixed message. It carries the payload
        // stored for the sku, or an empty string.
        final MRGSError requestError = MRGSBillingError.facebookError(
                error.getErrorCode(),
                "User canceled purchase"
        );
        callPurchaseCanceledDelegate(new MRGSBankPurchaseResult(
                item.getSku(),
                item,
                requestError,
                getOriginalDeveloperPayload(item.getSku()).orElse(""))
        );
    }

    /**
     * Called when purchase was successfully proceed and needs to consume
     *
     * @param purchase {@link Purchase}
     */
    private void proceedPurchase(Purchase purchase) {
        // Common entry for fresh purchases from onPurchasesUpdated and owned purchases from a
        // restore.
        MRGSLog.function();

        purchaseComplete(purchase);
    }

    /**
     * Called when purchase completed
     *
     * @param purchase {@link Purchase}
     */
    private void purchaseComplete(Purchase purchase) {
        MRGSLog.function();

        // The cached product is updated in place with this purchase's payment id and token. The
        // second consume step later reads the token from it.
        final String sku = purchase.getSku();
        final Optional<Product> productInfoOptional = getProductInfoInternal(sku);
        if (productInfoOptional.isPresent()) {
            final Product productInfo = productInfoOptional.get();
            final String paymentId = purchase.getPaymentId();
            final String purchaseToken = purchase.getPurchaseToken();
            productInfo.transactionId = paymentId;
            productInfo.purchaseToken = purchaseToken;
            final String dataSignature = purchase.getSignedRequest();
            final String developerPayload = purchase.getDeveloperPayload();
            logPurchase(dataSignature, developerPayload);

            final MRGSBankTransaction transaction = new MRGSBankTransaction();
            transaction.setTransactionIdentifier(paymentId);
            transaction.setSignature(dataSignature);
            // Wrapped in an Optional so the already-sent branch can pass it straight to
            // callPurchaseSuccessfulDelegate.
            final Optional<MRGSBankPurchaseResult> purchaseResult = Optional.of(new MRGSBankPurchaseResult(
                    productInfo.getSku(),
                    productInfo,
                    transaction,
                    developerPayload
            ));
            final String transactionId = transaction.getTransactionIdentifier();
            // With no current user, the sent-check and the recording both use the empty id.
            final String currentUserId = MRGSUsers.instance().getCurrentUserIdOptional().orElse("");
            // A transaction already recorded for this user is reported as success without another
            // server round trip. Only non-"cons" types are ever recorded.
            if (transactions.isTransactionSent(transactionId, currentUserId)) {
                callPurchaseSuccessfulDelegate(purchaseResult);
            } else if (productsOnVerification.contains(sku)) {
                // A receipt of this sku is still at the server, so this purchase is reported as
                // pending; a later restore sends it.
                requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.ValidationIsPending_ServerUnreachable, "[MRGS] purchaseComplete, receipt of this sku is already being checked"), productInfo);
            } else {
                // The result is kept per sku for the consume step, which reports it.
                purchaseResults.put(sku, purchaseResult.get());
                sendRequestToServer(productInfo, purchase, developerPayload);
            }
        } else {
            // Uses the same error code 3 as the unknown-sku branch of requestSuccess.
            final MRGSError error = MRGSBillingError.MRGSBillingError(
                    3,
                    "[MRGS] purchaseComplete failed, case product item is null"
            );
            requestFail(error, getProductInfo(sku));
        }
    }

    /**
     * Both values are logged with vp, the logging call also used for the outgoing receipt
     * parameters.
     */
    private void logPurchase(String signature, String developerPayload) {
        MRGSLog.vp("dataSignature = " + signature);
        MRGSLog.vp("payload = " + developerPayload);
    }

    private void sendRequestToServer(Product productInfo, Purchase purchase, String developerPayload) {
        // A sku already awaiting server verification is not sent (purchaseComplete reports it as
        // pending), so the same sku is never verified twice at once; the entry is removed in
        // requestSuccess and requestFail.
        if (!productsOnVerification.contains(productInfo.getSku())) {
            final MRGSRequest.BankCheckReceipt billingParams2Send = new MRGSRequest.BankCheckReceipt(false);
            final String price = purchase.getPrice();
            // The price and currency are attached only when the price string is non-empty. A value
            // that is not numeric makes parseDouble throw NumberFormatException.
            if (MRGSStringUtils.isNotEmpty(price)) {
                billingParams2Send.setPrice(Double.parseDouble(price), purchase.getCurrency());
            }
            billingParams2Send
                    .setProductDescription(productInfo.getDescription())
                    .setProductTitle(productInfo.getTitle())
                    .setProductSku(productInfo.getSku())
                    .setTransactionReceipt(purchase.getSignedRequest())
                    .setTransactionId(purchase.getPaymentId())
                    .setDeveloperPayload(developerPayload)
                    .setBilling(getBillingName());
            // For type "cons", the user id comes from the one stored with the developer payload
            // for this sku. It falls back to the current user, then to an empty string. Other
            // types use the current user or an empty string.
            if ("cons".equals(productInfo.type)) {
                billingParams2Send.setUserId(getUserFromDeveloperPayload(purchase.getSku()).orElse(MRGSUsers.instance().getCurrentUserIdOptional().orElse("")));
            } else {
                billingParams2Send.setUserId(MRGSUsers.instance().getCurrentUserIdOptional().orElse(""));
            }
            billingParams2Send.setProductType(productInfo.getType());

            MRGSLog.vp("billing params2Send = " + billingParams2Send.build());

            // The sku is marked before queuing, so another purchase of it takes the pending branch
            // in purchaseComplete until the server answers.
            productsOnVerification.add(purchase.getSku());
            // Sending is asynchronous. The answer arrives later in requestSuccess or in the
            // four-argument requestFail.
            MRGSTransferManager.addToSendingBuffer(billingParams2Send);
            MRGSLog.v("Product info was send");
        }
    }

    /**
     * Method for successful purchase response in super class
     */
    @Override
    void requestSuccess(final String answer, final String productId, final MRGSMap productInfo) {
        MRGSLog.function(true);
        MRGSLog.v(TAG + " requestSuccess answer: " + answer);

        // An answer for a sku missing from the cache clears every verification mark, not just one,
        // and reports a failure.
        final Optional<Product> productInfoOptional = getProductInfoInternal(productId);
        if (!productInfoOptional.isPresent()) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(
                    3,
                    "Unknown sku: " + productId
            );
            productsOnVerification.clear();
            requestFail(error, new MRGSPurchaseItem(productId));
        } else {
            // The mark is removed before consuming, so a new purchase of this sku can be sent
            // again.
            productsOnVerification.remove(productId);
            requestSuccess(productInfoOptional.get());
        }
    }

    /**
     * Called when the request has been successfully processed
     */
    private void requestSuccess(final Product item) {
        MRGSLog.function(true);

        consumeBoughtItemAsync(item);
    }

    /**
     * First consume step: on a background thread it fetches the library's unconsumed purchases and
     * picks the entry for this sku. It reports success directly if that entry is already consumed,
     * and otherwise moves on to consuming.
     */
    private void consumeBoughtItemAsync(final Product item) {
        MRGSLog.function();

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                InAppPurchaseLibrary.getPurchases(context, null, new DaemonRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (response == null) {
                            final MRGSError error = MRGSBillingError.facebookError(
                                    1,
                                    "InAppPurchaseLibrary.consumePurchase, failed: response is null"
                            );
                            requestFail(error, item);
                            return;
                        } else {
                            final FacebookRequestError facebookError = response.getError();
                            if (facebookError != null) {
                                MRGSLog.v(TAG + " InAppPurchaseLibrary.consumePurchase, failed: " + facebookError);
                                final MRGSError error = MRGSBillingError.facebookError(
                                        facebookError.getErrorCode(),
                                        facebookError.getErrorMessage()
                                );
                                requestFail(error, item);
                                return;
                            }
                        }

                        Purchase purchase = null;
                        // The first entry with a matching sku wins, and entries that throw while
                        // parsing are skipped. A null array fails here, while an array with no
                        // matching entry fails just below.
                        JSONArray purchases = response.getJSONArray();
                        if (purchases != null) {
                            for (int i = 0; i < purchases.length(); i++) {
                                try {
                                    final JSONObject obj = purchases.getJSONObject(i);
                                    final Purchase parsed = Purchase.from(obj);
                                    if (item.getSku().equals(parsed.getSku())) {
                                        purchase = parsed;
                                        break;
                                    }
                                } catch (Throwable t) {
                                    MRGSLog.v(TAG + " couldn't parse unconsumed purchase: " + t);
                                }
                            }
                        } else {
                            final MRGSError error = MRGSBillingError.facebookError(
                                    1,
                                    "InAppPurchaseLibrary.getPurchases didn't have unconsumed purchases"
                            );
                            requestFail(error, item);
                            return;
                        }

                        if (purchase == null) {
                            final MRGSError error = MRGSBillingError.facebookError(
                                    1,
                                    "InAppPurchaseLibrary.getPurchases didn't contain expected purchase"
                            );
                            requestFail(error, item);
                            return;
                        }

                        // An already consumed purchase skips the consume call. A non-"cons" type
                        // still has its transaction recorded for the current user.
                        if (purchase.isConsumed()) {
                            if (!"cons".equals(item.type)) {
                                final String transactionIdentifier = purchase.getPaymentId();
                                final String currentUserId = MRGSUsers.instance().getCurrentUserIdOptional().orElse("");
                                transactions.saveTransaction(transactionIdentifier, currentUserId);
                            }
                            // Reports the result stored by purchaseComplete. If none exists for
                            // the sku, ofNullable makes the report a no-op.
                            callPurchaseSuccessfulDelegate(Optional.ofNullable(purchaseResults.get(item.getSku())));
                            return;
                        }
                        consumeBoughtItemAsync(item, purchase);
                    }
                });
            }
        });
    }

    /**
     * Second step: asks the library to consume, using the purchase token stored on the cached
     * product by purchaseComplete. On success it records non-"cons" transactions and reports the
     * stored result.
     */
    private void consumeBoughtItemAsync(final Product item, final Purchase purchase) {
        MRGSLog.function();

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                JSONObject request2Send = new JSONObject();
                try {
                    request2Send.put("purchaseToken", item.getPurchaseToken());
                } catch (JSONException e) {
                    final MRGSError error = MRGSBillingError.MRGSBillingError(
                            1,
                            "consume purchase failed, can't create request: " + e
                    );
                    requestFail(error, item);
                    return;
                }

                // A null response and a library error each fail through requestFail with the
                // product, and no transaction is recorded.
                InAppPurchaseLibrary.consumePurchase(context, request2Send, new DaemonRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (response == null) {
                            final MRGSError error = MRGSBillingError.facebookError(
                                    1,
                                    "InAppPurchaseLibrary.consumePurchase, failed: response is null"
                            );
                            requestFail(error, item);
                            return;
                        } else {
                            final FacebookRequestError facebookError = response.getError();
                            if (facebookError != null) {
                                MRGSLog.v(TAG + " InAppPurchaseLibrary.consumePurchase, failed: " + facebookError);
                                final MRGSError error = MRGSBillingError.facebookError(
                                        facebookError.getErrorCode(),
                                        facebookError.getErrorMessage()
                                );
                                requestFail(error, item);
                                return;
                            }
                        }

                        // Recording only non-"cons" transactions lets purchaseComplete report them
                        // later without a server send, while "cons" purchases always go back to
                        // the server.
                        if (!"cons".equals(item.type)) {
                            final String transactionIdentifier = purchase.getPaymentId();
                            final String currentUserId = MRGSUsers.instance().getCurrentUserIdOptional().orElse("");
                            transactions.saveTransaction(transactionIdentifier, currentUserId);
                        }
                        callPurchaseSuccessfulDelegate(Optional.ofNullable(purchaseResults.get(item.getSku())));
                    }
                });
            }
        });
    }

    /**
     * Method for failed purchase response in super class
     */
    @Override
    void requestFail(final int errorCode, final String message, final String productId, final MRGSMap productInfo) {
        final String sku;
        // With no sku from the server, the current request's sku is used. For example, a null
        // productId after buying "gem" resolves to "gem".
        if (productId == null && currentPurchaseRequest.isPresent()) {
            sku = currentPurchaseRequest.get().productIdentifier;
        } else {
            sku = productId;
        }
        final Optional<Product> item = getProductInfoInternal(sku);
        // A known sku clears only its own verification mark, while an unknown one clears all
        // marks.
        if (item.isPresent()) {
            productsOnVerification.remove(sku);
        } else {
            productsOnVerification.clear();
        }
        final MRGSError error = MRGSBillingError.MRGSBillingError(
                errorCode,
                message
        );
        // An unknown sku reports a failure with no purchase item, so the result carries an empty
        // sku.
        requestFail(error, item.isPresent() ? item.get() : null);
    }

    /**
     * Called when the request has been wrongly processed
     * @param error   {@link MRGSError} with errorCode & text
     * @param purchaseItem information about purchase item
     */
    private void requestFail(final MRGSError error, final MRGSPurchaseItem purchaseItem) {
        MRGSLog.function(true);
        // Every failure is written to the pay log and sent to the server before the delegate is
        // told.
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), purchaseItem);
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        // When there is no item, the sku falls back to an empty string and the payload lookup is
        // made with null.
        callPurchaseFailedDelegate(new MRGSBankPurchaseResult(
                purchaseItem != null ? purchaseItem.getSku() : "",
                purchaseItem,
                error,
                getOriginalDeveloperPayload(purchaseItem != null ? purchaseItem.getSku() : null).orElse("")
        ));
    }

    /**
     * Notifies the delegate about a successful purchase and continues transaction restoring if needed.
     *
     * @param item result of the successful purchase
     */
    private void callPurchaseSuccessfulDelegate(final Optional<MRGSBankPurchaseResult> item) {
        // An empty result notifies no delegate and does not advance the restore queue.
        if (!item.isPresent()) {
            return;
        }

        final MRGSBankPurchaseResult result = item.get();
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveSuccessfullPurchase(result);
                }
                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().purchaseComplete(
                            MRGSFacebookCloudBilling.this,
                            result.getPurchaseItem(),
                            "OK"
                    );
                }
                // Each success or failure advances the restore queue for its own sku only.
                callTransactionRestoreCompleteIfNeed(result.getProductIdentifier());
            }
        });
    }

    /**
     * Failures advance the restore queue for their sku just as successes do.
     */
    private void callPurchaseFailedDelegate(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveFailedPurchase(result);
                }
                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().purchaseFail(MRGSFacebookCloudBilling.this, result.getPurchaseItem(), result.getError().getErrorText());
                }
                callTransactionRestoreCompleteIfNeed(result.getProductIdentifier());
            }
        });
    }

    /**
     * The legacy delegate receives a cancel as purchaseFail, with the cancel message.
     */
    private void callPurchaseCanceledDelegate(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveCancelledPurchase(result);
                }
                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().purchaseFail(MRGSFacebookCloudBilling.this, result.getPurchaseItem(), result.getError().getErrorText());
                }
            }
        });
    }

    private void callTransactionRestoreCompleteIfNeed(String sku) {
        // Removes the restore's own purchase of the reported sku; completion fires once the queue
        // is empty.
        if (isRestoreTransactionRunning) {
            // Removing while iterating is allowed on this concurrent queue. The break removes at
            // most one purchase per call, so the queue [a, a, b] becomes [a, b] after one callback
            // for a.
            for (Purchase purchase : purchasesToBeRestored) {
                if (purchase.getSku().equals(sku) && purchasesToBeRestored.remove(purchase)) {
                    if (purchasesToBeRestored.isEmpty()) {
                        isRestoreTransactionRunning = false;
                        callTransactionRestoreComplete();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Subscription changes are not supported by this billing, so the change overloads do nothing
     * and call no delegate.
     */
    @Override
    public void changeItem(String skuNew, String skuOld, String devString) {
        // no operation
    }

    @Override
    public void changeItem(MRGSPurchaseItem newProduct, MRGSPurchaseItem oldProduct) {
        // no operation
    }

    @Override
    public void changeItem(String skuNew, String skuOld, String devString, String flags) {
        // no operation
    }

    /**
     * The lifecycle hooks only log.
     */
    @Override
    public void onResume() {
        MRGSLog.function();
    }

    @Override
    public void onPause() {
        MRGSLog.function();
    }

    /**
     * Promo codes are ignored and no delegate is called.
     */
    @Override
    public void redeemPromoCode(String promocode) {
        // no operation
    }

    /**
     * Billing name that sendRequestToServer puts on each receipt through setBilling.
     */
    @Override
	public String getBillingName() {
		return "facebook-cloud";
	}
}
