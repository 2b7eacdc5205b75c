/*
 * Connects the app's billing calls to the Play Billing client: it loads product details into a
 * per-SKU cache, starts purchase and subscription-change flows, and receives their outcomes in
 * onPurchasesUpdated. Any call that needs a ready client goes through executeServiceRequest, which
 * posts it to the UI thread at once or queues it until the next setup result flushes the queue. A
 * bought item is sent to the server for a receipt check, and the server's answer in requestSuccess
 * leads to consume or acknowledge before success is reported. Failures at every step end in
 * requestFail. restoreTransaction replays owned purchases through the same path and tracks them in
 * purchasesToBeRestored until each one has a result.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.pelraro.mrgservice.billing.internal.google.GoogleTransaction;
import ru.pelraro.mrgservice.billing.internal.google.TransactionStorage;
import ru.pelraro.mrgservice.utils.MRGSCollections;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Singleton that acts as both the purchase listener and the connection-state listener of its own
 * BillingClient, so every purchase update and every setup or disconnect event arrives at this
 * object.
 */
public class MRGSGoogleBillingV2 extends MRGSBilling implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Single instance, created lazily by instance().
     */
    private static MRGSGoogleBillingV2 self;
    /**
     * Old-style delegate. Each callback helper calls it only when no extended delegate is set.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Extended delegate. When it is set, it takes priority over the old delegate in every callback
     * helper.
     */
    private Optional<MRGSBillingDelegateEx> delegateEx = Optional.empty();

    /**
     * Persisted record of acknowledged transactions, keyed by transaction id and user.
     * purchaseComplete checks it so that a purchase already confirmed for this user skips the
     * server check. Only the acknowledge path writes to it.
     */
    private final TransactionStorage transactions = new TransactionStorage();
    /**
     * Product details by SKU, filled from SKU detail queries. Every purchase path looks items up
     * here, so a SKU that was not loaded first is rejected as invalid.
     */
    private final Map<String,MRGSGooglePurchaseItem> products = new ConcurrentHashMap<>();

    private BillingClient billingClient;
    /**
     * Requests waiting for a ready client. executeServiceRequest adds to it while billing is
     * unavailable, and proceedRequestQueue drains it after each setup result, whether setup
     * succeeded or not.
     */
    private ConcurrentLinkedQueue<Runnable> googleRequestQueue = new ConcurrentLinkedQueue<>();
    /**
     * Reflects the last setup result. It is cleared on disconnect and when launchBillingFlow
     * reports SERVICE_DISCONNECTED during a subscription change.
     */
    private boolean connected;
    /**
     * Set while a connection attempt is pending, so connectToService does not start a second
     * attempt before onBillingSetupFinished or onBillingServiceDisconnected resets it.
     */
    private boolean connecting;
    /**
     * Volatile because it is set on the calling thread and cleared on background or UI threads.
     * While it is true, restoreTransaction returns early and result callbacks update
     * purchasesToBeRestored.
     */
    private volatile boolean restoreTransactionRunning;
    /**
     * Purchases found by the running restore. Each entry is removed when its SKU gets a success,
     * failure or pending result, and the restore completes when the queue becomes empty.
     */
    private final ConcurrentLinkedQueue<Purchase> purchasesToBeRestored = new ConcurrentLinkedQueue<>();
    /**
     * Most recent products request. It is only stored here.
     */
    private Optional<MRGSBillingEntities.MRGSBankProductsRequest> currentProductsRequest = Optional.empty();
    /**
     * Most recent purchase request. It names the product when a Play result carries no purchase
     * list, for example a cancel with a null list, and when the server failure arrives without a
     * request id.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * Success results by SKU, stored before the server check and read back after consume or
     * acknowledge. A newer purchase of the same SKU overwrites the older entry.
     */
    private final Map<String, MRGSBillingEntities.MRGSBankPurchaseResult> purchaseResults = new ConcurrentHashMap<>();
    /**
     * When true, each successful product load ends by calling restoreTransaction.
     */
    private boolean autoRestoreTransactions;
    /**
     * Single thread used only to call startConnection, so the caller of connectToService does not
     * wait on it.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized MRGSGoogleBillingV2 instance(){
        if (self == null) {
            self = new MRGSGoogleBillingV2();
        }

        return self;
    }

    //public initialization
    void init(Context context) {
        MRGSLog.v("MRGSGoogleBillingV2 init");
        // Must run before any other call, because every request path uses billingClient. Pending
        // purchases are enabled, and this object receives the purchase updates.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();

        // Stored transactions are loaded before connecting, so purchaseComplete can consult them
        // when the first purchase updates arrive.
        this.transactions.loadData();
        this.connectToService();
    }

    // billing service initialization
    private void connectToService() {
        MRGSLog.d("MRGSGoogleBilling connectToService: connected=" + connected + " connecting=" + connecting);
        // Does nothing while connected or while an attempt is pending. Otherwise it marks the
        // attempt and starts it on the executor; the outcome arrives in onBillingSetupFinished.
        if (!connected && !connecting) {
            connecting = true;
            Log.d("MRGSGoogleBilling", "startConnection");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    billingClient.startConnection(MRGSGoogleBillingV2.this);
                }
            });
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        connecting = false;
        // Only an OK response counts as connected. Any other code leaves the object disconnected
        // until the next connectToService call.
        connected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        if (!connected) {
                MRGSLog.d("MRGSGoogleBilling can not connect to billing service " + billingResult.getDebugMessage());
        } else {
            MRGSLog.d("MRGSGoogleBilling onBillingSetupFinished");
        }
        // The queue is flushed after every setup result, including a failed one, so waiting
        // requests run once per attempt rather than staying queued.
        proceedRequestQueue();
    }

    @Override
    public void onBillingServiceDisconnected() {
        MRGSLog.d("MRGSGoogleBilling onBillingServiceDisconnected");
        // Both flags are reset so that connectToService can start a new attempt. If the app is not
        // active, reconnection waits for onResume or for the next request that needs the client.
        connecting = false;
        connected = false;
        if (MRGService.instance()._isAppActive) {
            connectToService();
        }
    }
    // LOADING PRODUCTS
    private void callLoadProductsFinishedDelegate(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        // Delivers a successful product load on the UI thread; the old delegate receives only the
        // valid items. Auto-restore starts after the delegates, when the loaded items are already
        // in the products cache.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveProductsResponce(response);
                }

                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().loadProductsDidFinished(MRGSGoogleBillingV2.this, response.validItems);
                }

                if (autoRestoreTransactions){
                    restoreTransaction();
                }
            }
        });
    }

    /**
     * Delivers a failed product load on the UI thread. The old delegate gets the same call as on
     * success, with an empty list. Auto-restore is not triggered on failure.
     */
    private void callLoadProductsFinishedFailedDelegate(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveProductsError(response);
                }

                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().loadProductsDidFinished(MRGSGoogleBillingV2.this, new ArrayList<MRGSPurchaseItem>()); //old delegate
                }
            }
        });
    }

    // PURCHASE
    private void callPurchaseSuccessfullDelegate(Optional<MRGSBillingEntities.MRGSBankPurchaseResult> result) {
        // The result comes from purchaseResults, which may lack the SKU. In that case nothing is
        // reported, and a running restore keeps that SKU in its queue.
        if (!result.isPresent()){
            return;
        }

        final MRGSBillingEntities.MRGSBankPurchaseResult finalResult = result.get();
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveSuccessfullPurchase(finalResult);
                }

                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().purchaseComplete(MRGSGoogleBillingV2.this, finalResult.getPurchaseItem(),"OK"); //old delegate
                }

                // After the delegates run, the purchase of this SKU is removed from a running
                // restore, which may complete it.
                callTransactionRestoreCompleteIfNeed(finalResult.getProductIdentifier());
            }
        });
    }

    /**
     * Failure report on the UI thread. The old delegate gets the error text, and a running restore
     * drops this SKU just as it does on success.
     */
    private void callPurchaseFailedDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveFailedPurchase(result);
                }

                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().purchaseFail(MRGSGoogleBillingV2.this, result.getPurchaseItem(), result.getError().getErrorText());//old delegate
                }

                callTransactionRestoreCompleteIfNeed(result.getProductIdentifier());
            }
        });
    }

    /**
     * Cancel report on the UI thread. It does not call callTransactionRestoreCompleteIfNeed, so a
     * cancel leaves the restore queue unchanged.
     */
    private void callPurchaseCanceledDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveCancelledPurchase(result);
                }

                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().purchaseFail(MRGSGoogleBillingV2.this, result.getPurchaseItem(), result.getError().getErrorText()); //old delegate
                }
            }
        });
    }

    /**
     * Pending report on the UI thread. A pending result also counts as a result for a running
     * restore.
     */
    private void callPurchasePendingledDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceivePendingPurchase(result);
                }

                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().purchaseIsPending(MRGSGoogleBillingV2.this, result.getPurchaseItem()); //old delegate
                }

                callTransactionRestoreCompleteIfNeed(result.getProductIdentifier());
            }
        });
    }

    // TRANSACTION RESTORE
    private void callTransactionRestoreCompleteIfNeed(String sku) {
        // A purchase result removes the restore's own purchase of that SKU; results of other
        // purchases leave the restore alone. When the queue empties, the restore is marked
        // finished and the completion callback fires once.
        if (restoreTransactionRunning) {
            for (Purchase purchase : purchasesToBeRestored) {
                // Only the thread whose remove succeeds can fire completion. Example: a restore
                // holds SKUs a and b. The result for a removes a, and the queue is not empty. The
                // result for b removes b, the queue is empty, the flag is cleared and completion
                // fires. Each result removes only the first match, so two purchases of one SKU
                // need two results.
                if (purchase.getSku().equals(sku) && purchasesToBeRestored.remove(purchase)) {
                    if (purchasesToBeRestored.isEmpty()) {
                        restoreTransactionRunning = false;
                        callTransactionRestoreComplete();
                    }
                    break;
                }
            }
        }
    }
    /**
     * Only the extended delegate has a restore-completed callback; the old delegate is not told.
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

    // SERVICING
    private void proceedRequestQueue() {
        // The pending requests are copied and the queue cleared before dispatch, so each request
        // is posted once. They are posted to the UI thread in the order they were queued.
        LinkedList<Runnable> queue = new LinkedList<>(googleRequestQueue);
        googleRequestQueue.clear();

        while (!queue.isEmpty()) {
            Runnable request = queue.poll();
            MRGSThreadUtil.invokeInUiThread(request);
        }
    }

    //public API
    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        // A null delegate is accepted and clears the old delegate.
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void setDelegateEx(MRGSBillingDelegateEx delegateEx) {
        MRGSLog.function();
        // A null delegate is accepted and clears the extended delegate, after which callbacks fall
        // back to the old delegate.
        this.delegateEx = Optional.ofNullable(delegateEx);
    }

    @Override
    public MRGSPurchaseItem getProductInfo(String sku) {
        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(sku);
        // Callers never get null: an unknown SKU yields a bare item that carries only that SKU.
        return item.isPresent() ? item.get() : new MRGSPurchaseItem(sku);
    }

    /**
     * Copies the caller's developer payload onto the cached item, which is the shared object in
     * products. changeItemInternal later reads the payload from it. A null item or an unknown SKU
     * returns empty.
     */
    private Optional<MRGSGooglePurchaseItem> getProductInfoInternal(MRGSPurchaseItem purchaseItem) {
        MRGSLog.function();

        if (purchaseItem != null && this.products.containsKey(purchaseItem.getSku())) {
            Optional<MRGSGooglePurchaseItem> optional = getProductInfoInternal(purchaseItem.getSku());
            if (optional.isPresent()) {
                MRGSGooglePurchaseItem item = optional.get();
                item.setDeveloperPayload(purchaseItem.getDeveloperPayload());
                return optional;
            }
        }

        MRGSLog.d("getProductInfoInternal purchaseItem is: " + null);
        return Optional.empty();
    }

    private Optional<MRGSGooglePurchaseItem> getProductInfoInternal(String sku) {
        MRGSLog.function();

        // The null check is required because ConcurrentHashMap.containsKey throws on a null key.
        if (sku != null && this.products.containsKey(sku)) {
            MRGSGooglePurchaseItem item = this.products.get(sku);
            MRGSLog.d("getProductInfoInternal item is: " + item);
            return Optional.ofNullable(item);
        }

        MRGSLog.d("getProductInfoInternal item is: " + null);
        return Optional.empty();
    }

    private void addProductInfo(MRGSGooglePurchaseItem item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        // A later load of the same SKU replaces the earlier details.
        this.products.put(item.getSku(), item);
        MRGSLog.d("size: " + this.products.size());
    }

    @Override
    public void requestProductsInfoWithRequest(final MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();

        // The request is stored before validation, so even an empty request becomes the current
        // one.
        this.currentProductsRequest = Optional.of(productsRequest);

        // An empty request fails at once through the failure delegate, without connecting or
        // querying.
        if (productsRequest.isEmpty()) {
            MRGSBillingEntities.MRGSBankProductsResponse response = new MRGSBillingEntities.MRGSBankProductsResponse(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "productsRequest with empty products"));
            this.callLoadProductsFinishedFailedDelegate(response);
            return;
        }

        // The query waits for a ready client. SkuDetailsCollector queries one SKU type at a time
        // and calls back once, with either all details or the first error.
        this.executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsCollector skuDetailsCollecor = new SkuDetailsCollector(productsRequest, billingClient, new SkuDetailsCollector.MRGSSkuDetailsListener() {
                    @Override
                    public void onSkuDetailsResponse(List<MRGSGooglePurchaseItem> items) {
                        // Items are cached before the response is built, so the delegates and the
                        // auto-restore that follows can find them.
                        for (MRGSGooglePurchaseItem item: items) {
                            addProductInfo(item);
                        }

                        LinkedList<String> invalidProducts = new LinkedList<>();
                        HashSet<String> valids = new HashSet<>();

                        for (MRGSGooglePurchaseItem item: items) {
                            valids.add(item.getSku());
                        }

                        // Invalid products are the requested SKUs that Play returned no details
                        // for. Example: a request for a, b and c that gets details for a and c
                        // reports b as invalid.
                        for (MRGSPair<String, String> product : productsRequest.getItems()) {
                            if (!valids.contains(product.first)) {
                                invalidProducts.add(product.first);
                            }
                        }

                        MRGSBillingEntities.MRGSBankProductsResponse response = new MRGSBillingEntities.MRGSBankProductsResponse(items, invalidProducts);
                        callLoadProductsFinishedDelegate(response);
                    }
                    @Override
                    public void onSkuDetailsError(MRGSError error) {
                        // A failure of either type query fails the whole load. Nothing from the
                        // load is cached, not even items from a query that succeeded earlier.
                        MRGSBillingEntities.MRGSBankProductsResponse response = new MRGSBillingEntities.MRGSBankProductsResponse(error);
                        callLoadProductsFinishedFailedDelegate(response);
                    }
                });
                skuDetailsCollecor.collect();
            }
        });
    }

    @Override
    public void getProductsInfoWithTypes(ArrayList<Pair<String, String>> items) {
        MRGSLog.function();
        // Each pair is a SKU and its type. The collector queries the type "subs" as subscriptions
        // and every other type as in-app, but it keeps the given type on the item.
        MRGSBillingEntities.MRGSBankProductsRequest productsRequest = new MRGSBillingEntities.MRGSBankProductsRequest ();

        for (Pair<String, String> item: items) {
            productsRequest.add(item.first, item.second);
        }

        this.requestProductsInfoWithRequest(productsRequest);
    }


    @Override
    public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> productsInfo) {
        MRGSLog.function();
        // A null or empty list fails the same way as an empty request, without a query.
        if (productsInfo == null || productsInfo.isEmpty()) {
            MRGSBillingEntities.MRGSBankProductsResponse response = new MRGSBillingEntities.MRGSBankProductsResponse(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "getProductsInfoFromPurchaseInfo with empty products"));
            this.callLoadProductsFinishedFailedDelegate(response);
            return;
        }

        ArrayList<Pair<String, String>> items = new ArrayList<>(productsInfo.size());

        for (MRGSPurchaseItem infoItem: productsInfo) {
            // Only the SKU and type of each item are used; other fields are reloaded from Play.
            items.add(new Pair<>(infoItem.getSku(), infoItem.getType()));
        }

        this.getProductsInfoWithTypes(items);
    }

    @Override
    public void buyItem(String sku) {
        MRGSLog.function();
        // Plain purchase: there is no old SKU, so the call is not a subscription change.
        buyItem(sku, null);
    }

    @Override
    public void buyItem(String sku, String oldSku) {
        MRGSLog.function();
        // An empty payload is used when none is given.
        buyItem(sku, oldSku, "");
    }

    @Override
    public void buyItem(MRGSPurchaseItem purchaseItem) {
        MRGSLog.function();
        // A null item takes the null-SKU failure path below.
        if (purchaseItem == null) {
            buyItem(null, null, "");
        }
        else {
            buyItem(purchaseItem.getSku(), null, purchaseItem.getDeveloperPayload());
        }
    }

    @Override
    public void buyItem(String sku, String oldSku, String payload) {
        MRGSLog.function();
        if (sku == null) {
            // The failure has no item, so the reported transaction id is empty.
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Sku can not be null"), null);
            return;
        }

        MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest = new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, payload);
        // A non-null old SKU turns the request into a subscription change in buyItem(request).
        if (oldSku != null) {
            purchaseRequest.setOldSubscriptionIdentifier(oldSku);
        }
        buyItem(purchaseRequest);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        if (request == null) {
            // A null request is reported through the failure delegate, not by throwing.
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "MRGSBankPurchaseRequest can not be null"), null);
        }
        else {
            Optional<String> optional = request.oldSubscriptionIdentifier;
            // A request with an old subscription goes to changeItem, with a missing payload passed
            // as an empty string. Every other request is a plain purchase.
            if (optional.isPresent()) {
                changeItem(request.getProductIdentifier(), optional.get(), request.getDeveloperPayload().orElse(""));
            }
            else {
                buyItemInternal(request);
            }
        }
    }

    private void buyItemInternal(final MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        // Checks run in this order: the product is loaded, there is a current activity, there is a
        // known user, and the payload is at most 255 bytes. Each failure reports the item, so
        // delegates know which product failed.
        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();

        currentPurchaseRequest = Optional.of(request);

        // The payload is saved per SKU before any check, so a failure reports this request's
        // payload. Later purchase callbacks look it up by SKU, so a second request for the same
        // SKU replaces it.
        putDeveloperPayload(request.getProductIdentifier(), request.getDeveloperPayload().orElse(null));

        final Activity activity = MRGService.instance().getCurrentActivity();

        // The SKU must already be in the products cache, which only a product load fills.
        Optional<MRGSGooglePurchaseItem> optional = getProductInfoInternal(request.getProductIdentifier());
        if (!optional.isPresent()) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Invalid SKU: " + request.getProductIdentifier()), new MRGSPurchaseItem(request.getProductIdentifier()));
            return;
        }

        final MRGSGooglePurchaseItem item = optional.get();


        if (activity == null) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError, "[MRGS] BuyItem: activity is null"), item);
            return;
        }

        final Optional<String> userId = MRGSUsers.instance().getCurrentUserIdOptional();

        if (!userId.isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), item);
            return;
        }

        final String payload = request.getDeveloperPayload().orElse(null);

        // Bytes, not characters, are counted, in the platform default charset, which on Android is
        // UTF-8. Example: 200 Cyrillic letters take 400 bytes and fail the check.
        if (payload != null && payload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), item);
            return;
        }

        // The flow launch waits for a ready client and runs on the UI thread.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                MRGSMetrics.addMetric(-2, 1, 2, 2);

                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                        .setSkuDetails(item.getSkuDetails());

                // The account id is the request's own value when it is non-empty. Otherwise it is
                // the MD5 of the current user id, or no value when that id is empty too.
                String oid = request.getObfuscatedAccountId();
                if (MRGSStringUtils.isEmpty(oid)) {
                    oid = null;
                    if (MRGSStringUtils.isNotEmpty(userId.get())) {
                        oid = MRGS.md5(userId.get());
                    }
                }

                if (MRGSStringUtils.isNotEmpty(oid)) {
                    MRGSLog.vp("setObfuscatedAccountId: " + oid);
                    builder.setObfuscatedAccountId(oid);
                }

                // A profile id is set only together with an account id; without an account id it
                // is dropped.
                if (MRGSStringUtils.isNotEmpty(oid) && MRGSStringUtils.isNotEmpty(request.getObfuscatedProfileId())) {
                    MRGSLog.vp("setObfuscatedProfileId: " + request.getObfuscatedProfileId());
                    builder.setObfuscatedProfileId(request.getObfuscatedProfileId());
                }

                // An OK result only means the flow started. The purchase outcome arrives later in
                // onPurchasesUpdated.
                BillingResult result = billingClient.launchBillingFlow(activity, builder.build());

                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    String method = "launchBillingFlow";

                    String debugMessage = result.getDebugMessage();
                    // The reason names the debug message when Play gives one, and otherwise the
                    // response code. Example: code 3 with an empty message gives
                    // "launchBillingFlow with responseCode: 3".
                    String reason = MRGSStringUtils.isNotEmpty(debugMessage)
                            ? method + " with debugMessage: " + debugMessage
                            : method + " with responseCode: " + result.getResponseCode();

                    MRGSError error = MRGSBillingError.GoogleBillingError(result.getResponseCode(), reason);
                    requestFail(error, item);
                }
            }
        });
    }


    // SUBSRIPTION
    @Override
    public void changeItem(String newSku, String oldSku, String payload) {
        MRGSLog.function();
        // Both SKUs must be in the products cache; otherwise the change fails with no item.
        Optional<MRGSGooglePurchaseItem> skuOptional = getProductInfoInternal(newSku);
        Optional<MRGSGooglePurchaseItem> oldSkuOptional = getProductInfoInternal(oldSku);

        if (!skuOptional.isPresent() || !oldSkuOptional.isPresent()) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Sku can not be null"), null);
            return;
        }

        MRGSGooglePurchaseItem item = skuOptional.get();
        MRGSGooglePurchaseItem oldItem = oldSkuOptional.get();

        // The payload is written onto the shared cached item, and changeItemInternal reads it from
        // there.
        item.setDeveloperPayload(payload);

        changeItemInternal(item, oldItem);
    }

    @Override
    public void changeItem(String newSku, String oldSku, String type, String developerPayload) {
        // Same steps as the three-argument overload. The type argument does not affect the lookup.
        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> skuOptional = getProductInfoInternal(newSku);
        Optional<MRGSGooglePurchaseItem> oldSkuOptional = getProductInfoInternal(oldSku);

        if (!skuOptional.isPresent() || !oldSkuOptional.isPresent()) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Sku can not be null"), null);
            return;
        }

        MRGSGooglePurchaseItem item = skuOptional.get();
        MRGSGooglePurchaseItem oldItem = oldSkuOptional.get();

        item.setDeveloperPayload(developerPayload);

        changeItemInternal(item, oldItem);
    }

    @Override
    public void changeItem(MRGSPurchaseItem purchaseItem, MRGSPurchaseItem oldPurchaseItem) {
        MRGSLog.function();
        // The cached copies receive the payloads of the given items, and the new item's payload is
        // the one stored for the purchase.
        Optional<MRGSGooglePurchaseItem> purchaseItemOptional = getProductInfoInternal(purchaseItem);
        Optional<MRGSGooglePurchaseItem> oldPurchaseItemOptional = getProductInfoInternal(oldPurchaseItem);

        if (!purchaseItemOptional.isPresent() || !oldPurchaseItemOptional.isPresent()) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Sku can not be null"), null);
            return;
        }

        changeItemInternal(purchaseItemOptional.get(), oldPurchaseItemOptional.get());
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        Activity activity = MRGService.instance().getCurrentActivity();
        // Opens a view intent for the Play redeem page with the code appended. With no current
        // activity nothing happens, and no callback is made.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/redeem?code=" + promoCode));
        if (activity != null) {
            activity.startActivity(intent);
        }
    }

    private void changeItemInternal(final MRGSGooglePurchaseItem newPurchase, final MRGSGooglePurchaseItem oldPurchase) {
        // The payload is saved per SKU first, so failures and later callbacks for the new SKU
        // report it.
        putDeveloperPayload(newPurchase.getSku(), newPurchase.getDeveloperPayload());
        final Activity activity = MRGService.instance().getCurrentActivity();

        if (activity == null) {
           requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError, "[MRGS] BuyItem: activity is null"), newPurchase);
            return;
        }

        // Recorded only after the activity check, so a missing activity leaves the previous
        // request as the current one.
        currentPurchaseRequest = Optional.of(new MRGSBillingEntities.MRGSBankPurchaseRequest(newPurchase.getSku(), newPurchase.getDeveloperPayload()));

        Optional<String> optional = MRGSUsers.instance().getCurrentUserIdOptional();
        if (!optional.isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), newPurchase);
            return;
        }

        String payload = newPurchase.getDeveloperPayload();
        if (payload != null && payload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError, "[MRGS] ChangeItem: developerPayload length exceeded (MAX 255)"), newPurchase);
            return;
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The lookup of the old subscription runs off the UI thread. It finds that
                // subscription's purchase token, which the upgrade flow needs.
                MRGSThreadUtil.invokeInBackground(new Runnable() {
                    @Override
                    public void run() {
                        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                        if (result.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            String method = "queryPurchases";
                            String debugMessage = result.getBillingResult().getDebugMessage();
                            String reason = MRGSStringUtils.isNotEmpty(debugMessage)
                                    ? method + " with debugMessage: " + debugMessage
                                    : method + " with responseCode: " + result.getBillingResult().getResponseCode();

                            MRGSError error = MRGSBillingError.GoogleBillingError(result.getBillingResult().getResponseCode(), reason);
                            requestFail(error, oldPurchase);
                        } else {
                            List<Purchase> purchases = result.getPurchasesList();

                            // The first owned subscription whose SKU equals the old SKU is used; a
                            // null list counts as no match.
                            Optional<Purchase> optional = purchases != null ? MRGSCollections.find(purchases, oldPurchase.sku, new MRGSCollections.Predicate<Purchase, String>() {
                                @Override
                                public boolean match(Purchase it, String sku) {
                                    return it.getSku().equals(sku);
                                }
                            }) : Optional.<Purchase>empty();

                            // Without an owned old subscription there is no token, so the change
                            // fails with the old item.
                            if (!optional.isPresent()) {
                                MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                                        "queryPurchases cannot return purchase token for old subscription");
                                requestFail(error, oldPurchase);
                            } else {
                                final Purchase oldSubs = optional.get();

                                // The launch goes back through executeServiceRequest so that it
                                // runs on the UI thread, and it waits for reconnection if the
                                // client dropped in the meantime.
                                executeServiceRequest(new Runnable() {
                                    @Override
                                    public void run() {
                                        BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails(newPurchase.getSkuDetails())
                                                .setOldSku(oldPurchase.getSku(), oldSubs.getPurchaseToken())
                                                .build();

                                        BillingResult result = billingClient.launchBillingFlow(activity, billingParams);

                                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                            if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                                                // Clearing connected makes the next
                                                // executeServiceRequest queue its request and
                                                // reconnect instead of calling the dropped client.
                                                connected = false;
                                            }
                                            String method = "launchBillingFlow";

                                            String debugMessage = result.getDebugMessage();
                                            String reason = MRGSStringUtils.isNotEmpty(debugMessage)
                                                    ? method + " with debugMessage: " + debugMessage
                                                    : method + " with responseCode: " + result.getResponseCode();

                                            MRGSError error = MRGSBillingError.GoogleBillingError(result.getResponseCode(), reason);
                                            requestFail(error, newPurchase);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }


    private void executeServiceRequest(Runnable runnable) {
        // With a ready client, the request is posted to the UI thread. Otherwise it is queued and
        // a connection is started, and the request runs after the next setup result.
        if (isBillingAvailable()) {
            MRGSThreadUtil.invokeInUiThread(runnable);
        }
        else {
            googleRequestQueue.add(runnable);
            connectToService();
        }
    }

    // AUTO RESTORE
    @Override
    public void autoRestoreTransactions(boolean autoRestoreTransactions) {
        MRGSLog.v("autoRestoreTransactions is " + (autoRestoreTransactions ? "enabled" : "disabled"));
        // The setting takes effect at the end of the next successful product load.
        this.autoRestoreTransactions = autoRestoreTransactions;
    }
    @Override
    public void restoreTransaction() {
        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();

        // Purchases can only be processed for cached products, so without a loaded catalog the
        // restore is skipped. These early returns make no completion callback.
        if (products.isEmpty()) {
            MRGSLog.v("restoreTransaction called but products list is empty");
            return;
        }

        if (restoreTransactionRunning) {
            MRGSLog.v("restoreTransaction is already running");
            return;
        }

        // The flag is set before the asynchronous work starts, so a second call made in the
        // meantime returns early.
        restoreTransactionRunning = true;
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                MRGSThreadUtil.invokeInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // Purchases left from an earlier restore are dropped. In-app purchases are
                        // queried first, then subscriptions, and a type whose query fails is
                        // logged and skipped while the other type is still restored.
                        purchasesToBeRestored.clear();

                        String[] skuTypes = {
                                BillingClient.SkuType.INAPP,
                                BillingClient.SkuType.SUBS
                        };

                        for (String skuType : skuTypes) {
                            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(skuType);
                            if (purchasesResult.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                purchasesToBeRestored.addAll(purchasesResult.getPurchasesList());
                            } else {
                                MRGSLog.v("restoreTransaction: " + purchasesResult.getBillingResult().getDebugMessage());
                            }
                        }

                        // With nothing owned, the restore completes at once and the extended
                        // delegate is told.
                        if (purchasesToBeRestored.isEmpty()) {
                            MRGSLog.v("restoreTransaction list is empty");
                            restoreTransactionRunning = false;
                            callTransactionRestoreComplete();
                        } else {
                            // Each owned purchase is processed like a fresh update, and its result
                            // removes it from the queue through the callback helpers.
                            for (Purchase purchase : purchasesToBeRestored) {
                                proceedPurchase(purchase);
                            }
                        }
                    }
                });
            }
        });
    }
    @Override
    public void onResume() {
        // Reconnects after the app returns, unless the client is already connected or a connection
        // attempt is in progress.
        connectToService();
    }

    @Override
    public void onPause() {
        MRGSLog.function();
    }

    // LOAD PURCHASE
    @Override
    void requestSuccess(String response, String requestId, MRGSMap sendingParams) {
        MRGSLog.function(true);
        // Server answer to a receipt check. When the request id is empty, the SKU is recovered
        // from the GOOGLE_ITEM purchase info in the sending params.
        MRGSLog.v("MRGSGoogleBilling requestSuccess answer: " + response);

        // The params are expected under SENDING_PARAMS as an MRGSMap; the cast fails on any other
        // type.
        MRGSMap parsRequestParams = (MRGSMap)sendingParams.get("SENDING_PARAMS");

        if (MRGSStringUtils.isEmpty(requestId) && parsRequestParams != null) {
            String purchaseInfoString = (String)parsRequestParams.get("GOOGLE_ITEM");
            if (!MRGSStringUtils.isEmpty(purchaseInfoString)) {
                MRGSPurchaseItem purchaseItem = MRGSPurchaseItem.createWithPurchaseInfo(purchaseInfoString);
                requestId = purchaseItem.getSku();
            }
        }

        // A known SKU leaves verification and goes on to consume or acknowledge. An unknown one
        // clears every SKU under verification and is reported as failed with a bare item.
        Optional<MRGSGooglePurchaseItem> optional = getProductInfoInternal(requestId);
        if (optional.isPresent()) {
            productsOnVerification.remove(requestId);
            this.requestSuccess(response, optional.get());
        }
        else {
            productsOnVerification.clear();
            requestFail(MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + requestId), new MRGSPurchaseItem(requestId));
        }
    }

    private void requestSuccess(String response, final MRGSGooglePurchaseItem purchaseItem) {
        MRGSLog.function(true);

        if (purchaseItem == null) {
            return;
        }

        // The type "cons" is consumed so that it can be bought again. Every other type is
        // acknowledged and recorded in transactions.
        if (purchaseItem.getType().equals("cons")) {
            consumeBuyedItemAsync(response, purchaseItem);
        } else {
            acknowladgeBoughtItemAsync(response, purchaseItem);
        }
    }

    @Override
    void requestFail(int statusCode, String status, String requestID, MRGSMap sendingParams) {
        if (requestID == null) {
            // A server failure without a request id is charged to the current purchase request.
            requestID = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductIdentifier() : null;
        }
        Optional<MRGSGooglePurchaseItem> optional = getProductInfoInternal(requestID);

        // A known SKU alone leaves verification; an unknown one clears every SKU under
        // verification. The reported item is null when the SKU is not cached.
        if (optional.isPresent()) {
            productsOnVerification.remove(requestID);
        }
        else {
            productsOnVerification.clear();
        }

        requestFail(MRGSBillingError.MRGSBillingError(statusCode, status), optional.isPresent() ? optional.get() : null);
    }

    private void requestFail(MRGSError error, MRGSPurchaseItem item) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), item);
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        // A null item gives an empty transaction id and an empty payload. The delegate call itself
        // is posted to the UI thread, so this may run on any thread.
        String transactionId = item != null ? item.getSku() : "";
        Optional<String> optional = getOriginalDeveloperPayload(item != null ? item.getSku() : null);

        callPurchaseFailedDelegate(new MRGSBillingEntities.MRGSBankPurchaseResult(transactionId, item, error, optional.orElse("")));
    }

    //public
    @Override
    public boolean isBillingAvailable(Context context){
        MRGSLog.function();
        // The context is not consulted; readiness comes only from this object's state.
        return isBillingAvailable();
    }

    private boolean isBillingAvailable(){
        // Both must hold: connected is the result of this object's own setup, and isReady is the
        // client's own state.
        boolean isBillingAvailable = connected && billingClient.isReady();
        MRGSLog.v("isBillingAvailable: " + isBillingAvailable);
        return isBillingAvailable;
    }

    @Override
    public void isBillingAvailable(final Context context, final MRGSBillingAvailableCallback callback){
        // When billing is ready, the callback runs at once on the caller's thread with true.
        // Otherwise it runs on the UI thread after the next setup attempt, with the state at that
        // moment, which may be false. A null callback is accepted.
        if (isBillingAvailable()) {
            if(callback != null) {
                callback.onAvailable(isBillingAvailable());
            }
        } else {
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(callback != null) {
                                callback.onAvailable(isBillingAvailable());
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        MRGSLog.function();
        // An OK result with a list is processed in the background, and a cancel produces cancel
        // results. Any other outcome, including OK with a null list, produces failure results
        // through proceedPurchasesError.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            MRGSMetrics.addMetric(-2, 1, 1, 3);
            proceedPurchasesAsync(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            MRGSMetrics.addMetric(-2, 1, 2, 12);
            userCanceledPurchases(Optional.ofNullable(purchases));

        } else {
            MRGSMetrics.addMetric(-2, 1, 2, 4);

            String method = "onPurchasesUpdated";
            String debugMessage = billingResult.getDebugMessage();
            String reason = MRGSStringUtils.isNotEmpty(debugMessage)
                    ? method + " with debugMessage: " + debugMessage
                    : method + " with responseCode: " + billingResult.getResponseCode();

            proceedPurchasesError(Optional.ofNullable(purchases), billingResult.getResponseCode(), reason);
        }
    }

    private void userCanceledPurchases(Optional<List<Purchase>> purchases) {
        MRGSLog.function();

        // With a list, each purchase gets its own cancel result with the payload stored for its
        // SKU. Without one, a single result is built from the current request, with a null item
        // and an empty transaction id when there is no request.
        if (purchases.isPresent()) {
            for (Purchase purchase: purchases.get()) {
                Optional<MRGSGooglePurchaseItem> itemOptional = getProductInfoInternal(purchase.getSku());
                MRGSPurchaseItem item = itemOptional.isPresent() ? itemOptional.get() : new MRGSPurchaseItem(purchase.getSku());
                Optional<String> optional = getOriginalDeveloperPayload(purchase.getSku());

                callPurchaseCanceledDelegate(new MRGSBillingEntities.MRGSBankPurchaseResult(item.getSku(), item, MRGSBillingError.MRGSBillingError(0, "User canceled purchase"), optional.orElse("")));
            }
        }
        else {
            MRGSPurchaseItem purchaseItem = null;
            if (currentPurchaseRequest.isPresent()) {
                purchaseItem = new MRGSPurchaseItem(currentPurchaseRequest.get().getProductIdentifier());
            }
            String transactionId = purchaseItem != null ? purchaseItem.getSku() : "";

            MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");

            Optional<String> optional = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getDeveloperPayload() : Optional.of("");
            // Guards against a request whose payload Optional is itself null, so the result always
            // gets at least an empty string.
            optional = optional != null && optional.isPresent() ? optional : Optional.of("");

            callPurchaseCanceledDelegate(new MRGSBillingEntities.MRGSBankPurchaseResult(transactionId, purchaseItem, error, optional.get()));
        }
    }

    private void proceedPurchasesError(Optional<List<Purchase>> purchases, int responseCode, String reason) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + reason);

        // Each listed purchase gets its own failure, with its cached item or a bare item for an
        // unknown SKU.
        if (purchases.isPresent()) {
            for (Purchase purchase: purchases.get()) {
                MRGSError error = MRGSBillingError.GoogleBillingError(responseCode, reason);

                Optional<MRGSGooglePurchaseItem> itemOptional = getProductInfoInternal(purchase.getSku());
                requestFail(error, itemOptional.isPresent() ? itemOptional.get() : new MRGSPurchaseItem(purchase.getSku()));
            }
        }
        else {
            // With no current request, the lookup of an empty SKU finds nothing, and the failure
            // carries no item.
            Optional<MRGSGooglePurchaseItem> itemOptional = getProductInfoInternal(currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductIdentifier() : "");

            MRGSError error = MRGSBillingError.GoogleBillingError(responseCode, reason);
            requestFail(error, itemOptional.isPresent() ? itemOptional.get() : null);
        }
    }

    private void proceedPurchasesAsync(List<Purchase> purchases) {
        MRGSLog.function();

        // The list is copied before it is handed to the background thread, so the caller's list is
        // not iterated there.
        final LinkedList<Purchase> purchaseCopy = new LinkedList<>(purchases);

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                for (Purchase purchase : purchaseCopy) {
                    proceedPurchase(purchase);
                }
            }
        });
    }

    private void proceedPurchase(Purchase purchase) {
        MRGSLog.function();

        // Unspecified purchases fail, purchased ones go on to verification, and pending ones are
        // reported as pending. Any other state produces no result at all.
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                requestFail(MRGSBillingError.MRGSBillingError(0, "proceedPurchase UNSPECIFIED_STATE"), getProductInfo(purchase.getSku()));
                break;

            case Purchase.PurchaseState.PURCHASED:
                purchaseComplete(purchase);
                break;
            case Purchase.PurchaseState.PENDING:
                purchasePending(purchase);
                break;
            default:
                break;
        }
    }

    private void purchaseComplete(final Purchase purchase) {
        MRGSLog.function();

        // A SKU that is not cached cannot be verified and is reported as failed with a bare item.
        Optional<MRGSGooglePurchaseItem> itemOptional = getProductInfoInternal(purchase.getSku());
        if (itemOptional.isPresent()) {
            final MRGSGooglePurchaseItem item = itemOptional.get();
            String purchaseInfo = item.rawPurchaseInfo;
            String purchaseData = purchase.getOriginalJson();
            String signature = purchase.getSignature();
            Optional<String> payloadOptional = getOriginalDeveloperPayload(purchase.getSku());
            String payload = payloadOptional.orElse("");

            logPurchase(purchaseInfo, purchaseData, signature, payload);
            sendPurchaseToTracker(purchaseInfo, purchaseData, signature);

            MRGSBillingEntities.MRGSBankTransaction transaction = MRGSBillingEntities.MRGSBankTransaction.fromPurchase(purchase);

            // Transaction fields are written onto the shared cached item, so later reports for
            // this SKU carry them.
            item.transactionId = transaction.getTransactionIdentifier();
            item.resultCode = purchase.getPurchaseState();
            item.purchaseToken = purchase.getPurchaseToken();

            Optional<MRGSBillingEntities.MRGSBankPurchaseResult> result = Optional.of(new MRGSBillingEntities.MRGSBankPurchaseResult(item.getSku(), item, transaction, payload));
            // A transaction already recorded for this user is reported as successful at once, with
            // no server check and no consume or acknowledge. Only acknowledged types are ever
            // recorded, so consumables always go to the server.
            if (transactions.isExist(transaction.getTransactionIdentifier(), MRGSUsers.instance().getCurrentUserIdOptional().orElse(""))){
                callPurchaseSuccessfullDelegate(result);
            }
            else if (productsOnVerification.contains(purchase.getSku())) {
                // A receipt of this SKU is still at the server, so this purchase is reported as
                // pending; a later restore sends it.
                requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.ValidationIsPending_ServerUnreachable, "[MRGS] purchaseComplete. Receipt of this sku is already being checked"), item);
            }
            else {
                // The result is kept per SKU for the consume or acknowledge step, which reports it.
                purchaseResults.put(item.getSku(), result.get());
                sendRequestToServer(purchase, item, payload);
            }
        } else {
            // Failure for a SKU missing from the cache; the item is a bare item carrying the SKU.
            requestFail(MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete. Ошибка при покупке item is null"), getProductInfo(purchase.getSku()));
        }
    }

    private void logPurchase(String purchaseInfo, String purchaseData, String signature, String developerPayload) {
        MRGSLog.vp("purchaseData = " + purchaseData);
        MRGSLog.vp("dataSignature = " + signature);
        MRGSLog.vp("purchaseInfo = " + purchaseInfo);
        MRGSLog.vp("payload = " + developerPayload);
    }

    private void sendPurchaseToTracker(String purchaseInfo, String purchaseData, String signature) {
        // The tracker is called only when its instance exists and is enabled.
        if (MRGSMyTracker.getInstance() != null && MRGSMyTracker.getInstance().isEnable()) {
            MRGSMyTracker.getInstance().trackPurchaseEvent(purchaseInfo, purchaseData, signature);
        }
    }

    private void sendRequestToServer(Purchase purchase, MRGSGooglePurchaseItem item, String payload) {
        // Only one verification per SKU can be in flight. purchaseComplete reports a second purchase
        // of the same SKU as pending until requestSuccess or requestFail removes the SKU.
        if (!productsOnVerification.contains(purchase.getSku())) {

            // The receipt is a JSON object holding the signature and the original purchase JSON.
            String transactionReceipt = MRGSJson.stringWithMap( new MRGSMap()
                    .addObject("signature", purchase.getSignature())
                    .addObject("data", purchase.getOriginalJson()));

            MRGSRequest.BankCheckReceipt params2Send = new MRGSRequest.BankCheckReceipt(false);
            params2Send.setGooglePurchaseInfo(item.rawPurchaseInfo, purchase.getOriginalJson(), purchase.getSignature());

            // Prices in micros are scaled to units. Example: 1990000 micros with currency USD
            // gives 1.99 USD. Without micros or a currency, the item's own price field is sent.
            if (item.getSkuDetails().getPriceAmountMicros() > 0 && !MRGSStringUtils.isEmpty(item.getSkuDetails().getPriceCurrencyCode())) {
                params2Send.setPrice(item.getSkuDetails().getPriceAmountMicros() * 0.000001, item.getSkuDetails().getPriceCurrencyCode());
            } else {
                params2Send.setPrice(item.price);
            }

            params2Send.setProductDescription(item.description)
                    .setProductTitle(item.title)
                    .setProductSku(item.sku)
                    .setTransactionReceipt(transactionReceipt)
                    .setTransactionId(item.transactionId)
                    .setDeveloperPayload(payload)
                    .setBilling(getBillingName());

            // For consumables, the user stored with the payload for this SKU is preferred, then
            // the current user, then an empty string. Other types use the current user only.
            if (item.type.equals("cons")) {
                params2Send.setUserId(getUserFromDeveloperPayload(purchase.getSku()).orElse(MRGSUsers.instance().getCurrentUserIdOptional().orElse("")));
            } else {
                params2Send.setUserId(MRGSUsers.instance().getCurrentUserIdOptional().orElse(""));
            }

            // A purchase with no order id is flagged as a promo purchase.
            if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
                params2Send.setPromoFlag(true);
            }
            // The introductory price is sent the same way as the main price: scaled micros with
            // the main currency when both exist, otherwise the formatted string from the details.
            if (item.hasIntroductoryPrice()) {
                if (item.getSkuDetails().getIntroductoryPriceAmountMicros() > 0 && !MRGSStringUtils.isEmpty(item.getSkuDetails().getPriceCurrencyCode())) {
                    params2Send.addOfferPrice(item.getSkuDetails().getIntroductoryPriceAmountMicros() * 0.000001, item.getSkuDetails().getPriceCurrencyCode());
                }
                else {
                    params2Send.addOfferPrice(item.getSkuDetails().getIntroductoryPrice());
                }
            }

            params2Send.setProductType(item.type);

            MRGSLog.vp("billing params2Send = " + params2Send.build());

            // The SKU is marked before the request is queued. The server-side requestSuccess or
            // requestFail removes it again.
            productsOnVerification.add(purchase.getSku());
            MRGSTransferManager.addToSendingBuffer(params2Send);
            MRGSLog.v("информация о товаре отправлена");
        }
    }

    private void purchasePending(Purchase purchase) {
        // Pending purchases are neither sent to the server nor consumed or acknowledged; they are
        // only reported, with the payload stored for the SKU.
        MRGSBillingEntities.MRGSBankTransaction transaction = MRGSBillingEntities.MRGSBankTransaction.fromPurchase(purchase);
        Optional<MRGSGooglePurchaseItem> itemOptional = getProductInfoInternal(purchase.getSku());
        MRGSPurchaseItem item = itemOptional.isPresent() ? itemOptional.get() : new MRGSPurchaseItem(purchase.getSku());

        Optional<String> optional = getOriginalDeveloperPayload(purchase.getSku());

        callPurchasePendingledDelegate(new MRGSBillingEntities.MRGSBankPurchaseResult(purchase.getSku(), item, transaction, optional.orElse("")));
    }

    private void consumeBuyedItemAsync(final String response, final MRGSGooglePurchaseItem item) {
        MRGSLog.function();

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // Owned in-app purchases are queried again to get a token for the SKU; the first
                // matching purchase is consumed.
                Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (result.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<Purchase> purchases = result.getPurchasesList();
                    Optional<Purchase> optional = purchases != null ? MRGSCollections.find(purchases, item.sku, new MRGSCollections.Predicate<Purchase, String>() {
                        @Override
                        public boolean match(Purchase it, String sku) {
                            return it.getSku().equals(sku);
                        }
                    }) : Optional.<Purchase>empty();

                    // If the purchase is no longer listed, it is reported as failed.
                    if (!optional.isPresent()) {
                        requestFail(MRGSBillingError.GoogleBillingError(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "consumeAsync: purchase not found"), item);
                        return;
                    }

                    Purchase purchase = optional.get();
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult result, String purchaseToken) {
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // Success is reported from purchaseResults, so nothing is reported
                                // if no result was stored for this SKU.
                                callPurchaseSuccessfullDelegate(Optional.ofNullable(purchaseResults.get(item.sku)));
                            }
                            else {
                                String method = "consumeAsync";

                                String debugMessage = result.getDebugMessage();
                                String reason = MRGSStringUtils.isNotEmpty(debugMessage)
                                        ? method + " with debugMessage: " + debugMessage
                                        : method + " with responseCode: " + result.getResponseCode();

                                MRGSError error = MRGSBillingError.GoogleBillingError(result.getResponseCode(), reason);
                                // A consume failure and a failed query both end in a failure with
                                // the cached item.
                                requestFail(error, item);
                            }
                        }
                    });
                } else {
                    String method = "queryPurchases";

                    String debugMessage = result.getBillingResult().getDebugMessage();
                    String reason = MRGSStringUtils.isNotEmpty(debugMessage)
                            ? method + " with debugMessage: " + debugMessage
                            : method + " with responseCode: " + result.getBillingResult().getResponseCode();

                    MRGSError error = MRGSBillingError.GoogleBillingError(result.getBillingResult().getResponseCode(), reason);
                    requestFail(error, item);
                }
            }
        });
    }

    private void acknowladgeBoughtItemAsync(final String response, final MRGSGooglePurchaseItem item) {
        MRGSLog.function();

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                    // Items whose type equals the subscription type are looked up among
                    // subscriptions, and every other type among in-app purchases.
                    Purchase.PurchasesResult result = billingClient.queryPurchases(!item.type.equals(BillingClient.SkuType.SUBS)
                            ? BillingClient.SkuType.INAPP
                            : BillingClient.SkuType.SUBS);

                // A failed query reports a failure with the item, and acknowledgement is not
                // tried.
                if (result.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    String method = "queryPurchases";

                    String debugMessage = result.getBillingResult().getDebugMessage();
                    String reason = MRGSStringUtils.isNotEmpty(debugMessage)
                            ? method + " with debugMessage: " + debugMessage
                            : method + " with responseCode: " + result.getBillingResult().getResponseCode();

                    MRGSError error = MRGSBillingError.GoogleBillingError(result.getBillingResult().getResponseCode(), reason);
                    requestFail(error, item);
                }
                else {
                    List<Purchase> purchases = result.getPurchasesList();
                    Optional<Purchase> optional = purchases != null ? MRGSCollections.find(purchases, item.sku, new MRGSCollections.Predicate<Purchase, String>() {
                        @Override
                        public boolean match(Purchase it, String sku) {
                            return it.getSku().equals(sku);
                        }
                    }) : Optional.<Purchase>empty();

                    // As with consumption, a missing purchase is reported as failed.
                    if (!optional.isPresent()) {
                        requestFail(MRGSBillingError.GoogleBillingError(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "acknowledgePurchase: purchase not found"), item);
                        return;
                    }

                    final Purchase purchase = optional.get();
                    // The stored transaction key is the identifier that purchaseComplete checks with
                    // isExist; a promo purchase has no order id.
                    final String transactionId = MRGSBillingEntities.MRGSBankTransaction.fromPurchase(purchase).getTransactionIdentifier();
                    final String userId = MRGSUsers.instance().getCurrentUserIdOptional().orElse("");
                    final GoogleTransaction transaction = new GoogleTransaction(transactionId, userId);

                    if (purchase.isAcknowledged()) {
                        // An already acknowledged purchase is still recorded and reported as
                        // successful, so repeated server answers for it end the same way.
                        transactions.write(transaction);
                        callPurchaseSuccessfullDelegate(Optional.ofNullable(purchaseResults.get(item.sku)));
                    } else {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // The record is written before success is reported, so a later
                                    // update or restore of this transaction for the same user
                                    // skips the server check.
                                    transactions.write(transaction);
                                    callPurchaseSuccessfullDelegate(Optional.ofNullable(purchaseResults.get(item.sku)));
                                } else {
                                    String method = "onAcknowledgePurchaseResponse";

                                    String debugMessage = billingResult.getDebugMessage();
                                    String reason = MRGSStringUtils.isNotEmpty(debugMessage)
                                            ? method + " with debugMessage: " + debugMessage
                                            : method + " with responseCode: " + billingResult.getResponseCode();

                                    MRGSError error = MRGSBillingError.GoogleBillingError(billingResult.getResponseCode(), reason);
                                    // A failed acknowledgement leaves no record, so a later
                                    // restore sends the purchase to the server again.
                                    requestFail(error, item);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public String getBillingName() {
        // Sent to the server as the billing field of each receipt check.
        return "google";
    }

    /**
     * Splits a products request into at most two detail queries, in-app first and then
     * subscriptions, and runs them one after another: each response calls collect again. Example:
     * a request with a as inapp, b as subs and c as cons queries a and c as in-app, then b as a
     * subscription. The listener is called once, with every item or with the first error.
     */
    private static class SkuDetailsCollector implements SkuDetailsResponseListener {
        /**
         * Caller's type per SKU, used to restore the type on each returned item. A SKU given twice
         * keeps its last type, but it is listed twice in the query.
         */
        private final TreeMap<String, String> skusWithTypes = new TreeMap<>();
        /**
         * Pending queries, each pairing a SKU type with its SKUs; collect polls one at a time.
         */
        private final Queue<MRGSPair<String, List<String>>> items = new LinkedList<>();
        private BillingClient client;
        private MRGSSkuDetailsListener listener;
        private final ArrayList<MRGSGooglePurchaseItem> validItems;

        SkuDetailsCollector(MRGSBillingEntities.MRGSBankProductsRequest request, BillingClient client, MRGSSkuDetailsListener listener) {
            this.client = client;
            this.listener = listener;
            // The request size is only the initial capacity; Play may return fewer items.
            this.validItems = new ArrayList<>(request.getItems().size());

            List<String> subs = new ArrayList<>();
            List<String> inapps = new ArrayList<>();

            for (MRGSPair<String, String> product : request.getItems()) {
                skusWithTypes.put(product.first, product.second);
                if (BillingClient.SkuType.SUBS.equals(product.second)) {
                    subs.add(product.first);
                } else {
                    inapps.add(product.first);
                }
            }

            if (inapps.size() > 0) {
                items.add(new MRGSPair<String, List<String>>(BillingClient.SkuType.INAPP, inapps));
            }

            if (subs.size() > 0) {
                items.add(new MRGSPair<String, List<String>>(BillingClient.SkuType.SUBS, subs));
            }
        }

        void collect() {
            MRGSPair<String, List<String>> item = items.poll();
            // An empty queue means every query has answered, so the listener gets the collected
            // items. A request with no items would reach this at once with an empty list.
            if (item == null) {
                listener.onSkuDetailsResponse(validItems);
            } else {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                SkuDetailsParams params = builder.setSkusList(item.second).setType(item.first).build();
                client.querySkuDetailsAsync(params, SkuDetailsCollector.this);
            }
        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> detailsList) {
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Details are added before the next query is started, so each query's items join
                // the list in order.
                fillResult(detailsList);
                collect();

            } else{
                String info = "Error loading skuDetails. Response code: " + billingResult.getResponseCode();
                MRGSLog.error(info);
                // Collection stops at the first failed query. The real response code travels only
                // in the message text.
                listener.onSkuDetailsError(MRGSBillingError.GoogleBillingError(1, info));
            }
        }

        private void fillResult(List<SkuDetails> detailsList) {
            for (SkuDetails details : detailsList) {
                MRGSGooglePurchaseItem item = MRGSGooglePurchaseItem.fromGoogleDetails(details);
                // The item keeps the caller's type, such as "cons", rather than the query type.
                // requestSuccess and sendRequestToServer rely on it.
                item.type = skusWithTypes.get(details.getSku());
                validItems.add(item);
            }
        }

        /**
         * Callback for the collector; each collection calls exactly one of its two methods.
         */
        public interface MRGSSkuDetailsListener {
            void onSkuDetailsResponse(List<MRGSGooglePurchaseItem> validItems);
            void onSkuDetailsError(MRGSError error);
        }
    }

}
