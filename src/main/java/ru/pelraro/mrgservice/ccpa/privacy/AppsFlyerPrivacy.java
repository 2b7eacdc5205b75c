/*
 * Forwards the CCPA choice to AppsFlyer through partner sharing filters on the library's shared
 * instance, fetched afresh on each call. preventShareData filters sharing for all partners, and
 * allowShareData replaces that filter. A failure in either is logged rather than thrown.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;

class AppsFlyerPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.appsflyer.AppsFlyerLib"; // AppsFlyer

    AppsFlyerPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            // "none" lifts the sharing filter that preventShareData set.
            AppsFlyerLib.getInstance().setSharingFilterForPartners("none");
            logSuccessCall(true);
        } catch (Throwable ex) {
            logFailedCall(true, ex);
        }
    }

    @Override
    public void preventShareData() {
        try {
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
