/*
 * Store platforms, each pairing a display name with the identifier used for billing; ANDROID, for
 * example, maps to "Android" and "google".
 */
package ru.pelraro.mrgservice.internal;

public enum MRGSPlatform {
    AMAZON("Amazon", "amazon"),
    ANDROID("Android", "google"),
    HUAWEI("Huawei", "huawei"),
    SAMSUNG("Samsung", "samsung"),
    FACEBOOK_CLOUD("FacebookCloud", "facebook-cloud");

    public final String platformName;
    public final String billingName;

    MRGSPlatform(String platformName, String billingName) {
        this.platformName = platformName;
        this.billingName = billingName;
    }
}
