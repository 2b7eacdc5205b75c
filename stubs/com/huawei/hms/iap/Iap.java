// Stand-in for the Huawei HMS IAP library (com.huawei.hms.iap.Iap), in-memory catalog and owned purchases.
// Purchases stay unpaid until a test calls allowPurchases(true); a test adds products with addProduct.
package com.huawei.hms.iap;

import android.content.Context;

import com.huawei.hms.iap.entity.ProductInfo;

public final class Iap {

    private static final IapClient CLIENT = new IapClient();

    private Iap() {
    }

    public static IapClient getIapClient(Context context) {
        return CLIENT;
    }

    /** Test control: whether the pay screen takes payment. */
    public static void allowPurchases(boolean allowed) {
        IapClient.purchasesAllowed = allowed;
    }

    /** Test control: puts a product into the store catalog. */
    public static void addProduct(ProductInfo product) {
        IapClient.CATALOG.put(product.getProductId(), product);
    }
}
