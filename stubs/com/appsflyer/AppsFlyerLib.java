// Stand-in for the AppsFlyer SDK (com.appsflyer): keeps whether sharing was filtered for all partners.
package com.appsflyer;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    /** True once setSharingFilterForAllPartners has been called. */
    public static boolean sharingFilteredForAllPartners;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setSharingFilterForAllPartners() {
        sharingFilteredForAllPartners = true;
    }
}
