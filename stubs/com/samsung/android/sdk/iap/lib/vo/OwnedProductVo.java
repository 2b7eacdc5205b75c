// Stand-in for the Samsung IAP library (com.samsung.android.sdk.iap.lib.vo.OwnedProductVo): a purchase still owned (not consumed).
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo extends PurchaseVo {

    public OwnedProductVo(ProductVo product, String paymentId, String purchaseId, String orderId,
                          long purchaseDate, String passThroughParam) {
        super(product, paymentId, purchaseId, orderId, purchaseDate, passThroughParam);
    }
}
