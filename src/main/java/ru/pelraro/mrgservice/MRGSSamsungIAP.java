/*
 * Implements the "samsung" store: product queries, payments, consumption and restores all go
 * through the one IapHelper set by init, whose calls answer through listeners. Found products are
 * cached in the inherited products map, and buyItemInternal needs a cached SKU. A successful
 * payment or a restored purchase goes to purchaseComplete, which stores an MRGSBankPurchaseResult
 * under the SKU and queues a receipt unless that SKU already awaits verification. When the server
 * answers, requestSuccess delivers other items at once but consumes "cons" items first, and fails
 * the purchase if that consumption does not succeed.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.text.TextUtils;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsResponse;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseResult;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankTransaction;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The "samsung" store over Samsung IAP, started by MRGSBillingModule with the operation mode from
 * the Samsung SDK params. Paid purchases go to the server check, then consumables are consumed.
 */
public class MRGSSamsungIAP extends StoreBilling<MRGSPurchaseItem> {

    /**
     * Created lazily by instance() under the class lock and then kept for the life of the process.
     */
    private static MRGSSamsungIAP self;

    /**
     * Null until init runs, and every entry point treats null as not initialized; volatile so a
     * helper published by init is seen by calls on any thread.
     */
    private volatile IapHelper iapHelper;

    public static synchronized MRGSSamsungIAP instance() {
        if (self == null) {
            self = new MRGSSamsungIAP();
        }
        return self;
    }

    void init(Context context, HelperDefine.OperationMode operationMode) {
        MRGSLog.v("MRGSSamsungIAP init, operation mode " + operationMode);
        // The mode is set before the helper is published, so no caller can reach a helper that is
        // still in its previous mode.
        IapHelper helper = IapHelper.getInstance(context);
        helper.setOperationMode(operationMode);
        iapHelper = helper;
    }

