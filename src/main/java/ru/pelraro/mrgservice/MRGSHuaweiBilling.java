/*
 * A single shared instance from instance() fills state inherited from StoreBilling: the products
 * cache keyed by SKU, purchaseResults, purchasesToBeRestored, the current request and both
 * delegates. Call order matters: requestProductsInfoWithRequest must load a SKU before
 * buyItemInternal or purchaseComplete can use it. A purchase moves from buyItemInternal to the pay
 * screen, then onPurchasesUpdated, then purchaseComplete, which records a result and queues a
 * receipt check, and finally requestSuccess. restoreTransaction feeds owned purchases into the
 * same purchaseComplete path. HMS tasks are awaited on background threads, while delegates and the
 * pay screen run on the UI thread.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsResponse;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseResult;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankTransaction;
import ru.pelraro.mrgservice.huawei.HuaweiBillingProxyActivity;
import ru.pelraro.mrgservice.huawei.HuaweiHelper;
import ru.pelraro.mrgservice.huawei.HuaweiPurchaseItem;
import ru.pelraro.mrgservice.huawei.PurchasesUpdatedListener;
import ru.pelraro.mrgservice.huawei.StatusFix;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The "huawei" store over HMS IAP. The pay screen runs in HuaweiBillingProxyActivity, which hands
 * its result to onPurchasesUpdated; paid purchases go to the server check, then consumables are
 * consumed and the others reported as they are.
 */
public class MRGSHuaweiBilling extends StoreBilling<HuaweiPurchaseItem> implements PurchasesUpdatedListener {

    /**
     * Each awaited HMS task gets at most 30 seconds; a slower task ends in an exception that
     * callers handle like any other failure.
     */
    private static final long TASK_TIMEOUT_SECONDS = 30;
    /**
     * Created lazily under the class lock in instance().
     */
    private static MRGSHuaweiBilling self;

    /**
     * Set by init; client() falls back to MRGService's app context while it is null.
     */
    private Context context;
    /**
     * Written by the background availability check and read from any thread; false until an
     * isEnvReady check succeeds.
     */
    private volatile boolean available;

    public static synchronized MRGSHuaweiBilling instance() {
        if (self == null) {
            self = new MRGSHuaweiBilling();
        }
        return self;
    }

    void init(Context context) {
        MRGSLog.v("MRGSHuaweiBilling init");
        this.context = context;
        // A null callback means this check only updates available.
        isBillingAvailable(context, null);
    }

    private IapClient client() {
        return Iap.getIapClient(context != null ? context : MRGService.getAppContext());
    }

