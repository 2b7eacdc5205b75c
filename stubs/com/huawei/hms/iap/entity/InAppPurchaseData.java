// Stand-in for the Huawei HMS IAP library (com.huawei.hms.iap.entity.InAppPurchaseData): reads a purchase JSON.
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {

    /**
     * Only PURCHASED is defined here, while HMS also defines states such as canceled and refunded.
     */
    public static final class PurchaseState {
        public static final int PURCHASED = 0;

        private PurchaseState() {
        }
    }

    private final JSONObject json;

    public InAppPurchaseData(String purchaseData) throws JSONException {
        json = new JSONObject(purchaseData);
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public int getKind() {
        return json.optInt("kind");
    }

    public String getOrderID() {
        return json.optString("orderId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", -1);
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload", null);
    }
}
