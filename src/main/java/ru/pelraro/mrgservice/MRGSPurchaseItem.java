package ru.pelraro.mrgservice;

/**
 * A store product as the game sees it. Each store fills the fields from its own product data;
 * type is the caller's product type ("cons", "noncons", "subs").
 */
public class MRGSPurchaseItem {
    /**
     * Used as the map key for products and purchase results, so stores must set it before the item
     * is stored.
     */
    protected String sku;
    /**
     * Compared with "cons" after the server check: only "cons" items are consumed.
     */
    public String type;
    protected String title;
    protected String description;
    protected String price;
    /**
     * Price times one million as a whole number, e.g. 0.99 gives "990000".
     */
    protected String priceMicros;
    protected String currency;
    protected String originalPrice;
    protected String originalPriceMicros;
    protected String introductoryPrice;
    protected String introductoryPeriod;
    protected String introductoryPriceCycles;
    protected String introductoryPriceMicros;
    /**
     * The store's product JSON as received.
     */
    protected String rawPurchaseInfo;
    protected MRGSMap dictionary;
    /**
     * For Samsung this holds the purchase id, which is what consumption takes.
     */
    protected String purchaseToken;
    protected String developerPayload;
    protected String userId;
    protected String transactionId;
    protected int resultCode;

    public MRGSPurchaseItem() {
    }

    public MRGSPurchaseItem(String sku) {
        this.sku = sku;
    }

    /**
     * Builds an item from the store's product JSON (Google SkuDetails) sent with a receipt. JSON
     * that cannot be read gives an item with no SKU.
     */
    public static MRGSPurchaseItem createWithPurchaseInfo(String purchaseInfo) {
        // fromJson gives null for JSON it cannot read.
        MRGSPurchaseItem item = MRGSGooglePurchaseItem.fromJson(purchaseInfo);
        // Callers always get an item, never null, so they must check getSku() for null instead.
        return item != null ? item : new MRGSPurchaseItem();
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    @Override
    public String toString() {
        // Only sku, type, title and price are printed.
        return "MRGSPurchaseItem{sku='" + sku + "', type='" + type + "', title='" + title + "', price='" + price + "'}";
    }
}