    // PUBLIC API
    @Override
    public String getBillingName() {
        return "samsung";
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Here availability only means that init has run; the store itself is not asked.
        return iapHelper != null;
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(context));
        }
    }

    @Override
    public void requestProductsInfoWithRequest(MRGSBankProductsRequest request) {
        // When startProductsRequest refuses the request, this method returns without calling any
        // delegate.
        if (!startProductsRequest(request)) {
            return;
        }
        if (iapHelper == null) {
            callLoadProductsFinishedFailedDelegate(new MRGSBankProductsResponse(MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError, "Samsung IAP is not initialized")));
            return;
        }

        // TreeMap sorts the SKUs and drops duplicates, and a SKU given twice keeps its last type:
        // b:"cons" then a:"subs" gives the query string "a,b".
        final Map<String, String> types = new TreeMap<>();
        for (MRGSPair<String, String> product : request.getItems()) {
            types.put(product.first, product.second);
        }
        iapHelper.getProductsDetails(TextUtils.join(",", types.keySet()), new OnGetProductsDetailsListener() {
            @Override
            public void onGetProducts(ErrorVo error, ArrayList<ProductVo> found) {
                if (error.getErrorCode() != HelperDefine.IAP_ERROR_NONE) {
                    callLoadProductsFinishedFailedDelegate(new MRGSBankProductsResponse(MRGSBillingError.SamsungError(error.getErrorCode(), error.getErrorString())));
                    return;
                }
                List<MRGSPurchaseItem> items = new ArrayList<>();
                // Starts with every requested SKU and loses each one the store returned: asking
                // for a and b and getting only a leaves [b].
                List<String> invalidProducts = new LinkedList<>(types.keySet());
                for (ProductVo product : found) {
                    MRGSPurchaseItem item = new MRGSPurchaseItem(product.getItemId());
                    // A product the store returns that was not requested gets a null type.
                    item.type = types.get(product.getItemId());
                    item.title = product.getItemName();
                    item.description = product.getItemDesc();
                    item.price = product.getItemPriceString();
                    // Price to micros, rounded to the nearest unit: 0.99 gives 990000, and the
                    // rounding absorbs the double error of 0.99 * 1000000.
                    item.priceMicros = Long.toString(Math.round(product.getItemPrice() * 1000000));
                    item.currency = product.getCurrencyCode();
                    item.rawPurchaseInfo = product.getJsonString();
                    // The cache filled here is what buyItemInternal and purchaseComplete look the
                    // item up in later.
                    products.put(item.getSku(), item);
                    items.add(item);
                    invalidProducts.remove(item.getSku());
                }
                callLoadProductsFinishedDelegate(new MRGSBankProductsResponse(items, invalidProducts));
            }
        });
    }

    @Override
    void buyItemInternal(MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();
        currentPurchaseRequest = Optional.of(request);
        // Stored before any check, so a failure reports this request's payload.
        putDeveloperPayload(request.getProductIdentifier(), request.getDeveloperPayload().orElse(null));

        String sku = request.getProductIdentifier();
        final MRGSPurchaseItem item = products.get(sku);
        // Fails with a bare item that carries only the SKU, since no product data is known for it.
        if (item == null || iapHelper == null) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Invalid SKU: " + sku), new MRGSPurchaseItem(sku));
            return;
        }
        // With no current user id the purchase is refused before any payment starts.
        if (!MRGSUsers.instance().getCurrentUserIdOptional().isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), item);
            return;
        }
        String payload = request.getDeveloperPayload().orElse(null);
        // The limit counts bytes, not characters: 200 two-byte characters make 400 bytes and fail.
        // A null payload skips the check and is passed on as null.
        if (payload != null && payload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), item);
            return;
        }

        MRGSMetrics.addMetric(-2, 1, 2, 2);

        iapHelper.startPayment(sku, payload, new OnPaymentListener() {
            @Override
            public void onPayment(ErrorVo error, final PurchaseVo purchase) {
                // A purchase counts only with no error code and a non-null PurchaseVo; anything
                // else fails with the cached item.
                if (error.getErrorCode() == HelperDefine.IAP_ERROR_NONE && purchase != null) {
                    MRGSMetrics.addMetric(-2, 1, 1, 3);
                    purchaseComplete(purchase);
                } else {
                    MRGSMetrics.addMetric(-2, 1, 2, 4);
                    requestFail(MRGSBillingError.SamsungError(error.getErrorCode(), "startPayment: " + error.getErrorString()), item);
                }
            }
        });
    }

    /**
     * Shared by payment and restore: turns a store purchase into a pending result and queues at
     * most one server check per SKU at a time. The result stays in purchaseResults until
     * requestSuccess removes it.
     */
    private void purchaseComplete(PurchaseVo purchase) {
        MRGSLog.vp("purchaseData = " + purchase.getJsonString());
        String sku = purchase.getItemId();
        MRGSPurchaseItem item = products.get(sku);
        if (item == null) {
            // A purchase for a SKU missing from the products cache fails here, as a restored item
            // does when no products request has loaded it.
            requestFail(MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete: unknown sku " + sku), new MRGSPurchaseItem(sku));
            return;
        }

        // A missing pass-through param becomes an empty payload.
        String payload = Optional.ofNullable(purchase.getPassThroughParam()).orElse("");
        MRGSBankTransaction transaction = new MRGSBankTransaction();
        transaction.setTransactionIdentifier(purchase.getPurchaseId());
        transaction.setRawPurchaseResult(purchase.getJsonString());

        // Samsung consumes by purchase id, so it is kept as the item's token.
        item.transactionId = purchase.getPurchaseId();
        item.purchaseToken = purchase.getPurchaseId();
        // Keyed by SKU, so a later purchase of the same SKU replaces the result stored here.
        purchaseResults.put(sku, new MRGSBankPurchaseResult(sku, item, transaction, payload));

        // While a receipt for this SKU is queued no second one is sent; the newer result has
        // already replaced the older one above.
        if (productsOnVerification.contains(sku)) {
            return;
        }
        MRGSRequest.BankCheckReceipt params2Send = new MRGSRequest.BankCheckReceipt(false);
        // The purchase JSON goes out twice: parsed as SAMSUNG_ITEM, where sentSku reads it back,
        // and raw as the transaction receipt.
        params2Send.setSamsungPurchaseInfo(MRGSJson.mapWithString(purchase.getJsonString()));
        params2Send.setPrice(purchase.getItemPrice(), purchase.getCurrencyCode());
        params2Send.setProductDescription(item.description)
                .setProductTitle(item.title)
                .setProductSku(sku)
                .setTransactionReceipt(purchase.getJsonString())
                .setTransactionId(purchase.getPurchaseId())
                .setDeveloperPayload(payload)
                .setBilling(getBillingName());
        params2Send.setUserId(receiptUserId(item));
        params2Send.setProductType(item.type);

        // Marked before queuing, so a later purchase of this SKU is held back by the check above.
        productsOnVerification.add(sku);
        MRGSTransferManager.addToSendingBuffer(params2Send);
    }

    @Override
    Object sentSku(MRGSMap sendingParams) {
        // Reads the SKU back from the echoed receipt: mItemId of the parsed purchase that
        // purchaseComplete stored under SAMSUNG_ITEM.
        return sendingParams.getFromPath("SENDING_PARAMS", "SAMSUNG_ITEM", "mItemId");
    }

    @Override
    void requestSuccess(String response, String sq, MRGSMap sendingParams) {
        final MRGSPurchaseItem item = checkedItem(response, sq, sendingParams);
        // When checkedItem gives null, this answer is dropped here and nothing is delivered.
        if (item == null) {
            return;
        }
        final String sku = item.getSku();

        // Only "cons" items are consumed; "noncons", "subs" and any other type are delivered at
        // once.
        if (!"cons".equals(item.type)) {
            callPurchaseSuccessfulDelegate(purchaseResults.remove(sku));
            return;
        }
        // The result stays stored until consumption succeeds, so a failed consume never delivers
        // it.
        iapHelper.consumePurchasedItems(item.getPurchaseToken(), new OnConsumePurchasedItemsListener() {
            @Override
            public void onConsumePurchasedItems(ErrorVo error, ArrayList<ConsumeVo> consumed) {
                if (error.getErrorCode() != HelperDefine.IAP_ERROR_NONE) {
                    requestFail(MRGSBillingError.SamsungError(error.getErrorCode(), "consumePurchasedItems: " + error.getErrorString()), item);
                } else if (consumed.isEmpty() || consumed.get(0).getStatusCode() != 0) {
                    String status = consumed.isEmpty() ? "nothing consumed" : consumed.get(0).getStatusString();
                    requestFail(MRGSBillingError.SamsungError(consumed.isEmpty() ? 0 : consumed.get(0).getStatusCode(), "consumePurchasedItems: " + status), item);
                } else {
                    // remove hands the result to the delegate and clears it for the SKU in one
                    // step.
                    callPurchaseSuccessfulDelegate(purchaseResults.remove(sku));
                }
            }
        });
    }

    // RESTORE
    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();
        // Skipped when no products are cached, because purchaseComplete could not match owned
        // items, or when a restore is already in flight.
        if (products.isEmpty() || iapHelper == null || restoreTransactionRunning) {
            MRGSLog.v("restoreTransaction: no products, not initialized or already running");
            return;
        }
        // Set before the async call, so a second call made while the list is loading returns
        // early.
        restoreTransactionRunning = true;
        iapHelper.getOwnedList(HelperDefine.PRODUCT_TYPE_ALL, new OnGetOwnedListListener() {
            @Override
            public void onGetOwnedProducts(ErrorVo error, ArrayList<OwnedProductVo> owned) {
                // Cleared first so that ids left over from an earlier restore do not remain.
                purchasesToBeRestored.clear();
                // An error or an empty owned list ends the restore at once and still reports
                // completion.
                if (error.getErrorCode() != HelperDefine.IAP_ERROR_NONE || owned.isEmpty()) {
                    MRGSLog.v("restoreTransaction: " + error.getErrorString());
                    restoreTransactionRunning = false;
                    callTransactionRestoreComplete();
                    return;
                }
                // Every id is collected before any purchase is handled, so the full set is in
                // place while purchaseComplete runs for each one.
                for (OwnedProductVo purchase : owned) {
                    purchasesToBeRestored.add(purchase.getPurchaseId());
                }
                for (OwnedProductVo purchase : owned) {
                    purchaseComplete(purchase);
                }
            }
        });
    }
}
