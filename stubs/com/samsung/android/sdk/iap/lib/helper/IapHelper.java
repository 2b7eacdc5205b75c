// Stand-in for the Samsung IAP library (com.samsung.android.sdk.iap.lib.helper.IapHelper), in-memory catalog and owned purchases.
// Payments stay unpaid until a test calls allowPurchases(true); a test adds products with addProduct.
// Listeners are answered at once on the caller's thread.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class IapHelper {

    private static final IapHelper INSTANCE = new IapHelper();
    private static final Map<String, ProductVo> CATALOG = new LinkedHashMap<>();
    /** Owned (not consumed) purchases by purchase id. */
    private static final Map<String, OwnedProductVo> OWNED = new LinkedHashMap<>();
    private static volatile boolean purchasesAllowed;
    private static int nextPurchase;

    private HelperDefine.OperationMode operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    private IapHelper() {
    }

    public static IapHelper getInstance(Context context) {
        return INSTANCE;
    }

    /** Test control: whether a payment goes through. */
    public static void allowPurchases(boolean allowed) {
        purchasesAllowed = allowed;
    }

    /** Test control: puts a product into the store catalog. */
    public static synchronized void addProduct(ProductVo product) {
        CATALOG.put(product.getItemId(), product);
    }

    /** For the stand-in server's receipt check: whether a paid, unconsumed purchase of itemId has this id. */
    public static synchronized boolean holdsPaid(String purchaseId, String itemId) {
        OwnedProductVo purchase = OWNED.get(purchaseId);
        return purchase != null && purchase.getItemId().equals(itemId);
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
        operationMode = mode;
    }

    /** productIds: comma-separated ids, or empty for the whole catalog; unknown ids are left out. */
    public void getProductsDetails(String productIds, OnGetProductsDetailsListener listener) {
        ArrayList<ProductVo> found = new ArrayList<>();
        synchronized (IapHelper.class) {
            if (productIds == null || productIds.trim().isEmpty()) {
                found.addAll(CATALOG.values());
            } else {
                for (String id : productIds.split(",")) {
                    ProductVo product = CATALOG.get(id.trim());
                    if (product != null) {
                        found.add(product);
                    }
                }
            }
        }
        listener.onGetProducts(none(), found);
    }

    /** Returns true: the request was taken; the answer goes to the listener. */
    public boolean startPayment(String itemId, String passThroughParam, OnPaymentListener listener) {
        OwnedProductVo purchase;
        synchronized (IapHelper.class) {
            ProductVo product = CATALOG.get(itemId);
            if (product == null) {
                listener.onPayment(new ErrorVo(HelperDefine.IAP_ERROR_PRODUCT_DOES_NOT_EXIST, "Unknown product " + itemId), null);
                return true;
            }
            for (OwnedProductVo owned : OWNED.values()) {
                if (owned.getItemId().equals(itemId)) {
                    listener.onPayment(new ErrorVo(HelperDefine.IAP_ERROR_ALREADY_PURCHASED, "Already purchased"), null);
                    return true;
                }
            }
            // OPERATION_MODE_TEST still needs allowPurchases in this stub, whereas Samsung's test
            // mode succeeds without charging.
            if (!purchasesAllowed || operationMode == HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE) {
                listener.onPayment(new ErrorVo(HelperDefine.IAP_ERROR_COMMON, "Payment not made"), null);
                return true;
            }
            int n = ++nextPurchase;
            purchase = new OwnedProductVo(product, "payment" + n, UUID.randomUUID().toString(),
                    "order" + n, System.currentTimeMillis(), passThroughParam);
            OWNED.put(purchase.getPurchaseId(), purchase);
        }
        listener.onPayment(none(), purchase);
        return true;
    }

    /** purchaseIds: comma-separated; each gets a ConsumeVo, status 0 if it was owned, 1 if not. */
    public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        ArrayList<ConsumeVo> consumed = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (String id : purchaseIds.split(",")) {
                // Any owned purchase is consumed here; the library refuses items that are not
                // consumable.
                boolean owned = OWNED.remove(id.trim()) != null;
                consumed.add(new ConsumeVo(id.trim(), owned ? 0 : 1, owned ? "success" : "Not owned"));
            }
        }
        listener.onConsumePurchasedItems(none(), consumed);
    }

    /** productType: HelperDefine.PRODUCT_TYPE_ITEM, PRODUCT_TYPE_SUBSCRIPTION or PRODUCT_TYPE_ALL. */
    public void getOwnedList(String productType, OnGetOwnedListListener listener) {
        ArrayList<OwnedProductVo> owned = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (OwnedProductVo purchase : OWNED.values()) {
                if (HelperDefine.PRODUCT_TYPE_ALL.equals(productType) || purchase.getType().equals(productType)) {
                    owned.add(purchase);
                }
            }
        }
        listener.onGetOwnedProducts(none(), owned);
    }

    private static ErrorVo none() {
        return new ErrorVo(HelperDefine.IAP_ERROR_NONE, "");
    }
}
