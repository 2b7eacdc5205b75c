/*
 * Implements the my-games store backend for the common billing interface. The constructor builds a
 * BillingClient with itself as the purchase listener and starts its connection. Product loads go
 * through ProductsCollector, whose answers are wrapped as MyGamesPurchaseItem and cached by sku in
 * products. A purchase starts only for a cached sku; its request is kept in currentPurchaseRequest
 * and its payload is stored per sku. The store answers through onPurchasesUpdated, which leads to
 * the complete, pending, cancel or error path, and each path reports to the delegate on the UI
 * thread.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mrgservice.billing.internal.Collector;
import ru.pelraro.mrgservice.internal.api.RestClient;
import ru.pelraro.mrgservice.mygames.BillingClient;
import ru.pelraro.mrgservice.mygames.BillingUtils;
import ru.pelraro.mrgservice.mygames.OnProductResponseListener;
import ru.pelraro.mrgservice.mygames.OnPurchasesUpdatedListener;
import ru.pelraro.mrgservice.mygames.OperationResult;
import ru.pelraro.mrgservice.mygames.Product;
import ru.pelraro.mrgservice.mygames.ProductsParams;
import ru.pelraro.mrgservice.mygames.Purchase;
import ru.pelraro.mrgservice.mygames.PurchaseParams;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

final class MyGamesBilling
        extends MRGSMyGamesBilling
        implements OnPurchasesUpdatedListener {

    /**
     * Built once in the constructor. Product queries and purchases both go through this client,
     * and because its listener is this object, purchase results arrive in onPurchasesUpdated.
     */
    private final BillingClient client;

    /**
     * Cache of loaded products keyed by sku, filled from product responses and read by purchase
     * handling on a background thread. A later load for the same sku replaces the entry.
     */
    private final Map<String, MyGamesPurchaseItem> products = new ConcurrentHashMap<>();

    /**
     * The latest purchase request, set by buyItemInternal. The cancel and error paths get no
     * purchase list, so they take the sku and payload they report from here.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * Receives every result. Each call-out reads it on the UI thread when it runs and skips it if
     * it is null, so results are dropped while no delegate is set.
     */
    private MRGSBillingDelegateEx delegate;

    MyGamesBilling() {
        Context context = MRGService.getAppContext();
        MRGSHost host = MRGService.getMRGSHost();
        RestClient restClient = TransferManager.getClient();

        client = BillingClient.newBuilder(context)
                .setRestClient(restClient)
                .setHost(host)
                .setListener(this)
                .build();

        client.startConnection();
    }

    @Override
    public void setDelegate(final MRGSBillingDelegate delegate) {
        // A plain delegate is wrapped in BillingDelegateAdapter, so the rest of the class can call
        // the extended interface throughout. Passing null clears it.
        if (delegate != null) {
            this.delegate = new BillingDelegateAdapter(this, delegate);
        } else {
            this.delegate = null;
        }
    }

    @Override
    public void setDelegateEx(final MRGSBillingDelegateEx delegate) {
        this.delegate = delegate;
    }

    @Override
    public MRGSPurchaseItem getProductInfo(final String sku) {
        // Returns only products cached by earlier loads. A null sku or an unloaded sku gives null,
        // which buyItemInternal rejects as an invalid sku.
        return sku != null ? products.get(sku) : null;
    }

    @Override
    public void getProductsInfoWithTypes(final ArrayList<Pair<String, String>> skuWithTypes) {
        MRGSLog.function();

        // Null or empty input fails at once through the products error call-out, and no store
        // query is made.
        if (skuWithTypes == null || skuWithTypes.isEmpty()) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "getProductsInfoWithTypes with empty products");
            callLoadProductsFinishedFailedDelegate(new MRGSBillingEntities.MRGSBankProductsResponse(error));
            return;
        }

        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        // Each pair is a sku followed by its type. ProductsCollector later copies that type onto
        // the matching loaded item.
        for (Pair<String, String> pair : skuWithTypes) {
            request.add(pair.first, pair.second);
        }

        requestProductsInfoWithRequest(request);
    }

    @Override
    public void getProductsInfoFromPurchaseInfo(final ArrayList<MRGSPurchaseItem> inappPurchaseItems) {
        MRGSLog.function();

        if (inappPurchaseItems == null || inappPurchaseItems.isEmpty()) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "getProductsInfoFromPurchaseInfo with empty products");
            callLoadProductsFinishedFailedDelegate(new MRGSBillingEntities.MRGSBankProductsResponse(error));
            return;
        }

        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        for (MRGSPurchaseItem item : inappPurchaseItems) {
            request.add(item.getSku(), item.getType());
        }

        requestProductsInfoWithRequest(request);
    }

    @Override
    public void requestProductsInfoWithRequest(final MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();
        // The integration check is recorded before validation, so even an empty request counts as
        // a call.
        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();

        if (request == null || request.isEmpty()) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "productsRequest with empty products");
            callLoadProductsFinishedFailedDelegate(new MRGSBillingEntities.MRGSBankProductsResponse(error));
            return;
        }

        // A new collector is made for each request, so two loads running at once share no state.
        ProductsCollector collector = new ProductsCollector(client, request);
        collector.collect(new Collector.ResultCallback<List<MyGamesPurchaseItem>>() {
            @Override
            public void onSuccess(final List<MyGamesPurchaseItem> products) {
                // Products are cached before the delegate call is posted, so getProductInfo and
                // buyItem already see them when the delegate hears of them.
                for (MyGamesPurchaseItem product : products) {
                    addProductInfo(product);
                }

                // Any requested sku with no returned product is reported as failed. For example, a
                // request for a, b and c that gets back a and c yields failedToAdd = [b].
                LinkedList<String> failedToAdd = new LinkedList<>();
                HashSet<String> validItems = new HashSet<>();
                for (MyGamesPurchaseItem product : products) {
                    validItems.add(product.getSku());
                }
                for (MRGSPair<String, String> itemSku : request.getItems()) {
                    if (!validItems.contains(itemSku.first)) failedToAdd.add(itemSku.first);
                }

                // todo failedToAdd with inapp types ?
                MRGSBillingEntities.MRGSBankProductsResponse response =
                        new MRGSBillingEntities.MRGSBankProductsResponse(products, failedToAdd);
                callLoadProductsFinishedDelegate(response);
            }

            @Override
            public void onFailed(final MRGSError error) {
                MRGSBillingEntities.MRGSBankProductsResponse response = new MRGSBillingEntities.MRGSBankProductsResponse(error);
                callLoadProductsFinishedFailedDelegate(response);
            }
        });
    }

    /**
     * Replaces any earlier entry for the same sku, so the newest product data wins.
     */
    private void addProductInfo(final MyGamesPurchaseItem purchaseItem) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + purchaseItem.getSku() + "; item: " + purchaseItem);

        products.put(purchaseItem.getSku(), purchaseItem);

        MRGSLog.d("size: " + products.size());
    }

    private void callLoadProductsFinishedDelegate(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        // Posted to the UI thread. The delegate is read when the runnable runs, not when it is
        // posted.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null)
                    delegate.onReceiveProductsResponce(response);
            }
        });
    }

    private void callLoadProductsFinishedFailedDelegate(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null)
                    delegate.onReceiveProductsError(response);
            }
        });
    }

    @Override
    public void buyItem(final String sku) {
        MRGSLog.function();
        buyItem(sku, null);
    }

    @Override
    public void buyItem(String sku, String type) {
        MRGSLog.function();
        buyItem(sku, type, "");
    }

    @Override
    public void buyItem(String sku, String type, String developerPayload) {
        MRGSLog.function();

        // The null-sku failure carries no item, so requestFail reports an empty sku.
        if (sku == null) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Sku can not be null"), null);
            return;
        }

        MRGSBillingEntities.MRGSBankPurchaseRequest request = new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, developerPayload);
        buyItemInternal(request);
    }

    @Override
    public void buyItem(final MRGSPurchaseItem purchaseItem) {
        MRGSLog.function();

        if (purchaseItem == null) {
            // A null item goes to the same null-sku failure path.
            buyItem(null, null, "");
            return;
        }

        // Only the item's sku and payload are used; buyItemInternal looks the product up again in
        // the cache.
        buyItem(purchaseItem.getSku(), null, purchaseItem.getDeveloperPayload());
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        if (request == null) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }

        buyItemInternal(request);
    }

    private void buyItemInternal(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();

        // Recorded before any check, so a later cancel or error result is matched to this request
        // even if the request fails here.
        currentPurchaseRequest = Optional.of(request);
        // The payload is stored per sku before any check, so that a failure and later results for
        // this sku return the payload the caller gave.
        putDeveloperPayload(request.getProductIdentifier(), request.getDeveloperPayload().orElse(null));
        // The cast holds because products stores only MyGamesPurchaseItem. Products must be loaded
        // first, or the sku is rejected here.
        MyGamesPurchaseItem purchaseItem = (MyGamesPurchaseItem) getProductInfo(request.getProductIdentifier());
        if (purchaseItem == null) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Invalid SKU: " + request.getProductIdentifier()), new MRGSPurchaseItem(request.getProductIdentifier()));
            return;
        }

        final Activity activity = MRGService.instance().getCurrentActivity();
        // A current activity is needed to launch the store purchase flow.
        if (activity == null) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError,
                    "[MRGS] BuyItem: activity is null"), purchaseItem);
            return;
        }

        // A signed-in user is required, and the user's id goes into the purchase params.
        final Optional<String> userId = MRGSUsers.instance().getCurrentUserIdOptional();
        if (!userId.isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), purchaseItem);
            return;
        }

        final String developerPayload = request.getDeveloperPayload().orElse(null);
        // The limit counts encoded bytes, not characters, using the platform default charset. For
        // example, 200 characters of two bytes each make 400 bytes and fail.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError,
                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), purchaseItem);
            return;
        }

        MRGSMetrics.addMetric(-2, 1, 2, 2);
        // The purchase is launched only inside this callback, once the device id is delivered.
        MRGSDevice.instance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String deviceId) {
                // Combines the cached store product with app, user, device and locale data. The
                // developer payload may be null here.
                final PurchaseParams params = PurchaseParams.newBuilder()
                        .setProduct(purchaseItem.getProduct())
                        .setAppId(MRGSApplication.instance().getAppId())
                        .setUserId(userId.get())
                        .setDeveloperPayload(developerPayload)
                        .setMyGameAuthToken(BillingUtils.retrieveMyGamesAuthToken())
                        .setDeviceId(deviceId)
                        .setCountry(MRGSDevice.instance().getCountry())
                        .setLanguage(MRGSDevice.instance().getLanguage())
                        .setAppVersionName(MRGSApplication.instance().getApplicationVersion())
                        .setAppVersionCode(MRGSApplication.instance().getApplicationBuild())
                        .build();
                // The outcome comes back later through onPurchasesUpdated, not as a return value.
                client.purchase(activity, params);
            }
        });
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBilling.MRGSBillingAvailableCallback listener) {
        // Always reports availability without asking the store.
        if (listener != null) listener.onAvailable(true);
    }

    @Override public void onResume() {}

    @Override public void onPause() {}

    /**
     * This base hook, like requestSuccess below, does nothing here; this class reports through its
     * private requestFail and the delegate call-outs.
     */
    @Override
    void requestFail(int status, String message, String signature, MRGSMap event) { }

    /**
     * Logs the error and sends its text to the server, then reports a failed purchase with the
     * item's sku and the payload stored for that sku, or an empty string if none is stored.
     */
    private void requestFail(final MRGSError error, final MRGSPurchaseItem item) {
        MRGSLog.function(true);

        MRGSPayLog.log("requestFail",
                "Answer from server " + error.getErrorText(), item);
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        String sku = item != null ? item.getSku() : "";
        final Optional<String> developerPayload = getOriginalDeveloperPayload(item != null ? item.getSku() : null);
        final MRGSBillingEntities.MRGSBankPurchaseResult result = new MRGSBillingEntities.MRGSBankPurchaseResult(sku, item, error,
                developerPayload.orElse(""));
        callPurchaseFailedDelegate(result);
    }

    private void callPurchaseFailedDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null)
                    delegate.onReceiveFailedPurchase(result);
            }
        });
    }

    @Override
    void requestSuccess(String sku, String signature, MRGSMap event) { }

    @Override
    public void onPurchasesUpdated(final OperationResult operationResult,
                                    final List<Purchase> purchases) {
        MRGSLog.function();
        // Code 0 with a list goes to per-purchase handling and code 1 is handled as a user cancel.
        // Any other code, and also code 0 with a null list, is handled as an error.
        if (operationResult.getResponseCode() == 0 && purchases != null) {
            MRGSMetrics.addMetric(-2, 1, 1, 3);
            proceedPurchasesAsync(purchases);
        } else if (operationResult.getResponseCode() == 1) {
            MRGSMetrics.addMetric(-2, 1, 2, 12);
            userCanceledPurchases();
        } else {
            MRGSMetrics.addMetric(-2, 1, 2, 4);
            String errorMessage;
            String debugMessageString = operationResult.getResponseMessage();
            // The store's message is preferred, with the numeric code as a fallback. For example,
            // code 5 with no message gives "onPurchasesUpdated with responseCode: 5".
            if (MRGSStringUtils.isNotEmpty(debugMessageString)) {
                errorMessage = "onPurchasesUpdated with debugMessage: " + debugMessageString;
            } else {
                errorMessage = "onPurchasesUpdated with responseCode: " + operationResult.getResponseCode();
            }
            proceedPurchasesError(operationResult.getResponseCode(), errorMessage);
        }
    }

    private void proceedPurchasesAsync(final List<Purchase> purchases) {
        MRGSLog.function();
        // The list is copied before it goes to the background thread, so later changes by the
        // caller don't affect the loop.
        final List<Purchase> purchaseCopy = new LinkedList<>(purchases);
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                for (Purchase purchase : purchaseCopy) {
                    proceedPurchase(purchase);
                }
            }
        });
    }

    // Purchase states: 0 - unspecified, 1 - purchased, 2 - pending
    private void proceedPurchase(final Purchase purchase) {
        MRGSLog.function();
        // Any other state value matches no case, and nothing is reported for it.
        switch (purchase.getPurchaseState()) {
            case 1:
                purchaseComplete(purchase);
                break;
            case 2:
                purchasePending(purchase);
                break;
            case 0:
                MRGSError error = MRGSBillingError.MRGSBillingError(0, "proceedPurchase UNSPECIFIED_STATE");
                MRGSPurchaseItem item = getProductInfo(purchase.getSku());
                // If the product isn't cached, a bare item holding only the sku is used, so the
                // failure still names the sku.
                requestFail(error, item != null ? item : new MRGSPurchaseItem(purchase.getSku()));
                break;
        }
    }

    /**
     * A pending purchase is reported with its order id and raw JSON, and the cached item is left
     * unchanged.
     */
    private void purchasePending(final Purchase purchase) {
        final MRGSBillingEntities.MRGSBankTransaction transaction = new MRGSBillingEntities.MRGSBankTransaction();
        transaction.setTransactionIdentifier(purchase.getOrderId());
        transaction.setRawPurchaseResult(purchase.getOriginalJson());

        MRGSPurchaseItem purchaseItem = getProductInfo(purchase.getSku());
        if (purchaseItem == null) purchaseItem = new MRGSPurchaseItem(purchase.getSku());
        // The payload comes from the per-sku store filled in buyItemInternal, not from the store's
        // purchase.
        Optional<String> originalDeveloperPayload = getOriginalDeveloperPayload(purchase.getSku());

        callPurchasePendingledDelegate(new MRGSBillingEntities.MRGSBankPurchaseResult(
                purchase.getSku(),
                purchaseItem,
                transaction,
                originalDeveloperPayload.orElse("")
        ));
    }

    private void callPurchasePendingledDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null)
                    delegate.onReceivePendingPurchase(result);
            }
        });
    }

    private void purchaseComplete(final Purchase purchase) {
        MRGSLog.function();

        // A completed purchase whose sku was never loaded into the cache is reported as a failure.
        MyGamesPurchaseItem skuDetails = (MyGamesPurchaseItem) getProductInfo(purchase.getSku());
        if (skuDetails == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete. Purchase item is null");
            requestFail(error, new MRGSPurchaseItem(purchase.getSku()));
            return;
        }

        String productInfo = skuDetails.rawPurchaseInfo;
        String purchaseData = purchase.getOriginalJson();
        String payload = getOriginalDeveloperPayload(purchase.getSku()).orElse("");

        logPurchase(productInfo, purchaseData, payload);

        final MRGSBillingEntities.MRGSBankTransaction transaction = new MRGSBillingEntities.MRGSBankTransaction();
        transaction.setTransactionIdentifier(purchase.getOrderId());
        transaction.setRawPurchaseResult(purchase.getOriginalJson());

        // Writes into the cached item, so later getProductInfo calls for this sku return the
        // latest transaction id and state.
        skuDetails.transactionId = transaction.getTransactionIdentifier();
        skuDetails.resultCode = purchase.getPurchaseState();

        MRGSBillingEntities.MRGSBankPurchaseResult result = new MRGSBillingEntities.MRGSBankPurchaseResult(
                skuDetails.getSku(),
                skuDetails,
                transaction,
                payload
        );
        callPurchaseSuccessfulDelegate(Optional.of(result));
    }

    private void logPurchase(String productInfo, String purchaseData, String payload) {
        MRGSLog.function();

        MRGSLog.d("productInfo = " + productInfo);
        MRGSLog.d("purchaseData = " + purchaseData);
        MRGSLog.d("payload = " + payload);
    }

    private void callPurchaseSuccessfulDelegate(final Optional<MRGSBillingEntities.MRGSBankPurchaseResult> result) {
        // An empty optional means nothing is reported.
        if (!result.isPresent()) return;
        final MRGSBillingEntities.MRGSBankPurchaseResult finalResult = result.get();

        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null)
                    delegate.onReceiveSuccessfullPurchase(finalResult);
            }
        });
    }

    private void userCanceledPurchases() {
        MRGSLog.function();

        // This path receives no purchases, so the sku comes from the last purchase request, or is
        // empty if no request was made.
        final String productIdentifier = currentPurchaseRequest.isPresent() ?
                currentPurchaseRequest.get().getProductIdentifier() :
                "";

        // An empty or uncached sku puts a null item in the result.
        MRGSPurchaseItem purchaseItem = getProductInfo(productIdentifier);

        MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");

        Optional<String> developerPayload = currentPurchaseRequest.isPresent() ?
                currentPurchaseRequest.get().getDeveloperPayload() :
                Optional.of("");

        // Both a null optional and an empty one become an empty string, so the result gets an
        // empty string rather than no payload.
        if (developerPayload == null)           developerPayload = Optional.of("");
        if (!developerPayload.isPresent())      developerPayload = Optional.of("");

        callPurchaseCanceledDelegate(new MRGSBillingEntities.MRGSBankPurchaseResult(productIdentifier, purchaseItem, error, developerPayload.get()));
    }

    private void callPurchaseCanceledDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null)
                    delegate.onReceiveCancelledPurchase(result);
            }
        });
    }

    private void proceedPurchasesError(final int responseCode, final String errorData) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + errorData);

        // As on the cancel path, the sku comes from the last request, because this path receives
        // no purchase.
        String sku = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductIdentifier() : "";
        MRGSPurchaseItem purchaseItem = getProductInfo(sku);
        // The store's response code is kept in the error.
        MRGSError error = MRGSBillingError.MyGamesBillingError(responseCode, errorData);

        requestFail(error, purchaseItem);
    }

    /**
     * Item changes, promo codes and transaction restores aren't supported by this backend; these
     * methods only log.
     */
    @Override public void changeItem(String oldSku, String newSku, String extraData) { MRGSLog.d(TAG + "#changeItem is not supported."); }

    @Override public void changeItem(String oldSku, String newSku, String extraData, String developerPayload) { MRGSLog.d(TAG + "#changeItem is not supported."); }

    @Override public void changeItem(MRGSPurchaseItem oldItem, MRGSPurchaseItem newItem) { MRGSLog.d(TAG + "#changeItem is not supported."); }

    @Override public void redeemPromoCode(String promoCode) { MRGSLog.d(TAG + "#redeemPromoCode is not supported."); }

    @Override public void restoreTransaction() { MRGSLog.d(TAG + "#restoreTransaction is not supported."); }

    @Override public void autoRestoreTransactions(boolean autoRestoreTransactions) { MRGSLog.d(TAG + "#autoRestoreTransactions is not supported."); }

    @Override public String getBillingName() { return "my-games"; }

    @Override public boolean isBillingAvailable(Context context) { return true; }

    /**
     * Loads product details for one request. The constructor builds at most one batch holding
     * every sku, collect sends it, and the response fills validItems and ends in a single
     * callback.
     */
    private static class ProductsCollector implements Collector<List<MyGamesPurchaseItem>>, OnProductResponseListener {
        /**
         * Maps each sku to its requested type so returned products can be given their types. A
         * duplicate sku keeps the last type given.
         */
        private final Map<String, String> skusWithTypes = new TreeMap<>();

        private final BillingClient client;
        /**
         * Batches of skus still to query. The constructor adds at most one.
         */
        private final Queue<List<String>> query;
        private final ArrayList<MyGamesPurchaseItem> validItems;
        private ResultCallback<List<MyGamesPurchaseItem>> callback;

        ProductsCollector(BillingClient client, MRGSBillingEntities.MRGSBankProductsRequest request) {
            this.client = client;
            this.query = new LinkedList<>();

            validItems = new ArrayList<>(request.getItems().size());

            ArrayList<String> skus = new ArrayList<>();
            for (MRGSPair<String, String> item : request.getItems()) {
                skusWithTypes.put(item.first, item.second);
                skus.add(item.first);
            }
            // An empty request adds no batch, so collect succeeds at once with an empty list.
            if (skus.size() > 0) query.add(skus);
        }

        @Override
        public void collect(ResultCallback<List<MyGamesPurchaseItem>> callback) {
            // The callback must be stored before the query, because the response arrives in
            // onProductsResponse.
            this.callback = callback;
            List<String> skus = query.poll();
            if (skus != null) {
                ProductsParams productsParams = ProductsParams.newBuilder()
                        .setSkus(skus)
                        .setAppId(MRGSApplication.instance().getAppId())
                        .build();
                client.queryProducts(productsParams, this);
            } else {
                callback.onSuccess(validItems);
            }
        }

        @Override
        public void onProductsResponse(final OperationResult operationResult,
                                       final List<Product> skuDetailsList) {
            if (operationResult.getResponseCode() == 0) {
                // A success with a null list still succeeds with no items, so the caller reports
                // every requested sku as failed.
                if (skuDetailsList != null) {
                    fillResult(skuDetailsList);
                }
                MRGSLog.d("Loading skuDetails OK. Result: " + skuDetailsList);

                callback.onSuccess(validItems);
            } else {
                String errorMessage = "Error loading skuDetails. " + "Response code: " + operationResult.getResponseCode();
                MRGSLog.error(errorMessage);

                // The error uses its own code 1, and the store's code appears only in the message.
                MRGSError error = MRGSBillingError.MyGamesBillingError(1, errorMessage);
                callback.onFailed(error);
            }
        }

        private void fillResult(List<Product> skuDetailsList) {
            for (Product skuDetails : skuDetailsList) {
                MyGamesPurchaseItem product = MyGamesPurchaseItem.from(skuDetails);
                // The type is null for a returned sku that wasn't in the request.
                product.type = this.skusWithTypes.get(skuDetails.getSku());
                validItems.add(product);
            }
        }
    }
}
