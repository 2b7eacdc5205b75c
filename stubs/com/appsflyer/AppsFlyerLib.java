// Stand-in for the AppsFlyer SDK (com.appsflyer): keeps whether sharing is filtered for all partners and the events logged.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    /** True after setSharingFilterForAllPartners, or setSharingFilterForPartners with "all"; false after "none". */
    public static boolean sharingFilteredForAllPartners;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setSharingFilterForAllPartners() {
        sharingFilteredForAllPartners = true;
    }

    public void setSharingFilterForPartners(String... partners) {
        sharingFilteredForAllPartners = Arrays.asList(partners).contains("all");
    }

    /** Each logged event: its name and values. */
    public static final List<Object[]> events = new ArrayList<>();

    /**
     * Only records the event; the real SDK sends it to AppsFlyer.
     */
    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        synchronized (events) {
            events.add(new Object[]{eventName, eventValues});
        }
    }
}
