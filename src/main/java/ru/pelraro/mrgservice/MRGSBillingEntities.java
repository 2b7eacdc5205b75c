/*
 * Groups the value types passed between the billing layer and its callers: requests to buy a
 * product or to look up products, and the results that come back. MRGSBankTransaction is built
 * from either a Google Play Purchase or an Amazon PurchaseResponse, and it is carried inside an
 * MRGSBankPurchaseResult. Each result or response holds either its data or an MRGSError. isError()
 * tells the two apart by checking whether the error is non-null. Setters on these types are
 * package-private, so outside callers can read the values but only this package fills them in.
 */
package ru.pelraro.mrgservice;

import com.amazon.device.iap.model.PurchaseResponse;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public final class MRGSBillingEntities {

    /**
     * Store-neutral record of one completed purchase. The three isFirst flags start false and
     * change only through their package-private setters. The signature stays null unless the
     * Google variant of fromPurchase set it.
     */
    public static class MRGSBankTransaction {
        private boolean isFirstForUser;
        private boolean isFirstForDevice;
        private boolean isFirstForApplication;
        private String transactionIdentifier;
        private String rawStoreResult;
        private String signature;

        /**
         * Amazon variant: the id is the receipt id, and the raw result is the receipt turned into
         * JSON text. No signature is set, so getSignature() returns null.
         */
        public static MRGSBankTransaction fromPurchase(PurchaseResponse purchase) {
            MRGSBankTransaction transaction = new MRGSBankTransaction();

            transaction.transactionIdentifier = purchase.getReceipt().getReceiptId();
            transaction.rawStoreResult = purchase.getReceipt().toJSON().toString();

            return transaction;
        }

        /**
         * Google Play variant: keeps the order JSON and its signature as delivered, and derives
         * the id through getTransactionId.
         */
        public static MRGSBankTransaction fromPurchase(Purchase purchase) {
            MRGSBankTransaction transaction = new MRGSBankTransaction();

            transaction.transactionIdentifier = getTransactionId(purchase);
            transaction.rawStoreResult = purchase.getOriginalJson();
            transaction.signature = purchase.getSignature();
            return transaction;
        }

        /**
         * Picks the transaction id in three steps. The two test SKUs get an id made of
         * MRGS.generateUniqueId() followed by MRGS.timeUnix(), not taken from the purchase.
         * Otherwise a non-empty order id is used as is. With an empty order id, the result of
         * MRGS.md5 is used on SKU, purchase time and token joined as text; for example SKU "gems",
         * time 1700 and token "t" give the input "gems1700t".
         */
        static String getTransactionId(Purchase purchase) {
            if ("android.test.purchased".equals(purchase.getSku())
                    || "android.test.reward".equals(purchase.getSku())) {
                return MRGS.generateUniqueId() + MRGS.timeUnix();
            } else if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
                return MRGS.md5(purchase.getSku() + purchase.getPurchaseTime() + purchase.getPurchaseToken());
            } else {
                return purchase.getOrderId();
            }
        }

        public boolean isFirstForUser() {
            return isFirstForUser;
        }

        void setFirstForUser(boolean firstForUser) {
            isFirstForUser = firstForUser;
        }

        public boolean isFirstForDevice() {
            return isFirstForDevice;
        }

        void setFirstForDevice(boolean firstForDevice) {
            isFirstForDevice = firstForDevice;
        }

        public boolean isFirstForApplication() {
            return isFirstForApplication;
        }

        void setFirstForApplication(boolean firstForApplication) {
            isFirstForApplication = firstForApplication;
        }

        public String getTransactionIdentifier() {
            return transactionIdentifier;
        }

        void setTransactionIdentifier(String transactionIdentifier) {
            this.transactionIdentifier = transactionIdentifier;
        }

        /**
         * Returns the text stored as rawStoreResult, which is either the Google order JSON or the
         * Amazon receipt JSON.
         */
        public String getRawPurchaseResult() {
            return rawStoreResult;
        }

        void setRawPurchaseResult(String rawPurchaseResult) {
            this.rawStoreResult = rawPurchaseResult;
        }

        public String getSignature() {
            return signature;
        }

        void setSignature(String signature) {
            this.signature = signature;
        }

    }

    /**
     * Outcome of one purchase attempt. The constructor chosen decides which of transaction and
     * error is set, and the other stays null, so callers check isError() before using
     * getTransaction().
     */
    public static class MRGSBankPurchaseResult {
        String productIdentifier;
        MRGSPurchaseItem purchaseItem;
        MRGSBankTransaction transaction;
        MRGSError error;
        String developerPayload;

        MRGSBankPurchaseResult(String productIdentifier, MRGSPurchaseItem purchaseItem, MRGSBankTransaction transaction,
                               String developerPayload) {
            this.productIdentifier = productIdentifier;
            this.purchaseItem = purchaseItem;
            this.transaction = transaction;
            this.developerPayload = developerPayload;
        }

        MRGSBankPurchaseResult(String productIdentifier, MRGSPurchaseItem purchaseItem, MRGSError error,
                               String developerPayload) {
            this.productIdentifier = productIdentifier;
            this.purchaseItem = purchaseItem;
            this.error = error;
            this.developerPayload = developerPayload;
        }

        public String getProductIdentifier() {
            return productIdentifier;
        }

        public boolean isError() {
            return error != null;
        }

        public MRGSBankTransaction getTransaction() {
            return transaction;
        }

        public MRGSPurchaseItem getPurchaseItem() {
            return purchaseItem;
        }

        public MRGSError getError() {
            return error;
        }

        /**
         * A null payload is reported as an empty string here, while toString() prints the stored
         * null.
         */
        public String getDeveloperPayload() {
            return developerPayload == null ? "" : developerPayload;
        }

        @Override
        public String toString() {
            return "MRGSBankPurchaseResult{" +
                    "productIdentifier='" + productIdentifier + '\'' +
                    ", purchaseItem=" + purchaseItem +
                    ", transaction=" + transaction +
                    ", error=" + error +
                    ", developerPayload='" + developerPayload + '\'' +
                    '}';
        }
    }

    /**
     * Answer to a product lookup. The success constructor copies both collections into new lists,
     * so later changes to the caller's collections do not show here. The error constructor leaves
     * both lists null, so both getters return null when isError() is true.
     */
    public static class MRGSBankProductsResponse {
        ArrayList<MRGSPurchaseItem> validItems;
        ArrayList<String> invalidItems;
        private MRGSError error;

        MRGSBankProductsResponse(Collection<? extends MRGSPurchaseItem> validItems, Collection<String> invaliditems) {
            this.validItems = new ArrayList<MRGSPurchaseItem>(validItems);
            this.invalidItems = new ArrayList<String>(invaliditems);
        }

        MRGSBankProductsResponse(MRGSError error) {
            this.error = error;
        }

        public boolean isError() {
            return error != null;
        }

        public List<MRGSPurchaseItem> getValidItems() {
            return validItems;
        }

        public List<String> getInvalidItems() {
            return invalidItems;
        }

        public MRGSError getError() {
            return error;
        }
    }

    /**
     * Describes one purchase to start. The product id and payload are fixed at construction, while
     * the old subscription id and the account and profile ids are optional extras set afterwards.
     */
    public static class MRGSBankPurchaseRequest {
        final String productIdentifier;
        Optional<String> oldSubscriptionIdentifier = Optional.empty();
        final Optional<String> developerPayload;
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;

        public MRGSBankPurchaseRequest(String productIdentifier) {
            this.productIdentifier = productIdentifier;
            this.developerPayload = Optional.empty();
        }

        /**
         * A null payload becomes an empty Optional, so hasDeveloperPayload() then returns false,
         * just as with the one-argument constructor.
         */
        public MRGSBankPurchaseRequest(String productIdentifier, String developerPayload) {
            this.productIdentifier = productIdentifier;
            this.developerPayload = Optional.ofNullable(developerPayload);
        }

        public void setOldSubscriptionIdentifier(String oldSubscriptionIdentifier) {
            this.oldSubscriptionIdentifier = Optional.of(oldSubscriptionIdentifier);
        }

        public String getProductIdentifier() {
            return productIdentifier;
        }

        public Optional<String> getDeveloperPayload() {
            return developerPayload;
        }

        public boolean hasDeveloperPayload() {
            return developerPayload.isPresent();
        }

        String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }

        public void setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
        }

        String getObfuscatedProfileId() {
            return obfuscatedProfileId;
        }

        public void setObfuscatedProfileId(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
        }
    }

    /**
     * Set of (product id, product type) pairs to look up. The pairs are kept in a HashSet, so
     * their order is not kept.
     */
    public static class MRGSBankProductsRequest {
        private static final String J_SKU = "sku";
        private static final String J_TYPE = "type";

        private Set<MRGSPair<String, String>> items = new HashSet<MRGSPair<String, String>>();

        public MRGSBankProductsRequest() {
        }

        public MRGSBankProductsRequest(String productId, String productType) {
            add(productId, productType);
        }

        /**
         * Parses a JSON array of objects that each carry "sku" and "type" strings. Empty input, or
         * parsing that yields null, gives an empty request. Each entry is handled alone: a
         * non-object entry, a non-string value, or an empty sku or type throws inside the try, is
         * logged and skipped, and the loop goes on. For example,
         * [{"sku":"a","type":"inapp"},{"sku":""}] yields only the pair (a, inapp).
         */
        public static MRGSBankProductsRequest fromJson(String json) {
            final MRGSBankProductsRequest result = new MRGSBankProductsRequest();
            if (MRGSStringUtils.isEmpty(json)) {
                return result;
            }

            final MRGSList itemsArray = MRGSJson.listWithString(json);
            if (itemsArray != null) {
                for (int i = 0; i < itemsArray.size(); i++) {
                    try {
                        final MRGSMap dictionary = (MRGSMap) itemsArray.get(i);
                        String sku = (String) dictionary.get(J_SKU);
                        if (MRGSStringUtils.isEmpty(sku)) {
                            throw new IllegalArgumentException("sku cannot be null or empty");
                        }

                        String type = (String) dictionary.get(J_TYPE);
                        if (MRGSStringUtils.isEmpty(type)) {
                            throw new IllegalArgumentException("type cannot be null or empty");
                        }
                        result.add(sku, type);
                    } catch (Throwable e) {
                        MRGSLog.vp("Could not add product, cause: " + e);
                    }
                }
            }
            return result;
        }

        /**
         * Wraps the id in a one-element list so that both add methods share one loop.
         */
        public void add(String productId, String productType) {
            add(Collections.singletonList(productId), productType);
        }

        /**
         * Every id in the collection is paired with the same type.
         */
        public void add(Collection<String> productIds, String productType) {
            for (String productId : productIds) {
                this.items.add(new MRGSPair<String, String>(productId, productType));
            }
        }

        public Set<MRGSPair<String, String>> getItems() {
            return items;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }
    }

}
