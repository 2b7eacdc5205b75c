/*
 * Signals the CCPA choice by storing an IAB US privacy string in the app's default
 * SharedPreferences rather than by calling the AdMob SDK. allowShareData writes OPT_IN and
 * preventShareData writes OPT_OUT under the same key, so the latest call wins. The AdRequest class
 * name serves only the existence check and the log lines.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;
import android.preference.PreferenceManager;

class AdMobilePrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.google.android.gms.ads.AdRequest"; // Admob

    AdMobilePrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            // Written to the app's default preferences under the IAB "IABUSPrivacy_String" key,
            // where IAB readers look for it.
            PreferenceManager.getDefaultSharedPreferences(activity)
                    .edit()
                    .putString("IABUSPrivacy_String", OPT_IN)
                    .apply();

            logSuccessCall(true);
        } catch (Throwable ex) {
            logFailedCall(true, ex);
        }
    }

    @Override
    public void preventShareData() {
        try {
            // Overwrites the same key with OPT_OUT; apply makes the new value readable at once.
            PreferenceManager.getDefaultSharedPreferences(activity)
                    .edit()
                    .putString("IABUSPrivacy_String", OPT_OUT)
                    .apply();

            logSuccessCall(false);
        } catch (Throwable ex) {
            logFailedCall(false, ex);
        }
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
