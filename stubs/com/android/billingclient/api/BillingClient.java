// Stand-in for the Google Play Billing library (com.android.billingclient 3.x): in-memory catalog and purchases.
// Purchases are UNPAID: a flow ends with a PENDING purchase (awaiting payment) unless a test calls
// allowPurchases(true); cancelNextPurchase() makes the next flow end as cancelled by the user;
// promoNextPurchase() makes the next paid flow a promo-code purchase, which has no order id.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Has no endConnection, which Play Billing offers, so a client here stays ready for the rest of
 * the process once connected.
 */
public class BillingClient {
    /**
     * Holds fewer codes than Play Billing, which also defines SERVICE_TIMEOUT (-3),
     * FEATURE_NOT_SUPPORTED (-2), SERVICE_UNAVAILABLE (2) and BILLING_UNAVAILABLE (3); this stub
     * never answers with those.
     */
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    // The store, shared by every client in the process: catalog by SKU and owned purchases.
    private static final Object LOCK = new Object();
    private static final Map<String, SkuDetails> catalog = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final Random random = new Random();
    private static boolean purchasesAllowed;
    private static boolean cancelNextFlow;
    private static boolean promoNextFlow;

    /** Test control: puts a product (skuType "inapp" or "subs") into the store's catalog. */
    public static void addProduct(String sku, String skuType, String title, long priceAmountMicros, String currencyCode) {
        try {
            JSONObject json = new JSONObject()
                    .put("productId", sku)
                    .put("type", skuType)
                    .put("title", title)
                    .put("description", title)
                    .put("price", String.format(Locale.US, "%.2f %s", priceAmountMicros / 1e6, currencyCode))
                    .put("price_amount_micros", priceAmountMicros)
                    .put("price_currency_code", currencyCode);
            synchronized (LOCK) {
                catalog.put(sku, new SkuDetails(json.toString()));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Test control: true lets the next flows end paid (PURCHASED); false (default) leaves them PENDING. */
    public static void allowPurchases(boolean allow) {
        synchronized (LOCK) {
            purchasesAllowed = allow;
        }
    }

    /** Test control: the next purchase flow ends with USER_CANCELED. */
    public static void cancelNextPurchase() {
        synchronized (LOCK) {
            cancelNextFlow = true;
        }
    }

    /** For the stand-in server's receipt check: whether the store holds this purchase JSON as paid. */
    public static boolean holdsPaid(String purchaseJson) {
        synchronized (LOCK) {
            for (Purchase p : owned) {
                if (p.getOriginalJson().equals(purchaseJson) && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Test control: the next paid flow ends as a promo-code purchase (no order id). */
    public static void promoNextPurchase() {
        synchronized (LOCK) {
            promoNextFlow = true;
        }
    }

    /** Test control: empties the catalog and purchases and restores the unpaid default. */
    public static void reset() {
        synchronized (LOCK) {
            catalog.clear();
            owned.clear();
            purchasesAllowed = false;
            cancelNextFlow = false;
            promoNextFlow = false;
        }
    }

    private final String packageName;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.packageName = context.getPackageName();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null || listener == null || !pendingPurchasesEnabled) {
                throw new IllegalArgumentException("A context, a listener and enablePendingPurchases() are required");
            }
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Marks the client ready before returning and always finishes setup with OK, whereas in
        // Play Billing isReady stays false until the service connects, and setup can end with an
        // error such as BILLING_UNAVAILABLE.
        ready = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final BillingResult result;
        final List<SkuDetails> found = new ArrayList<>();
        if (!ready) {
            result = new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not connected");
        } else if (params.getSkusList() == null || params.getSkusList().isEmpty() || params.getSkuType() == null) {
            result = new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "SKU list and type are required");
        } else {
            synchronized (LOCK) {
                for (String sku : params.getSkusList()) {
                    SkuDetails details = catalog.get(sku);
                    if (details != null && details.getType().equals(params.getSkuType())) {
                        found.add(details);
                    }
                }
            }
            result = new BillingResult(BillingResponseCode.OK, "");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(result, result.getResponseCode() == BillingResponseCode.OK ? found : null);
            }
        });
    }

    /**
     * Ends without showing any purchase screen, where Play Billing shows one and waits for the
     * user.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not connected");
        }
        if (activity == null || params.getSkuDetails() == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "An activity and SkuDetails are required");
        }
        String sku = params.getSkuDetails().getSku();
        final Purchase purchase;
        synchronized (LOCK) {
            SkuDetails details = catalog.get(sku);
            if (details == null) {
                return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not in the catalog: " + sku);
            }
            Purchase old = null;
            if (params.getOldSku() != null) {
                old = findOwned(params.getOldSkuPurchaseToken());
                if (old == null || !old.getSku().equals(params.getOldSku())) {
                    return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Old subscription is not owned: " + params.getOldSku());
                }
            }
            for (Purchase p : owned) {
                if (p.getSku().equals(sku) && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned: " + sku);
                }
            }
            if (cancelNextFlow) {
                cancelNextFlow = false;
                purchase = null;
            } else {
                // An earlier unpaid purchase of the SKU is replaced by the new flow.
                for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
                    if (it.next().getSku().equals(sku)) {
                        it.remove();
                    }
                }
                purchase = newPurchase(details, params, purchasesAllowed);
                if (purchasesAllowed && old != null) {
                    owned.remove(old);
                }
                owned.add(purchase);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchase == null) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
                } else {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not connected"), null);
        }
        List<Purchase> list = new ArrayList<>();
        synchronized (LOCK) {
            for (Purchase p : owned) {
                SkuDetails details = catalog.get(p.getSku());
                if (details != null && details.getType().equals(skuType)) {
                    list.add(p);
                }
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), list);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        final BillingResult result;
        synchronized (LOCK) {
            Purchase p = ready ? findOwned(params.getPurchaseToken()) : null;
            result = checkOwnedPaid(p);
            if (result.getResponseCode() == BillingResponseCode.OK) {
                owned.remove(p);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(result, params.getPurchaseToken());
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        final BillingResult result;
        synchronized (LOCK) {
            Purchase p = ready ? findOwned(params.getPurchaseToken()) : null;
            result = checkOwnedPaid(p);
            if (result.getResponseCode() == BillingResponseCode.OK && !p.isAcknowledged()) {
                try {
                    owned.set(owned.indexOf(p), signed(new JSONObject(p.getOriginalJson()).put("acknowledged", true)));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    private BillingResult checkOwnedPaid(Purchase p) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not connected");
        } else if (p == null) {
            return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token");
        } else if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Purchase is not paid");
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static Purchase findOwned(String purchaseToken) {
        for (Purchase p : owned) {
            if (p.getPurchaseToken().equals(purchaseToken)) {
                return p;
            }
        }
        return null;
    }

    private Purchase newPurchase(SkuDetails details, BillingFlowParams params, boolean paid) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", paid && !promoNextFlow ? String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d",
                            random.nextInt(10000), random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)) : "")
                    .put("packageName", packageName)
                    .put("productId", details.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", paid ? 0 : 4)
                    .put("purchaseToken", UUID.randomUUID().toString() + "." + UUID.randomUUID().toString())
                    .put("acknowledged", false);
            promoNextFlow = promoNextFlow && !paid;
            if (SkuType.SUBS.equals(details.getType())) {
                json.put("autoRenewing", true);
            }
            if (params.getObfuscatedAccountId() != null) {
                json.put("obfuscatedAccountId", params.getObfuscatedAccountId());
            }
            if (params.getObfuscatedProfileId() != null) {
                json.put("obfuscatedProfileId", params.getObfuscatedProfileId());
            }
            return signed(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // The signature is the Base64 SHA-256 of the purchase JSON; nothing checks it on the device.
    private static Purchase signed(JSONObject json) throws JSONException {
        String text = json.toString();
        try {
            // Play Billing's signatures are RSA signatures made with the developer account's key,
            // so verifying these against the app's public key fails.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return new Purchase(text, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
