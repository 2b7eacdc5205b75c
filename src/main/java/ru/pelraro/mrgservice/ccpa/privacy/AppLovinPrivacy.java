/*
 * Forwards the CCPA choice to AppLovin as a do-not-sell flag, passing false to allow sharing and
 * true to prevent it, each time with the activity as context. Any Throwable from the SDK call is
 * logged instead of thrown.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import com.applovin.sdk.AppLovinPrivacySettings;

class AppLovinPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.applovin.sdk.AppLovinPrivacySettings";

    AppLovinPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            AppLovinPrivacySettings.setDoNotSell(false, activity);
            logSuccessCall(true);
        } catch (Throwable ex) {
            logFailedCall(true, ex);
        }
    }

    @Override
    public void preventShareData() {
        try {
            AppLovinPrivacySettings.setDoNotSell(true, activity);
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
