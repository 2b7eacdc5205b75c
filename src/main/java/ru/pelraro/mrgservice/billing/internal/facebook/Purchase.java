/*
 * Parses one purchase record from the in-app purchase JSON into final fields and keeps the source
 * object for callers that need raw data. Only the product ID is required. The constructor throws
 * IllegalArgumentException when it is missing or empty, and the collectors catch this to skip the
 * entry. The type is the only mutable field: it stays null until code in this package sets it from
 * the product catalog.
 */
package ru.pelraro.mrgservice.billing.internal.facebook;

import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Represents purchase information for purchased game item.
 */
public final class Purchase {

    private static final String J_PRODUCT_ID = "productID";
    private static final String J_PAYMENT_ID = "paymentID";
    private static final String J_PURCHASE_TOKEN = "purchaseToken";
    private static final String J_SIGNED_REQUEST = "signedRequest";
    private static final String J_DEVELOPER_PAYLOAD = "developerPayload";
    private static final String J_IS_CONSUMED = "isConsumed";
    private static final String J_PRICE = "purchasePrice";
    private static final String J_PRICE_AMOUNT = "amount";
    private static final String J_PRICE_CURRENCY = "currency";
    private static final String J_PURCHASE_TIME = "purchaseTime";

    private final JSONObject originalPurchase;
    private final String sku;
    private final String paymentId;
    private final String purchaseToken;
    private final String signedRequest;
    private final String developerPayload;
    private final String price;
    private final String currency;
    /**
     * optLong gives 0 when purchaseTime is absent or not a number.
     */
    private final long purchaseTime;
    /**
     * optBoolean gives false when isConsumed is absent.
     */
    private final boolean isConsumed;
    /**
     * Not part of the JSON. It is copied from the matching catalog product after parsing.
     */
    private String type;

    private Purchase(JSONObject originalPurchase) {
        this.originalPurchase = originalPurchase;
        this.sku = originalPurchase.optString(J_PRODUCT_ID, "");
        if (MRGSStringUtils.isEmpty(sku)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
        this.paymentId = MRGSJson.optString(originalPurchase, J_PAYMENT_ID);
        this.purchaseTime = originalPurchase.optLong(J_PURCHASE_TIME);
        this.purchaseToken = MRGSJson.optString(originalPurchase, J_PURCHASE_TOKEN);
        this.signedRequest = MRGSJson.optString(originalPurchase, J_SIGNED_REQUEST);
        this.developerPayload = MRGSJson.optString(originalPurchase, J_DEVELOPER_PAYLOAD);
        this.isConsumed = originalPurchase.optBoolean(J_IS_CONSUMED);
        // Price and currency sit in a nested purchasePrice object. When that object is missing,
        // both fields become empty strings instead of null.
        JSONObject jsonPrice = originalPurchase.optJSONObject(J_PRICE);
        this.price = jsonPrice != null ? MRGSJson.optString(jsonPrice, J_PRICE_AMOUNT) : "";
        this.currency = jsonPrice != null ? MRGSJson.optString(jsonPrice, J_PRICE_CURRENCY) : "";
    }

    public static Purchase from(JSONObject json) {
        return new Purchase(json);
    }

    public JSONObject getOriginalPurchase() {
        return originalPurchase;
    }

    public String getSku() {
        return sku;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignedRequest() {
        return signedRequest;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public boolean isConsumed() {
        return isConsumed;
    }

    public String getType() {
        return type;
    }

    /**
     * Package-private, so only code in this package, such as OwnedPurchasesCollector, can assign
     * the type.
     */
    void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Prints the raw JSON and every parsed field, including the token and the signed request.
        return "Purchase{" +
                "originalPurchase=" + originalPurchase +
                ", sku='" + sku + '\'' +
                ", paymentId='" + paymentId + '\'' +
                ", price='" + price + '\'' +
                ", currency='" + currency + '\'' +
                ", purchaseTime=" + purchaseTime +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", signedRequest='" + signedRequest + '\'' +
                ", developerPayload='" + developerPayload + '\'' +
                ", isConsumed=" + isConsumed +
                ", type='" + type + '\'' +
                '}';
    }
}
