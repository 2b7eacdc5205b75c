package ru.pelraro.mrgservice.mygames;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class represents a product information.
 */
@SuppressWarnings("unused")
public final class Product {
    private static final String J_PRODUCT_ID = "productId";
    private static final String J_LOCALIZED_PRICE = "localizedPrice";
    private static final String J_PRICE_AMOUNT = "priceAmount";
    private static final String J_PRICE_CURRENCY = "priceCurrency";
    private static final String J_TITLE = "title";
    private static final String J_DESCRIPTION = "description";
    private static final String J_MARKET_LINK = "linkToMarket";

    private final JSONObject originalJson;

    /**
     * Rejects a JSON object with no productId, or an empty one, with IllegalArgumentException;
     * malformed JSON throws JSONException.
     */
    Product(String jsonResponse) throws JSONException {
        this.originalJson = new JSONObject(jsonResponse);
        if (TextUtils.isEmpty(this.originalJson.optString(J_PRODUCT_ID))) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
    }

    /**
     * @return The product in JSON format.
     */
    public String getOriginalJson() {
        return this.originalJson.toString();
    }

    /**
     * @return The product identifier.
     */
    public String getSku() {
        return this.originalJson.optString(J_PRODUCT_ID);
    }

    /**
     * @return The formatted prices of the items, including their currency sign.
     */
    public String getPrice() {
        return this.originalJson.optString(J_LOCALIZED_PRICE);
    }

    /**
     * @return The price of the item in micro-units, where 1,000,000 micro-units represents one
     * standard unit of the currency.
     */
    public long getPriceAmountMicros() {
        // Converts a decimal amount to micros, rounded, e.g. 0.29 gives 290000. A missing amount
        // gives NaN, which rounds to 0.
        return Math.round(this.originalJson.optDouble(J_PRICE_AMOUNT) * 1e6);
    }

    /**
     * @return The price currency code
     */
    public String getPriceCurrencyCode() {
        return this.originalJson.optString(J_PRICE_CURRENCY);
    }

    /**
     * @return The title of the product.
     */
    public String getTitle() {
        return this.originalJson.optString(J_TITLE);
    }

    /**
     * @return The description of the product.
     */
    public String getDescription() {
        return this.originalJson.optString(J_DESCRIPTION);
    }

    /**
     * @return The link to market.
     */
    final String getMarketLink() {
        return this.originalJson.optString(J_MARKET_LINK);
    }

    @Override
    public String toString() {
        String json = this.originalJson.toString();
        return json.length() != 0 ? "Product: ".concat(json) : "Product: ";
    }

    @Override
    public boolean equals(Object o) {
        // Two products are equal only when their JSON serialises to the same string; hashCode uses
        // the same string.
        if (this == o) {
            return true;
        }
        if (!(o instanceof Product)) {
            return false;
        }
        Product other = (Product) o;
        return TextUtils.equals(getOriginalJson(), other.getOriginalJson());
    }

    @Override
    public int hashCode() {
        return getOriginalJson().hashCode();
    }
}
