// Stand-in for the myTarget SDK privacy settings (com.my.target.common): keeps the CCPA user consent.
package com.my.target.common;

public final class MyTargetPrivacy {
    /** Last value passed to setCcpaUserConsent; null until it is called. */
    public static Boolean ccpaUserConsent;

    public static void setCcpaUserConsent(boolean consent) {
        ccpaUserConsent = consent;
    }
}