    /** Waits (off the UI thread) for an HMS task; a failed task throws the task's own exception. */
    private static <T> T await(Task<T> task) throws Exception {
        try {
            return Tasks.await(task, TASK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwrapping matters: huaweiError can read the HMS status only from the
            // IapApiException itself. A cause that is not an Exception rethrows the
            // ExecutionException.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * file names the HMS call that failed, such as "obtainProductInfo". An IapApiException keeps
     * its HMS status code and message; any other exception is reported as ORDER_STATE_FAILED with
     * its text.
     */
    private static MRGSError huaweiError(String file, Exception e) {
        if (e instanceof IapApiException) {
            Status status = ((IapApiException) e).getStatus();
            return MRGSBillingError.HuaweiError(status.getStatusCode(), file + " with statusMessage: " + status.getStatusMessage());
        }
        return MRGSBillingError.HuaweiError(OrderStatusCode.ORDER_STATE_FAILED, file + " with exception: " + e);
    }

    // DELEGATES
    private void callPurchaseCanceledDelegate(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveCancelledPurchase(result);
                }
                // The Ex delegate takes precedence; the older delegate hears a cancel only when no
                // Ex delegate is set.
                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().purchaseFail(MRGSHuaweiBilling.this, result.getPurchaseItem(), result.getError().getErrorText());
                }
            }
        });
    }

    // PUBLIC API
    @Override
    public String getBillingName() {
        return "huawei";
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Returns the last cached answer without asking HMS; false before the first check
        // finishes.
        return available;
    }

    @Override
    public void isBillingAvailable(Context context, final MRGSBillingAvailableCallback callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception, a timeout included, marks billing unavailable.
                    await(client().isEnvReady());
                    available = true;
                } catch (Exception e) {
                    MRGSLog.d("MRGSHuaweiBilling isEnvReady failed: " + e);
                    available = false;
                }
                if (callback != null) {
                    // The callback runs on the UI thread with the value just computed.
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onAvailable(available);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void requestProductsInfoWithRequest(final MRGSBankProductsRequest request) {
        // When the shared start check in StoreBilling declines the request, nothing more happens
        // here.
        if (!startProductsRequest(request)) {
            return;
        }

        // One HMS query per price type (0 cons, 1 noncons, 2 subs); each item keeps the caller's type.
        final Map<String, String> types = new TreeMap<>();
        // A TreeMap, so groups are queried in ascending price type. Items [("a","cons"),
        // ("b","subs"), ("c","cons")] give {0: [a, c], 2: [b]}.
        final Map<Integer, List<String>> skusByPriceType = new TreeMap<>();
        for (MRGSPair<String, String> product : request.getItems()) {
            // A SKU listed twice keeps its last type in types but appears twice in its group.
            types.put(product.first, product.second);
            int priceType = HuaweiHelper.productTypeFrom(product.second);
            if (!skusByPriceType.containsKey(priceType)) {
                skusByPriceType.put(priceType, new ArrayList<String>());
            }
            skusByPriceType.get(priceType).add(product.first);
        }

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                List<HuaweiPurchaseItem> items = new ArrayList<>();
                for (Map.Entry<Integer, List<String>> group : skusByPriceType.entrySet()) {
                    ProductInfoReq req = new ProductInfoReq();
                    req.setPriceType(group.getKey());
                    req.setProductIds(group.getValue());
                    try {
                        for (ProductInfo info : await(client().obtainProductInfo(req)).getProductInfoList()) {
                            HuaweiPurchaseItem item = HuaweiPurchaseItem.fromProductInfo(info);
                            // HMS reports only a price type, so the caller's finer type is put
                            // back here; buyItemInternal and requestSuccess depend on it.
                            item.type = types.get(info.getProductId());
                            // Cached by SKU; this is the only place in this class that fills
                            // products, so a SKU can be bought only after a load that returned it.
                            products.put(item.getSku(), item);
                            items.add(item);
                        }
                    } catch (Exception e) {
                        MRGSLog.error("MRGSHuaweiBilling obtainProductInfo failed: " + e);
                        // One failed group ends the whole request with an error. Items from
                        // earlier groups stay cached but are not reported.
                        callLoadProductsFinishedFailedDelegate(new MRGSBankProductsResponse(huaweiError("obtainProductInfo", e)));
                        return;
                    }
                }

                // Requested SKUs that HMS returned no info for. Requesting a, b and c and getting
                // back a and c gives [b].
                List<String> invalidProducts = new LinkedList<>(types.keySet());
                for (HuaweiPurchaseItem item : items) {
                    invalidProducts.remove(item.getSku());
                }
                callLoadProductsFinishedDelegate(new MRGSBankProductsResponse(items, invalidProducts));
            }
        });
    }

    @Override
    void buyItemInternal(final MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();
        // onPurchasesUpdated reads this to name the SKU on a cancel or failure.
        currentPurchaseRequest = Optional.of(request);
        // Stored before any check, so a failure reports this request's payload.
        putDeveloperPayload(request.getProductIdentifier(), request.getDeveloperPayload().orElse(null));

        final String sku = request.getProductIdentifier();
        final HuaweiPurchaseItem item = products.get(sku);
        if (item == null) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Invalid SKU: " + sku), new MRGSPurchaseItem(sku));
            return;
        }

        // The pay screen needs a running activity to launch from.
        final Activity activity = MRGService.instance().getCurrentActivity();
        if (activity == null) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError, "[MRGS] BuyItem: activity is null"), item);
            return;
        }

        // A purchase needs a logged-in user; the receipt check is sent with a user id.
        if (!MRGSUsers.instance().getCurrentUserIdOptional().isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), item);
            return;
        }

        final String payload = request.getDeveloperPayload().orElse(null);
        // The limit counts encoded bytes in the default charset, UTF-8 on Android, not characters:
        // 127 Cyrillic letters take 254 bytes and pass, while 128 take 256 and fail.
        if (payload != null && payload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), item);
            return;
        }

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MRGSMetrics.addMetric(-2, 1, 2, 2);

                PurchaseIntentReq req = new PurchaseIntentReq();
                req.setProductId(sku);
                // The price type comes from the caller's type stored at load time.
                req.setPriceType(HuaweiHelper.productTypeFrom(item.type));
                req.setDeveloperPayload(payload);
                try {
                    Status status = await(client().createPurchaseIntent(req)).getStatus();
                    // Without a resolution HMS offers no pay screen to show, so the attempt fails
                    // with HMS's status code.
                    if (!status.hasResolution()) {
                        requestFail(MRGSBillingError.HuaweiError(status.getStatusCode(), "createPurchaseIntent without pay screen: " + status.getStatusMessage()), item);
                        return;
                    }
                    // The outcome arrives through onPurchasesUpdated, called by the proxy activity.
                    final StatusFix resolution = new StatusFix(status);
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The activity is started on the UI thread; the result returns later
                            // through onPurchasesUpdated.
                            HuaweiBillingProxyActivity.launchBilling(activity, resolution);
                        }
                    });
                } catch (Exception e) {
                    // Timeouts and HMS errors alike become a failed purchase for this item.
                    requestFail(huaweiError("createPurchaseIntent", e), item);
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, PurchaseResultInfo result) {
        MRGSLog.function();
        // Success also needs a result; a success code with a null result falls through to the
        // failure branch at the end.
        if (responseCode == OrderStatusCode.ORDER_STATE_SUCCESS && result != null) {
            MRGSMetrics.addMetric(-2, 1, 1, 3);
            final String purchaseData = result.getInAppPurchaseData();
            final String signature = result.getInAppDataSignature();
            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    purchaseComplete(purchaseData, signature);
                }
            });
        } else if (responseCode == OrderStatusCode.ORDER_STATE_CANCEL) {
            MRGSMetrics.addMetric(-2, 1, 2, 12);
            // With no remembered request, the cancel is reported with an empty SKU and a null
            // item.
            String sku = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductIdentifier() : null;
            MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
            // getOriginalDeveloperPayload(null) is empty, so the payload is then "".
            callPurchaseCanceledDelegate(new MRGSBankPurchaseResult(sku != null ? sku : "", sku != null ? getProductInfo(sku) : null,
                    error, getOriginalDeveloperPayload(sku).orElse("")));
        } else {
            MRGSMetrics.addMetric(-2, 1, 2, 4);
            // HMS's own message is preferred; without one the response code is reported.
            String reason = result != null && MRGSStringUtils.isNotEmpty(result.getErrMsg())
                    ? "onPurchasesUpdated with errMsg: " + result.getErrMsg()
                    : "onPurchasesUpdated with responseCode: " + responseCode;
            String sku = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductIdentifier() : null;
            // The item is null when no request is remembered or its SKU is not cached.
            requestFail(MRGSBillingError.HuaweiError(responseCode, reason), sku != null ? products.get(sku) : null);
        }
    }

    private void purchaseComplete(String purchaseData, String signature) {
        MRGSLog.vp("purchaseData = " + purchaseData);
        MRGSLog.vp("dataSignature = " + signature);
        InAppPurchaseData purchase;
        try {
            // The purchase data is a JSON string; one that can't be parsed fails with code 1 and
            // no item.
            purchase = new InAppPurchaseData(purchaseData);
        } catch (JSONException e) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] purchaseComplete: unreadable purchase data"), null);
            return;
        }

        String sku = purchase.getProductId();
        HuaweiPurchaseItem item = products.get(sku);
        // An owned or paid SKU that was never loaded, for example during a restore, fails with
        // code 3.
        if (item == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete: unknown sku " + sku), new MRGSPurchaseItem(sku));
            return;
        }

        // A purchase without a payload is recorded and sent with "".
        String payload = Optional.ofNullable(purchase.getDeveloperPayload()).orElse("");
        MRGSBankTransaction transaction = new MRGSBankTransaction();
        transaction.setTransactionIdentifier(purchase.getOrderID());
        transaction.setRawPurchaseResult(purchaseData);
        transaction.setSignature(signature);

        // The cached item is updated in place, so it holds the purchase token that requestSuccess
        // consumes.
        item.transactionId = purchase.getOrderID();
        item.purchaseToken = purchase.getPurchaseToken();
        item.resultCode = purchase.getPurchaseState();

        // Keyed by SKU: a second purchase of the same SKU before its check finishes replaces the
        // first result.
        purchaseResults.put(sku, new MRGSBankPurchaseResult(sku, item, transaction, payload));
        sendRequestToServer(purchase, purchaseData, signature, item, payload);
    }

    private void sendRequestToServer(InAppPurchaseData purchase, String purchaseData, String signature, HuaweiPurchaseItem item, String payload) {
        // One check per SKU at a time, as in the other stores.
        if (productsOnVerification.contains(item.getSku())) {
            // A purchase arriving while its SKU is being checked is not sent; the result stored
            // just above has already replaced the earlier one.
            return;
        }
        ProductInfo info = item.getProductInfo();
        MRGSRequest.BankCheckReceipt params2Send = new MRGSRequest.BankCheckReceipt(false);
        // Micros to units: 990000 becomes 0.99.
        params2Send.setHuaweiPurchaseInfo(new MRGSMap()
                .addObject("productId", item.getSku())
                .addObject("price", info.getMicrosPrice() * 0.000001)
                .addObject("currency", info.getCurrency())
                .addObject("inAppPurchaseData", purchaseData)
                .addObject("inAppDataSignature", signature));

        // The store price is used only when it is positive and has a currency; otherwise the
        // item's own price is sent.
        if (info.getMicrosPrice() > 0 && MRGSStringUtils.isNotEmpty(info.getCurrency())) {
            params2Send.setPrice(info.getMicrosPrice() * 0.000001, info.getCurrency());
        } else {
            params2Send.setPrice(item.price);
        }
        params2Send.setProductDescription(item.description)
                .setProductTitle(item.title)
                .setProductSku(item.getSku())
                .setTransactionReceipt(MRGSJson.stringWithMap(new MRGSMap()
                        .addObject("signature", signature)
                        .addObject("data", purchaseData)))
                .setTransactionId(purchase.getOrderID())
                .setDeveloperPayload(payload)
                .setBilling(getBillingName());

        params2Send.setUserId(receiptUserId(item));
        params2Send.setProductType(item.type);

        // Marked before queueing, so another completion for the same SKU stops at the check above.
        productsOnVerification.add(item.getSku());
        MRGSTransferManager.addToSendingBuffer(params2Send);
    }

    @Override
    Object sentSku(MRGSMap sendingParams) {
        // The path SENDING_PARAMS, HUAWEI_ITEM, productId points to the productId key put into the
        // Huawei purchase info in sendRequestToServer.
        return sendingParams.getFromPath("SENDING_PARAMS", "HUAWEI_ITEM", "productId");
    }

    @Override
    void requestSuccess(String response, String sq, MRGSMap sendingParams) {
        // A null item ends here with no delegate call from this method.
        final HuaweiPurchaseItem item = checkedItem(response, sq, sendingParams);
        if (item == null) {
            return;
        }

        // Only consumables are consumed; other purchases stay owned and are reported as they are.
        if (!"cons".equals(item.type)) {
            // Removing the result means it is reported only once.
            callPurchaseSuccessfulDelegate(purchaseResults.remove(item.getSku()));
            return;
        }
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
                req.setPurchaseToken(item.getPurchaseToken());
                try {
                    // Success is reported only after consumption succeeds; a failed consume is
                    // reported as a failed purchase, and its result stays in purchaseResults.
                    await(client().consumeOwnedPurchase(req));
                    callPurchaseSuccessfulDelegate(purchaseResults.remove(item.getSku()));
                } catch (Exception e) {
                    requestFail(huaweiError("consumeOwnedPurchase", e), item);
                }
            }
        });
    }

    // RESTORE
    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();

        // With nothing loaded, restore does nothing and no delegate hears about it.
        if (products.isEmpty()) {
            MRGSLog.v("restoreTransaction called but products list is empty");
            return;
        }
        if (restoreTransactionRunning) {
            MRGSLog.v("restoreTransaction is already running");
            return;
        }
        // Set on the caller's thread before the background work starts, so a second call made at
        // once sees it and returns.
        restoreTransactionRunning = true;

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // Each restore starts from an empty list.
                purchasesToBeRestored.clear();
                List<MRGSPair<String, String>> owned = new ArrayList<>();
                // Price types 0, 1 and 2 are queried in turn, each page by page until no
                // continuation token is left.
                for (int priceType = 0; priceType <= 2; priceType++) {
                    String continuationToken = null;
                    do {
                        OwnedPurchasesReq req = new OwnedPurchasesReq();
                        req.setPriceType(priceType);
                        req.setContinuationToken(continuationToken);
                        try {
                            OwnedPurchasesResult result = await(client().obtainOwnedPurchases(req));
                            // Purchase data and signatures are parallel lists matched by index.
                            for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                                owned.add(new MRGSPair<>(result.getInAppPurchaseDataList().get(i), result.getInAppSignature().get(i)));
                            }
                            continuationToken = result.getContinuationToken();
                        } catch (Exception e) {
                            MRGSLog.v("restoreTransaction: " + e);
                            // An error ends paging for this price type only; pages already read
                            // are kept and the other types are still queried.
                            continuationToken = null;
                        }
                    } while (continuationToken != null);
                }

                for (MRGSPair<String, String> purchase : owned) {
                    purchasesToBeRestored.add(purchase.first);
                }
                // Only an empty result clears the running flag and reports completion here.
                if (owned.isEmpty()) {
                    MRGSLog.v("restoreTransaction list is empty");
                    restoreTransactionRunning = false;
                    callTransactionRestoreComplete();
                } else {
                    for (MRGSPair<String, String> purchase : owned) {
                        // Each owned purchase goes through the same path as a new one, on this
                        // background thread and in order.
                        purchaseComplete(purchase.first, purchase.second);
                    }
                }
            }
        });
    }
}
