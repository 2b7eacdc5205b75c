/*
 * Forwards the CCPA choice to Firebase Analytics by setting the allow_personalized_ads user
 * property to the string true or false. allowShareData also turns analytics collection on, while
 * preventShareData changes only the property. Each step fetches the instance for the activity
 * again, and a failure in the first step skips the second.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import com.google.firebase.analytics.FirebaseAnalytics;

class FirebaseAnalyticsPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.google.firebase.analytics.FirebaseAnalytics";

    FirebaseAnalyticsPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            FirebaseAnalytics.getInstance(activity)
                    .setUserProperty("allow_personalized_ads", "true");

            FirebaseAnalytics.getInstance(activity)
                    .setAnalyticsCollectionEnabled(true);

            logSuccessCall(true);
        } catch (Throwable ex) {
            logFailedCall(true, ex);
        }
    }

    @Override
    public void preventShareData() {
        try {
            FirebaseAnalytics.getInstance(activity)
                    .setUserProperty("allow_personalized_ads", "false");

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
