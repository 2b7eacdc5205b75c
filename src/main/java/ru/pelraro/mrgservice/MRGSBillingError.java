package ru.pelraro.mrgservice;

/**
 * Error codes are plain ints and mean different things per domain. Codes 0 to 6 belong to the MRGS
 * domain, and the store domains carry the store's own codes.
 */
public final class MRGSBillingError extends MRGSError {

    public static final int UnknownError = 0;
    /*
     * (EN) Transaction Status. To get a detailed description of the error, use the
     * description property in MRGSError.
     * (RU) Статус транзакции. Для получения подробного описания ошибки используйте свойство
     * MRGSError.description.
     */
    public static final int InnerError = 1;
    public static final int PurchasesAreUnavailableForUser = 2;
    public static final int InvalidProductIdentifier = 3;
    public static final int DiscountSignatureRequestFailed = 4;
    /*
     * (RU) Ошибки связанные с Google Play
     * (EN) Errors related to Google Play
     */
    public static final String GOOGLE_DOMAIN = "com.google";
    /*
     * (RU) Ошибки связанные с Galaxy Apps (Samsung)
     * (EN) Errors related to Galaxy Apps (Samsung)
     */
    public static final String SAMSUNG_DOMAIN = "com.samsung";
    public static final String HUAWEI_DOMAIN = "com.huawei";
    public static final String FACEBOOK_CLOUD_DOMAIN = "com.facebook.cloud";
    public static final String MY_GAMES_DOMAIN = "my.games";
    /**
     * Sent by MRGSBillingModule when the server answers a receipt check with errorText.
     */
    public static final int ValidationFailed_PurchaseIsInvalid = 5;
    /**
     * Sent by MRGSBillingModule when the receipt check upload fails, so the purchase is still
     * pending rather than rejected.
     */
    public static final int ValidationIsPending_ServerUnreachable = 6;
    public static final String AMAZON_DOMAIN = "com.amazon";

    /**
     * Private: instances come only from the static factories below, which fix the domain.
     */
    private MRGSBillingError(String domain, int code, String description) {
        super(domain, code, description);
    }

    public static MRGSError GoogleBillingError(int code, String description) {
        return new MRGSBillingError(GOOGLE_DOMAIN, code, description);
    }

    /**
     * Factory named like the class. It uses the MRGS_DOMAIN inherited from MRGSError.
     */
    public static MRGSError MRGSBillingError(int code, String description) {
        return new MRGSBillingError(MRGS_DOMAIN, code, description);
    }

    public static MRGSError SamsungError(int code, String description) {
        return new MRGSBillingError(SAMSUNG_DOMAIN, code, description);
    }

    public static MRGSError HuaweiError(int code, String description) {
        return new MRGSBillingError(HUAWEI_DOMAIN, code, description);
    }

    public static MRGSError facebookError(int code, String description) {
        return new MRGSBillingError(FACEBOOK_CLOUD_DOMAIN, code, description);
    }

    public static MRGSError MyGamesBillingError(int code, String description) {
        return new MRGSBillingError(MY_GAMES_DOMAIN, code, description);
    }

    /**
     * Reported as PurchasesAreUnavailableForUser in the MRGS domain.
     */
    public static MRGSError unknownUser() {
        return MRGSBillingError(PurchasesAreUnavailableForUser, "[MRGS] BuyItem: current user is unknown! Payment is not available! See more https://mrgs.my.games/Doc/en/payments/integration/base/#bank-user");
    }
}
