// Stand-in for the Amazon Appstore IAP library (com.amazon.device.iap.model.Receipt), compile stand-in: id and SKU, as JSON.
package com.amazon.device.iap.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Receipt {

    private final String receiptId;
    private final String sku;

    public Receipt(String receiptId, String sku) {
        this.receiptId = receiptId;
        this.sku = sku;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public JSONObject toJSON() {
        Map<String, Object> fields = new HashMap<>();
        fields.put("receiptId", receiptId);
        fields.put("sku", sku);
        return new JSONObject(fields);
    }
}
