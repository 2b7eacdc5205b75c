package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.content.Context;

import ru.pelraro.mrgservice.MRGSHost;
import ru.pelraro.mrgservice.internal.api.RestClient;

/**
 * Public entry point for My Games billing; instances come only from Builder.build().
 */
public abstract class BillingClient {

    /**
     * Constructs a new instance of {@link BillingClient}.
     *
     * @param context The context used by the client.
     * @return Instance of {@link Builder}.
     */
    public static Builder newBuilder(Context context) {
        // A null context is not rejected here; build() throws for it.
        return new Builder(context);
    }

    /**
     * Builder to configure and create a BillingClient instance.
     */
    public static class Builder {
        private MRGSHost host;
        private RestClient client;
        private OnPurchasesUpdatedListener listener;

        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Set the rest client.
         *
         * @param client RestClient used to make the api requests.
         * @return Current instance of {@link Builder}.
         */
        public Builder setRestClient(RestClient client) {
            this.client = client;
            return this;
        }

        /**
         * Set the host
         *
         * @param host MRGSHost
         * @return Current instance of {@link Builder}.
         */
        public Builder setHost(MRGSHost host) {
            this.host = host;
            return this;
        }

        /**
         * Sets the purchases updated listener. Callback cannot be ignored.
         *
         * @param listener {@link OnPurchasesUpdatedListener} reference.
         * @return Current instance of {@link Builder}.
         */
        public Builder setListener(OnPurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Creates instance of {@link BillingClient}.
         * Throws an {@link IllegalArgumentException} if not all required parameters are set.
         */
        public BillingClient build() {
            // All four values are required; the first missing one makes build() throw, checked in
            // this order.
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            }
            if (client == null) {
                throw new IllegalArgumentException("RestClient cannot be null.");
            }
            if (host == null) {
                throw new IllegalArgumentException("MRGSHost cannot be null.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("OnPurchasesUpdatedListener cannot be null.");
            }
            return new BillingClientImpl(context, client, host, listener);
        }
    }

    /**
     * Starts listening for purchase updates.
     */
    public abstract void startConnection();

    /**
     * Stops listening for purchase updates.
     */
    public abstract void endConnection();

    /**
     * Launches UI to allow user to make a purchase. This method is the part of the purchase flow.
     * Response of the purchase flow will be received by the
     * {@link OnPurchasesUpdatedListener} provided to the {@link Builder}.
     */
    public abstract void purchase(Activity activity, PurchaseParams params);

    /**
     * Initiates products request.
     *
     * @param params  Params that specify the application and the product ids.
     * @param listener Listener that will be notified when the products request completes.
     */
    public abstract void queryProducts(ProductsParams params, OnProductResponseListener listener);

}
