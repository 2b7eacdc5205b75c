// Stand-in for the Samsung IAP library (com.samsung.android.sdk.iap.lib.vo.ProductVo): one catalog product.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ProductVo {

    private final String itemId;
    private final String itemName;
    private final String itemDesc;
    private final double itemPrice;
    private final String itemPriceString;
    private final String currencyCode;
    private final String type;

    /** type is HelperDefine.PRODUCT_TYPE_ITEM or PRODUCT_TYPE_SUBSCRIPTION; itemPriceString is the shown price. */
    public ProductVo(String itemId, String itemName, String itemDesc, double itemPrice,
                     String itemPriceString, String currencyCode, String type) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemDesc = itemDesc;
        this.itemPrice = itemPrice;
        this.itemPriceString = itemPriceString;
        this.currencyCode = currencyCode;
        this.type = type;
    }

    protected ProductVo(ProductVo product) {
        this(product.itemId, product.itemName, product.itemDesc, product.itemPrice,
                product.itemPriceString, product.currencyCode, product.type);
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public Double getItemPrice() {
        return itemPrice;
    }

    public String getItemPriceString() {
        return itemPriceString;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getType() {
        return type;
    }

    /** All fields as JSON, e.g. for a receipt. */
    public String getJsonString() {
        // Unlike the Samsung IAP library, whose value objects are built from the store's JSON
        // answer and hand that text back here, this stub builds the JSON from its fields, so key
        // order follows the HashMap.
        return new JSONObject(fields()).toString();
    }

    protected Map<String, Object> fields() {
        Map<String, Object> fields = new HashMap<>();
        fields.put("mItemId", itemId);
        fields.put("mItemName", itemName);
        fields.put("mItemDesc", itemDesc);
        fields.put("mItemPrice", itemPrice);
        fields.put("mItemPriceString", itemPriceString);
        fields.put("mCurrencyCode", currencyCode);
        fields.put("mType", type);
        return fields;
    }
}
