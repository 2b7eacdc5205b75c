// Stand-in for the Tapjoy SDK privacy policy (com.tapjoy): keeps the IAB US privacy string.
package com.tapjoy;

public class TJPrivacyPolicy {
    /** Last IAB US privacy string given; null until setUSPrivacy is called. */
    public static String usPrivacy;

    TJPrivacyPolicy() {
    }

    public void setUSPrivacy(String privacy) {
        usPrivacy = privacy;
    }
}
