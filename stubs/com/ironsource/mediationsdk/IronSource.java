// Stand-in for the ironSource mediation SDK (com.ironsource.mediationsdk): keeps the metadata it was given.
package com.ironsource.mediationsdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IronSource {
    /** Metadata values set so far, by key. */
    public static final Map<String, String> metaData = new ConcurrentHashMap<>();

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }
}
