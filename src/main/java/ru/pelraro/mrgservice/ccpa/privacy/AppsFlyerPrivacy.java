package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;

class AppsFlyerPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.appsflyer.AppsFlyerLib"; // AppsFlyer

    AppsFlyerPrivacy(Activity activity) {
        super(activity);
    }

    /**
     * Empty on purpose. An opt-in makes no call, so the sharing filter set by preventShareData
     * stays in effect.
     */
    @Override
    public void allowShareData() {
    }

    @Override
    public void preventShareData() {
        try {
            // Filters data sharing with all AppsFlyer partners.
            AppsFlyerLib.getInstance().setSharingFilterForAllPartners();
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
