// Stand-in for the Google Play Billing library (com.android.billingclient 3.x): parameters of consumeAsync.
package com.android.billingclient.api;

public final class ConsumeParams {
    private String purchaseToken;

    private ConsumeParams() {
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * The library rejects an unset purchase token; this build never checks.
         */
        public ConsumeParams build() {
            return params;
        }
    }
}
