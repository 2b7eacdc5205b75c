/*
 * Implements BillingClient by delegation: product queries go to BillingApi, listening for purchase
 * updates goes to BillingManager's broadcast receiver, and purchases go to MyGamesBillingActivity.
 * The listener given at construction hears about purchase updates only between startConnection and
 * endConnection, because the receiver is registered only during that time.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.content.Context;

import ru.pelraro.mrgservice.MRGSHost;
import ru.pelraro.mrgservice.internal.api.RestClient;

final class BillingClientImpl extends BillingClient {

    private final BillingApi api;
    private final BillingManager billingManager;

    BillingClientImpl(Context context,
                      RestClient client,
                      MRGSHost host,
                      OnPurchasesUpdatedListener listener) {
        this.api = new BillingApi(client, host);
        this.billingManager = new BillingManager(context, listener);
    }

    @Override
    public void startConnection() {
        billingManager.connect();
    }

    @Override
    public void endConnection() {
        billingManager.disconnect();
    }

    @Override
    public void purchase(Activity activity, PurchaseParams params) {
        MyGamesBillingActivity.launchBilling(activity, params);
    }

    @Override
    public void queryProducts(ProductsParams params, final OnProductResponseListener listener) {
        api.products(params, listener);
    }
}
