// Stand-in for the AppLovin SDK (com.applovin.sdk): keeps the CCPA do-not-sell flag it was given.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    /** Last value passed to setDoNotSell; null until it is called. */
    public static Boolean doNotSell;

    public static void setDoNotSell(boolean isDoNotSell, Context context) {
        doNotSell = isDoNotSell;
    }
}
