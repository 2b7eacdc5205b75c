/*
 * Builds a sellable product from one catalog JSON object by filling the inherited purchase-item
 * fields and keeping the source object. Construction goes only through from, which throws
 * IllegalArgumentException when productID is missing or empty.
 */
package ru.pelraro.mrgservice.billing.internal.facebook;

import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSPurchaseItem;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Enumerated product item for sales. Contains product ID code, price and so on.
 */
public final class Product extends MRGSPurchaseItem {

    private static final String J_PRODUCT_ID = "productID";
    private static final String J_TITLE = "title";
    private static final String J_DESCRIPTION = "description";
    private static final String J_PRICE = "price";
    private static final String J_PRICE_CURRENCY_CODE = "priceCurrencyCode";
    private final JSONObject originalProduct;

    private Product(JSONObject json) {
        this.originalProduct = json;
        this.sku = json.optString(J_PRODUCT_ID, "");
        if (MRGSStringUtils.isEmpty(sku)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
        // optString without a default turns absent keys into empty strings, so a product can carry
        // a blank title or price.
        this.title = json.optString(J_TITLE);
        this.description = json.optString(J_DESCRIPTION);
        this.price = json.optString(J_PRICE);
        this.currency = json.optString(J_PRICE_CURRENCY_CODE);
    }

    public static Product from(JSONObject json) {
        return new Product(json);
    }

    public JSONObject getOriginalProduct() {
        return originalProduct;
    }
}
