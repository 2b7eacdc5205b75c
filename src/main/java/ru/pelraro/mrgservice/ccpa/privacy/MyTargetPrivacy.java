/*
 * Forwards the CCPA choice to myTarget as a consent flag, true to allow sharing and false to
 * prevent it. The SDK class has the same simple name as this one, so it is referenced by its full
 * name.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

class MyTargetPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.my.target.common.MyTargetPrivacy";

    MyTargetPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            com.my.target.common.MyTargetPrivacy.setCcpaUserConsent(true);
            logSuccessCall(true);
        } catch (Throwable ex) {
            logFailedCall(true, ex);
        }
    }

    @Override
    public void preventShareData() {
        try {
            com.my.target.common.MyTargetPrivacy.setCcpaUserConsent(false);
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
