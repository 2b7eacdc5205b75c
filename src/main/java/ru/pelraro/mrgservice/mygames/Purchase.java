package ru.pelraro.mrgservice.mygames;

import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class represents a MyGames purchase.
 */
@SuppressWarnings("unused")
public final class Purchase {
    // {
    //    "orderId" : "uniqueOrderId",
    //    "productId" : "product1",
    //    "purchaseState": 1
    //    "developerPayload": "anyPayload"
    // }
    static final String J_ORDER_ID = "orderId";
    static final String J_PRODUCT_ID = "productId";
    static final String J_PURCHASE_STATE = "purchaseState";
    static final String J_DEVELOPER_PAYLOAD = "developerPayload";

    private final JSONObject originalJson;

    /**
     * No field is required; missing values come back as "" from the getters.
     */
    Purchase(String jsonObject) throws JSONException {
        this.originalJson = new JSONObject(jsonObject);
    }

    /**
     * @return The unique order identifier of the transaction.
     */
    public String getOrderId() {
        return originalJson.optString(J_ORDER_ID);
    }


    /**
     * @return product id.
     */
    public String getSku() {
        return originalJson.optString(J_PRODUCT_ID);
    }

    /**
     * @return purchase status.
     * @see Purchase.PurchaseState
     */
    @PurchaseState
    public int getPurchaseState() {
        // A missing purchaseState is reported as PURCHASED, not UNSPECIFIED_STATE.
        return originalJson.optInt(J_PURCHASE_STATE, PurchaseState.PURCHASED);
    }

    /**
     * @return a developer-specified string.
     */
    public String getDeveloperPayload() {
        return originalJson.optString(J_DEVELOPER_PAYLOAD);
    }

    /**
     * @return The original JSON.
     */
    public String getOriginalJson() {
        return originalJson.toString();
    }

    /**
     * Equality and hashCode both depend only on the serialised JSON string.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Purchase)) {
            return false;
        }
        Purchase p = (Purchase) o;
        return TextUtils.equals(originalJson.toString(), p.getOriginalJson());
    }

    @Override
    public int hashCode() {
        return originalJson.toString().hashCode();
    }

    @Override
    public String toString() {
        String json = originalJson.toString();
        return json.length() != 0 ? "Purchase. Json: ".concat(json) : "Purchase. Json: ";
    }

    /**
     * Source-only int constants used to annotate getPurchaseState values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseState {
        /**
         * Purchase state is undefined.
         */
        int UNSPECIFIED_STATE = 0;

        /**
         * Purchase is bought by the user.
         */
        int PURCHASED = 1;

        /**
         * Purchase state is pending.
         */
        int PENDING = 2;
    }
}
