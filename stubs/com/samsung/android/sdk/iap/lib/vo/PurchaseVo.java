// Stand-in for the Samsung IAP library (com.samsung.android.sdk.iap.lib.vo.PurchaseVo): a paid purchase of a product.
package com.samsung.android.sdk.iap.lib.vo;

import java.util.Map;

public class PurchaseVo extends ProductVo {

    private final String paymentId;
    private final String purchaseId;
    private final String orderId;
    private final long purchaseDate;
    private final String passThroughParam;

    public PurchaseVo(ProductVo product, String paymentId, String purchaseId, String orderId,
                      long purchaseDate, String passThroughParam) {
        super(product);
        this.paymentId = paymentId;
        this.purchaseId = purchaseId;
        this.orderId = orderId;
        this.purchaseDate = purchaseDate;
        this.passThroughParam = passThroughParam;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getOrderId() {
        return orderId;
    }

    /** Milliseconds since the epoch. */
    public long getPurchaseDate() {
        return purchaseDate;
    }

    public String getPassThroughParam() {
        return passThroughParam;
    }

    @Override
    protected Map<String, Object> fields() {
        Map<String, Object> fields = super.fields();
        fields.put("mPaymentId", paymentId);
        fields.put("mPurchaseId", purchaseId);
        fields.put("mOrderId", orderId);
        fields.put("mPurchaseDate", purchaseDate);
        fields.put("mPassThroughParam", passThroughParam);
        return fields;
    }
}
