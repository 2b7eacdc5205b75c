// Stand-in for the Unity Ads SDK metadata (com.unity3d.ads.metadata): values set take effect on commit().
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaData {
    /** Values committed so far, by key. */
    public static final Map<String, Object> committed = new ConcurrentHashMap<>();

    private final Map<String, Object> pending = new HashMap<>();

    public MetaData(Context context) {
    }

    public synchronized void set(String key, Object value) {
        pending.put(key, value);
    }

    public synchronized void commit() {
        committed.putAll(pending);
    }
}
