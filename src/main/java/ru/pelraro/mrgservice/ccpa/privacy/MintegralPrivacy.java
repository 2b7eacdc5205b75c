/*
 * Forwards the CCPA choice to Mintegral by setting its do-not-track status, false to allow sharing
 * and true to prevent it. Each call gets the SDK object from MIntegralSDKFactory and casts it to
 * MIntegralSDK. A failed cast or an SDK error lands in the catch and is logged.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.MIntegralSDKFactory;

class MintegralPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.mintegral.msdk.MIntegralSDK"; /*Mintegral*/

    MintegralPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            MIntegralSDK sdk = (MIntegralSDK) MIntegralSDKFactory.getMIntegralSDK();
            sdk.setDoNotTrackStatus(false);
            logSuccessCall(true);
        } catch (Throwable ex) {
            logFailedCall(true, ex);
        }
    }

    @Override
    public void preventShareData() {
        try {
            MIntegralSDK sdk = (MIntegralSDK) MIntegralSDKFactory.getMIntegralSDK();
            sdk.setDoNotTrackStatus(true);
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
