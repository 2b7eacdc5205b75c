package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The in-app purchase API a game calls. MRGSBillingModule chooses the store by the "billing" option
 * at start; the game reaches it through {@link #getInstance()}.
 */
public abstract class MRGSBilling {
    /**
     * Volatile so getInstance on any thread sees the store createInstance chose.
     */
    private static volatile MRGSBilling instance;

    /** SKUs whose receipt is at the server for checking; a SKU is sent again only once it leaves. */
    final Set<String> productsOnVerification = ConcurrentHashMap.newKeySet();

    /** Per SKU: the developer payload of its last purchase request and the user who made it. */
    private final Map<String, MRGSPair<String, String>> developerPayloads = new ConcurrentHashMap<>();

    public interface MRGSBillingAvailableCallback {
        void onAvailable(boolean isAvailable);
    }

    /** The store chosen at start, or null before one is chosen. */
    public static MRGSBilling getInstance() {
        return instance;
    }

    public static boolean isInstantiated() {
        return instance != null;
    }

    /**
     * Makes the store named billingName the instance; useMyGamesBillingOnly chooses the MyGames
     * store whatever the name. Unknown names get the mock, which has no billing.
     */
    static synchronized MRGSBilling createInstance(String billingName, boolean useMyGamesBillingOnly) {
        // The MyGames flag wins over the name.
        instance = store(useMyGamesBillingOnly ? "my-games" : billingName);
        // Logs both the asked-for and the chosen name, so an unknown name shows up as the mock.
        MRGSLog.v("MRGSBilling createInstance: " + billingName + " -> " + instance.getBillingName());
        return instance;
    }

    private static MRGSBilling store(String billingName) {
        // Names must match exactly and case matters; a null name gives the mock.
        if ("google".equals(billingName)) return MRGSGoogleBillingV2.instance();
        if ("huawei".equals(billingName)) return MRGSHuaweiBilling.instance();
        if ("samsung".equals(billingName)) return MRGSSamsungIAP.instance();
        if ("facebook-cloud".equals(billingName)) return MRGSFacebookCloudBilling.getInstance();
        if ("my-games".equals(billingName)) return MRGSMyGamesBilling.getInstance();
        return MRGSBillingMock.instance();
    }

    void putDeveloperPayload(String sku, String developerPayload) {
        // The user is read when the request is made; null when no user is set.
        String userId = MRGSUsers.instance().getCurrentUserIdOptional().orElse(null);
        // A new request for the same SKU replaces the earlier payload and user.
        developerPayloads.put(sku, new MRGSPair<>(developerPayload, userId));
    }

    Optional<String> getOriginalDeveloperPayload(String sku) {
        // A null SKU gives empty, since a ConcurrentHashMap rejects a null key.
        MRGSPair<String, String> payload = sku != null ? developerPayloads.get(sku) : null;
        // A stored null payload also gives empty.
        return payload != null ? Optional.ofNullable(payload.first) : Optional.<String>empty();
    }

    Optional<String> getUserFromDeveloperPayload(String sku) {
        // Same lookup as above; a request made with no user gives empty.
        MRGSPair<String, String> payload = sku != null ? developerPayloads.get(sku) : null;
        return payload != null ? Optional.ofNullable(payload.second) : Optional.<String>empty();
    }

    /** The server accepted the receipt of sq (the SKU); response is its answer. */
    abstract void requestSuccess(String response, String sq, MRGSMap sentParams);

    /** The receipt check failed: code 5 when the server rejected it, 6 when it was not reached. */
    abstract void requestFail(int errorCode, String errorText, String sq, MRGSMap sentParams);

    public abstract String getBillingName();

    public abstract boolean isBillingAvailable(Context context);

    public abstract void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback);

    public abstract void setDelegate(MRGSBillingDelegate delegate);

    public abstract void setDelegateEx(MRGSBillingDelegateEx delegateEx);

    public abstract void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> items);

    /** Pairs of (SKU, type), type one of "cons", "noncons", "subs". */
    public abstract void getProductsInfoWithTypes(ArrayList<Pair<String, String>> items);

    public abstract void requestProductsInfoWithRequest(MRGSBillingEntities.MRGSBankProductsRequest request);

    public abstract MRGSPurchaseItem getProductInfo(String sku);

    public abstract void buyItem(String sku);

    public abstract void buyItem(MRGSPurchaseItem item);

    public abstract void buyItem(String sku, String second);

    public abstract void buyItem(String sku, String oldSku, String developerPayload);

    public abstract void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request);

    public abstract void changeItem(String first, String second, String developerPayload);

    public abstract void changeItem(String first, String second, String third, String fourth);

    public abstract void changeItem(MRGSPurchaseItem first, MRGSPurchaseItem second);

    public abstract void redeemPromoCode(String promoCode);

    public abstract void autoRestoreTransactions(boolean autoRestoreTransactions);

    public abstract void restoreTransaction();

    public abstract void onResume();

    public abstract void onPause();
}
