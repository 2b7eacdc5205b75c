package ru.pelraro.mrgservice;

/**
 * Requests of the older transfer API.
 */
public class MRGSRequest {

    /**
     * A purchase receipt for the server check. Its SENDING_PARAMS are what is sent, and they come
     * back to the transfer delegates with the answer.
     */
    public static class BankCheckReceipt {

        /**
         * These upper-case keys are read back later. For example, MRGSSamsungIAP.sentSku reads
         * SENDING_PARAMS/SAMSUNG_ITEM/mItemId.
         */
        private final MRGSMap sendingParams = new MRGSMap();

        public BankCheckReceipt(boolean paymentStatOnly) {
            // Always present, even when no other setter is called. false asks for the full receipt
            // check.
            sendingParams.put("PAYMENT_STAT_ONLY", paymentStatOnly);
        }

        /**
         * Returns the live map, not a copy, so later setter calls change it.
         */
        MRGSMap getSendingParams() {
            return sendingParams;
        }

        /** The store's product JSON, the purchase JSON and the store's signature of it. */
        public BankCheckReceipt setGooglePurchaseInfo(String skuDetails, String purchaseData, String signature) {
            return put("GOOGLE_ITEM", skuDetails).put("GOOGLE_DATA", purchaseData).put("GOOGLE_SIGNATURE", signature);
        }

        /** A Huawei purchase: product id, price, the purchase JSON and its signature. */
        public BankCheckReceipt setHuaweiPurchaseInfo(MRGSMap item) {
            return put("HUAWEI_ITEM", item);
        }

        /** A Samsung purchase: its fields as the Samsung IAP library gives them. */
        public BankCheckReceipt setSamsungPurchaseInfo(MRGSMap item) {
            return put("SAMSUNG_ITEM", item);
        }

        public BankCheckReceipt setPrice(double amount, String currency) {
            // Both price overloads write PRICE. Only this one writes CURRENCY.
            return put("PRICE", amount).put("CURRENCY", currency);
        }

        /** The price as the store shows it, e.g. "0.99 USD", when no amount is known. */
        public BankCheckReceipt setPrice(String formattedPrice) {
            // Leaves CURRENCY as it was. If the amount overload ran before, its currency stays.
            return put("PRICE", formattedPrice);
        }

        public BankCheckReceipt addOfferPrice(double amount, String currency) {
            return put("OFFER_PRICE", amount).put("OFFER_CURRENCY", currency);
        }

        public BankCheckReceipt addOfferPrice(String formattedPrice) {
            // Leaves OFFER_CURRENCY untouched, unlike the amount overload.
            return put("OFFER_PRICE", formattedPrice);
        }

        public BankCheckReceipt setProductDescription(String description) {
            return put("PRODUCT_DESCRIPTION", description);
        }

        public BankCheckReceipt setProductTitle(String title) {
            return put("PRODUCT_TITLE", title);
        }

        public BankCheckReceipt setProductSku(String sku) {
            return put("PRODUCT_SKU", sku);
        }

        /** Product type as the game gave it: "cons", "noncons" or "subs". */
        public BankCheckReceipt setProductType(String type) {
            return put("PRODUCT_TYPE", type);
        }

        public BankCheckReceipt setTransactionReceipt(String receipt) {
            return put("TRANSACTION_RECEIPT", receipt);
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            return put("TRANSACTION_ID", transactionId);
        }

        public BankCheckReceipt setDeveloperPayload(String developerPayload) {
            return put("DEVELOPER_PAYLOAD", developerPayload);
        }

        /** The store's name, as MRGSBilling.getBillingName() gives it. */
        public BankCheckReceipt setBilling(String billing) {
            return put("BILLING", billing);
        }

        public BankCheckReceipt setUserId(String userId) {
            return put("USER_ID", userId);
        }

        /** A purchase made with a promo code rather than paid. */
        public BankCheckReceipt setPromoFlag(boolean promo) {
            return put("PROMO", promo);
        }

        public String build() {
            // Serializes the state at the time of the call. Setters called later only affect later
            // builds.
            return sendingParams.asJsonString();
        }

        private BankCheckReceipt put(String key, Object value) {
            sendingParams.put(key, value);
            return this;
        }
    }
}
