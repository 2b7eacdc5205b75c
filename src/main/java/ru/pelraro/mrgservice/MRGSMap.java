package ru.pelraro.mrgservice;

import java.util.HashMap;
import java.util.Map;

/**
 * A JSON object as MRGSJson reads it; nested objects are MRGSMap and arrays MRGSList.
 */
public class MRGSMap extends HashMap<Object, Object> {

    public MRGSMap() {
    }

    public MRGSMap(Object key, Object value) {
        put(key, value);
    }

    public MRGSMap addObject(Object key, Object value) {
        put(key, value);
        return this;
    }

    public Object valueForKey(Object key) {
        return get(key);
    }

    public Object objectForKey(Object key) {
        return get(key);
    }

    /**
     * The value under key, or defaultValue when it is missing or null.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Object key, T defaultValue) {
        // A missing key and a key mapped to null both give defaultValue. The cast is unchecked, so
        // a value of another type fails only where the caller uses it as T.
        Object value = get(key);
        return value != null ? (T) value : defaultValue;
    }

    /**
     * Follows nested maps along path; null when a step is missing or not a map.
     */
    public Object getFromPath(String... path) {
        Object current = this;
        for (String key : path) {
            // Any Map is followed, not only MRGSMap. An empty path returns this map itself.
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }

    public String asJsonString() {
        return MRGSJson.stringWithMap(this);
    }
}
