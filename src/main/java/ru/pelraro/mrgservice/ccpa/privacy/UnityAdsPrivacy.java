/*
 * Passes the consent choice on to Unity Ads by writing a boolean under the privacy.consent
 * metadata key and committing it: true allows sharing, false prevents it. A new MetaData bound to
 * the stored activity is built on each call, so nothing is kept between calls. Any Throwable is
 * caught and logged instead of being thrown to the mediator.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import com.unity3d.ads.metadata.MetaData;

class UnityAdsPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.unity3d.ads.metadata.MetaData";

    private static final String UNITY_PRIVACY_CONSENT = "privacy.consent";

    UnityAdsPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            MetaData metaData = new MetaData(activity);
            metaData.set(UNITY_PRIVACY_CONSENT, true);
            metaData.commit();
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            MetaData metaData = new MetaData(activity);
            metaData.set(UNITY_PRIVACY_CONSENT, false);
            metaData.commit();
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
