/*
 * Forwards the CCPA choice to Chartboost by building a CCPA consent object and passing it, with
 * the activity, to addDataUseConsent. OPT_IN_SALE allows sharing and OPT_OUT_SALE prevents it.
 * Nothing is kept between calls, since each call builds a new consent object, and errors are
 * logged rather than thrown.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Privacy.model.CCPA;

class ChartboostPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.chartboost.sdk.Chartboost"; // Chartboost

    ChartboostPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            CCPA ccpa = new CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE);
            Chartboost.addDataUseConsent(activity, ccpa);
            logSuccessCall(true);
        } catch (Throwable ex) {
            logFailedCall(true, ex);
        }
    }

    @Override
    public void preventShareData() {
        try {
            CCPA ccpa = new CCPA(CCPA.CCPA_CONSENT.OPT_OUT_SALE);
            Chartboost.addDataUseConsent(activity, ccpa);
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
