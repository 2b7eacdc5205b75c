/*
 * Persists the device id in the "open_udid_cache" shared preferences obtained through MRGService.
 * A read that finds nothing under KEY_OPEN_UDID falls back to a second key and, if that holds a
 * value, copies it under KEY_OPEN_UDID so later reads find it directly.
 */
package ru.pelraro.mrgservice.internal.identifier;

import android.content.SharedPreferences;

import ru.pelraro.mrgservice.MRGService;

final class OpenUDIDStorage {

    private final static String PREF_NAME = "open_udid_cache";

    private final static String KEY_OPEN_UDID = "openUdid";
    /**
     * The key is used for discover openUDID from the old version.
     */
    private final static String KEY_PRIMARY_GOOGLE_ACCOUNT = "";

    private SharedPreferences getPrefs() {
        return MRGService.getSharedPreferences(PREF_NAME);
    }

    public String getOpenUDID() {
        SharedPreferences prefs = getPrefs();
        String openUdid = prefs.getString(KEY_OPEN_UDID, null);
        if (openUdid == null) {
            openUdid = migrateOpenUDID(prefs);
        }
        return openUdid;
    }

    /**
     * Returns null when neither key has a value, which OpenUDID treats as nothing stored.
     */
    private String migrateOpenUDID(SharedPreferences prefs) {
        String migrateUdid = prefs.getString(KEY_PRIMARY_GOOGLE_ACCOUNT, null);
        if (migrateUdid != null) {
            setOpenUDID(migrateUdid);
        }
        return migrateUdid;
    }

    public void setOpenUDID(String openUDID) {
        // apply updates the in-memory preferences at once and writes to disk later, so an
        // immediate getOpenUDID already sees the new value.
        getPrefs().edit().putString(KEY_OPEN_UDID, openUDID).apply();
    }
}
