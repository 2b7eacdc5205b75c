/*
 * Holds the values of one purchase, set through Builder and fixed by build(). The Builder gathers
 * values with chained setters. build() checks the product and appId, then copies every field into
 * a new PurchaseParams, which exposes them only through getters.
 */
package ru.pelraro.mrgservice.mygames;

/**
 * Represents params for a purchase: the product and what the market page is opened with.
 */
public final class PurchaseParams {

    /**
     * All fields are final and set once from the Builder; no value is trimmed, parsed or checked
     * beyond what build() checks.
     */
    private final Product product;
    private final String appId;
    private final String userId;
    private final String developerPayload;
    private final String myGamesAuthToken;
    private final String deviceId;
    private final String country;
    private final String language;
    private final String appVersionName;
    /**
     * The version code is kept as a String, as passed in.
     */
    private final String appVersionCode;

    /**
     * Copies the builder's fields, so changing the Builder afterwards doesn't alter this object.
     */
    private PurchaseParams(Builder builder) {
        this.product = builder.product;
        this.appId = builder.appId;
        this.userId = builder.userId;
        this.developerPayload = builder.developerPayload;
        this.myGamesAuthToken = builder.myGamesAuthToken;
        this.deviceId = builder.deviceId;
        this.country = builder.country;
        this.language = builder.language;
        this.appVersionName = builder.appVersionName;
        this.appVersionCode = builder.appVersionCode;
    }

    /**
     * This is the only way to get a Builder, since its constructor is private. Each call starts
     * with every field null.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public Product getProduct() {
        return product;
    }

    public String getAppId() {
        return appId;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getMyGamesAuthToken() {
        return myGamesAuthToken;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCountry() {
        return country;
    }

    public String getLanguage() {
        return language;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public String getAppVersionCode() {
        return appVersionCode;
    }

    /**
     * Setters overwrite the previous value and return the same Builder. One Builder can build
     * several PurchaseParams, each a separate snapshot.
     */
    public static class Builder {
        private Product product;
        private String appId;
        private String userId;
        private String developerPayload;
        private String myGamesAuthToken;
        private String deviceId;
        private String country;
        private String language;
        private String appVersionName;
        private String appVersionCode;

        private Builder() {
        }

        /**
         * null is accepted here and only rejected at build().
         */
        public Builder setProduct(Product product) {
            this.product = product;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        /**
         * Sets the value returned by getMyGamesAuthToken.
         */
        public Builder setMyGameAuthToken(String myGamesAuthToken) {
            this.myGamesAuthToken = myGamesAuthToken;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setAppVersionName(String appVersionName) {
            this.appVersionName = appVersionName;
            return this;
        }

        public Builder setAppVersionCode(String appVersionCode) {
            this.appVersionCode = appVersionCode;
            return this;
        }

        /**
         * The product must be set and appId must be non-empty; the other values may be null.
         */
        public PurchaseParams build() {
            // Checked first, so a Builder missing both a product and an appId reports the product.
            if (this.product == null) {
                throw new IllegalArgumentException("Product cannot be null");
            }

            // length() == 0 catches "", but a blank appId such as " " has length 1 and passes.
            if (this.appId == null || this.appId.length() == 0) {
                throw new IllegalArgumentException("Application id cannot be null or empty");
            }

            return new PurchaseParams(this);
        }
    }
}
