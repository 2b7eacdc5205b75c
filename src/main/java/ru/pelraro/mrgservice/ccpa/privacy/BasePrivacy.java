/*
 * Base for each SDK adapter. It holds the activity and checks through MRGSReflection whether the
 * class named by getLibraryName is on the classpath. It also formats the verbose log lines written
 * under the MRGSGDPR tag.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;
import android.util.Log;

import ru.pelraro.mrgservice.MRGSReflection;

abstract class BasePrivacy implements PrivacyLibrary {
    /**
     * IAB US privacy strings: the third character is the opt-out-of-sale flag, N in OPT_IN and Y
     * in OPT_OUT.
     */
    protected static final String OPT_IN = "1YN-";
    protected static final String OPT_OUT = "1YY-";

    protected Activity activity;

    BasePrivacy(Activity activity) {
        this.activity = activity;
    }

    /**
     * Проверяет есть ли в classpath SDK на который влияет CCPA
     */
    @Override
    public final boolean isLibraryExists() {
        return MRGSReflection.isClassExists(getLibraryName());
    }

    abstract String getLibraryName();

    protected void logSuccessCall(boolean enabled) {
        Log.v(
                "MRGSGDPR",
                String.format(
                        "<OK> %s CCPA sharing for SDK - %s",
                        enabled ? "Enabled" : "Disabled",
                        getLibraryName()
                )
        );
    }

    /**
     * If the throwable has no message, String.format prints null in its place.
     */
    protected void logFailedCall(boolean enabled, Throwable ex) {
        Log.v(
                "MRGSGDPR",
                String.format("<ERROR> Failed to %s CCPA sharing for SDK - %s cause: \n %s",
                        enabled ? "Enabled" : "Disabled",
                        getLibraryName(),
                        ex.getMessage()
                )
        );
    }
}
