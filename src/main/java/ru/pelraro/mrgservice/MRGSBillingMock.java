/*
 * No-op billing: it reports billing as unavailable and ignores delegates. Every purchase, restore,
 * lookup and server callback is an empty method, so no delegate is ever called. One eagerly
 * created instance is shared through instance().
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;

import ru.pelraro.mrgservice.utils.optional.Optional;

final class MRGSBillingMock extends MRGSBilling {
    /**
     * Created when the class loads, so instance() never returns null and needs no locking.
     */
    private static final MRGSBillingMock self = new MRGSBillingMock();

    private Optional<MRGSBillingDelegate> delegateOptional = Optional.empty();

    public static MRGSBillingMock instance() {
        return self;
    }

    public String getBillingName() {
        return "unknown";
    }

    /**
     * If a callback is given, it is told false at once on the calling thread; a null callback is
     * ignored.
     */
    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        if (callback != null) { callback.onAvailable(false); }
    }

    public boolean isBillingAvailable(Context context) {
        return false;
    }

    /**
     * The delegate is dropped, so delegateOptional stays empty.
     */
    public void setDelegate(MRGSBillingDelegate delegate) {
    }
    @Override
    public void setDelegateEx(MRGSBillingDelegateEx delegateEx) {
    }

    public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> purchaseInfo) {
    }

    public void getProductsInfoWithTypes(ArrayList<Pair<String, String>> inAppsAndSubs) {
    }

    /**
     * Returns a fresh item with default field values rather than null.
     */
    public MRGSPurchaseItem getProductInfo(String itemID) {
        return new MRGSPurchaseItem();
    }


    public void buyItem(String itemID) {
    
    }

    public void buyItem(MRGSPurchaseItem itemDescription) {
    
    }

    public void buyItem(String itemID, String developerPayload) {
    
    }

    @Override
    public void redeemPromoCode(String offerId) {

    }

    @Override
    public void buyItem(String itemID, String oldSubscriptionID, String developerPayload){

    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {

    }

    public void changeItem(String itemID, String newItemID, String developerPayload) {

    }

    @Override
    public void changeItem(String oldItemID, String newItemID, String developerPayload, String oldSubscriptionToken) {

    }

    public void changeItem(MRGSPurchaseItem currentItem, MRGSPurchaseItem newItem) {

    }

    public void autoRestoreTransactions(boolean autoRestoreTransactions) {

    }

    public void restoreTransaction() {

    }

    public void requestProductsInfoWithRequest(MRGSBillingEntities.MRGSBankProductsRequest request) {

    }

    @Override
    void requestFail(int errorCode, String errorText, String sq, MRGSMap sentParams) {

    }

    @Override
    void requestSuccess(String response, String sq, MRGSMap sentParams) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
