/*
 * Persists three values in the SharedPreferences named mrgsccpa: the CCPA location flag, the
 * user's preference, and a flag recording that external SDKs were disabled. Each getter reads the
 * preferences afresh. Each setter commits with apply, so the next read sees the new value at once
 * while the disk write happens in the background.
 */
package ru.pelraro.mrgservice.ccpa;

import android.content.Context;
import android.content.SharedPreferences;

import ru.pelraro.mrgservice.MRGService;

class MRGSCCPAState {
    private static final String PREF_NAME = "mrgsccpa";

    private static final String UNDER_CCPA_KEY = "is_under_ccpa";
    private static final String CCPA_USER_PREFERENCE_KEY = "ccpa_user_preference";
    private static final String HAS_DISABLE_EXTERNAL_SDK_KEY = "has_disabled_external_sdks";

    /**
     * Getters return these defaults before any set and after clear.
     */
    private static final int CCPA_USER_PREFERENCE_DEFAULT = MRGSCCPA.USER_PREFERENCE_SHARE;
    private static final boolean UNDER_CCPA_DEFAULT = false;
    private static final boolean HAS_DISABLE_EXTERNAL_SDK_DEFAULT = false;

    private final Context context;

    MRGSCCPAState(Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs() {
        return MRGService.getSharedPreferences(context, PREF_NAME);
    }

    boolean isUnderCCPA() {
        return getPrefs().getBoolean(UNDER_CCPA_KEY, UNDER_CCPA_DEFAULT);
    }

    void setUnderCCPA(boolean isUnderCCPA) {
        getPrefs().edit().putBoolean(UNDER_CCPA_KEY, isUnderCCPA).apply();
    }

    @MRGSCCPA.CCPAPreference
    int getCCPAPreference() {
        return getPrefs().getInt(
                CCPA_USER_PREFERENCE_KEY,
                CCPA_USER_PREFERENCE_DEFAULT
        );
    }

    void setCCPAPreference(@MRGSCCPA.CCPAPreference int preference) {
        getPrefs().edit()
                .putInt(CCPA_USER_PREFERENCE_KEY, correctPreference(preference))
                .apply();
    }

    boolean hasDisabledExternalSDKs() {
        return getPrefs().getBoolean(HAS_DISABLE_EXTERNAL_SDK_KEY, HAS_DISABLE_EXTERNAL_SDK_DEFAULT);
    }

    void setDisabledExternalSDKs(boolean disabled) {
        getPrefs().edit().putBoolean(HAS_DISABLE_EXTERNAL_SDK_KEY, disabled).apply();
    }

    /**
     * Removes all three keys, so every getter falls back to its default.
     */
    void clear() {
        getPrefs().edit().clear().apply();
    }

    @MRGSCCPA.CCPAPreference
    private int correctPreference(@MRGSCCPA.CCPAPreference int preference) {
        if (preference < MRGSCCPA.USER_PREFERENCE_SHARE
                || preference > MRGSCCPA.USER_PREFERENCE_NOT_SHARING) {
            return MRGSCCPA.USER_PREFERENCE_SHARE;
        }

        return preference;
    }
}
