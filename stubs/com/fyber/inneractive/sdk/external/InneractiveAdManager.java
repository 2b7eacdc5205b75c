// Stand-in for Fyber Marketplace / Inneractive (com.fyber.inneractive.sdk.external): keeps the IAB US privacy string.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdManager {
    /** Last IAB US privacy string given; null until setUSPrivacyString is called. */
    public static String usPrivacyString;

    public static void setUSPrivacyString(String privacyString) {
        usPrivacyString = privacyString;
    }
}
