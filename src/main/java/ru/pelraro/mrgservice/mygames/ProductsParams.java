/*
 * Immutable parameters for a products request, made only through Builder. build() requires a
 * non-null SKU list and a non-empty app id, while the MyGames auth token may stay null.
 */
package ru.pelraro.mrgservice.mygames;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents params for a products list request.
 */
public final class ProductsParams {

    private final List<String> skus;
    private final String appId;
    private final String myGamesAuthToken;

    private ProductsParams(List<String> skus, String appId, String myGamesAuthToken) {
        this.skus = skus;
        this.appId = appId;
        this.myGamesAuthToken = myGamesAuthToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkus() {
        return skus;
    }

    public String getAppId() {
        return appId;
    }

    public String getMyGamesAuthToken() {
        return myGamesAuthToken;
    }

    public static class Builder {
        private List<String> skus;
        private String appId;
        private String myGamesAuthToken;

        private Builder() {
        }

        public Builder setSkus(List<String> skuList) {
            // Copies the list, so later changes to the caller's list do not reach the built
            // params; a null list makes the ArrayList constructor throw NullPointerException.
            this.skus = new ArrayList<>(skuList);
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setMyGameAuthToken(String myGamesAuthToken) {
            this.myGamesAuthToken = myGamesAuthToken;
            return this;
        }

        public ProductsParams build() {
            // Checked in build() rather than in the setters, so a Builder that never had setSkus
            // called fails here; an empty list passes.
            if (this.skus == null) {
                throw new IllegalArgumentException("Sku cannot be null");
            }

            if (this.appId == null || this.appId.length() == 0) {
                throw new IllegalArgumentException("Application id cannot be null or empty");
            }

            return new ProductsParams(skus, appId, myGamesAuthToken);
        }
    }
}
