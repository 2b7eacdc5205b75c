package ru.pelraro.mrgservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * JSON text to MRGSMap / MRGSList and back. Numbers come back as Integer, Long or Double,
 * booleans as Boolean, JSON null as null. Text that is not JSON of the asked kind gives null.
 */
public final class MRGSJson {

    private MRGSJson() {
    }

    /**
     * Gives null for null input, for text that is not JSON, and for JSON whose top level is not an
     * object.
     */
    public static MRGSMap mapWithString(String json) {
        if (json == null) {
            return null;
        }
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public static MRGSList listWithString(String json) {
        if (json == null) {
            return null;
        }
        try {
            return toList(new JSONArray(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public static String stringWithMap(MRGSMap map) {
        return new JSONObject(map).toString();
    }

    /**
     * The string under key; null when the key is missing or null.
     */
    public static String optString(JSONObject json, String key) {
        // isNull is true for a missing key and for JSON null alike, so callers get null rather
        // than the empty string optString gives for a missing key.
        if (json == null || json.isNull(key)) {
            return null;
        }
        return json.optString(key);
    }

    private static MRGSMap toMap(JSONObject json) throws JSONException {
        MRGSMap map = new MRGSMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static MRGSList toList(JSONArray json) throws JSONException {
        MRGSList list = new MRGSList();
        for (int i = 0; i < json.length(); i++) {
            list.add(toValue(json.get(i)));
        }
        return list;
    }

    /**
     * Nested objects and arrays are converted recursively, so no org.json type is left in the
     * result. JSONObject.NULL becomes plain null.
     */
    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }
}
