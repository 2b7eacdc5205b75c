/*
 * Passes the mediator's consent choice on to Tapjoy by setting one of two fixed US privacy strings
 * on its privacy policy: one allows data sharing, the other prevents it. Any Throwable is caught
 * and logged through the base class helpers, with a flag for which direction was attempted.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import com.tapjoy.Tapjoy;

class TapJoyPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.tapjoy.Tapjoy";

    TapJoyPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            Tapjoy.getPrivacyPolicy().setUSPrivacy("1YN-");
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            Tapjoy.getPrivacyPolicy().setUSPrivacy("1YY-");
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
