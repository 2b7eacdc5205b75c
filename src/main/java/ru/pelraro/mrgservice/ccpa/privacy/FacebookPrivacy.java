/*
 * Forwards the CCPA choice to the Facebook SDK's data processing options. allowShareData sets an
 * empty option list. preventShareData sets the single option LDU, along with the two numeric
 * arguments 1 and 1000 passed as fixed values. Failures are logged rather than thrown.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import com.facebook.FacebookSdk;

class FacebookPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.facebook.FacebookSdk"; // Facebook

    FacebookPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            FacebookSdk.setDataProcessingOptions(new String[] {});
            logSuccessCall(true);
        } catch (Throwable ex) {
            logFailedCall(true, ex);
        }
    }

    @Override
    public void preventShareData() {
        try {
            FacebookSdk.setDataProcessingOptions(
                    new String[] { "LDU" }, 1, 1000
            );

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
