// Stand-in for the Amazon Appstore IAP library (com.amazon.device.iap.model.PurchaseResponse), compile stand-in: only the receipt is read.
package com.amazon.device.iap.model;

public class PurchaseResponse {

    private final Receipt receipt;

    public PurchaseResponse(Receipt receipt) {
        this.receipt = receipt;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
