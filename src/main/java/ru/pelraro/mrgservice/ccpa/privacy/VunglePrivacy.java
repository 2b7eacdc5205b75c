/*
 * Reports the CCPA choice to Vungle through its static status update, as OPTED_IN when sharing is
 * allowed and OPTED_OUT when it is prevented. Any Throwable is caught and logged with a flag for
 * which direction was attempted, so the mediator's loop goes on.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import com.vungle.warren.Vungle;

class VunglePrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.vungle.warren.Vungle";

    VunglePrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            Vungle.updateCCPAStatus(Vungle.Consent.OPTED_OUT);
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
