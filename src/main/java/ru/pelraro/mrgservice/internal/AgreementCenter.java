/*
 * Reads the agreement version the user accepted, stored in the "mrgsgdpr" preferences. It compares
 * that version with the one the GDPR version handler reports and with a fixed minimum. The
 * singleton is built lazily from the application context, using double-checked locking on a
 * volatile field. Nothing here writes the stored version.
 */
package ru.pelraro.mrgservice.internal;

import android.content.Context;
import android.content.SharedPreferences;

import ru.pelraro.mrgservice.MRGSGDPR;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.gdpr.MRGSGDPRImpl;
import ru.pelraro.mrgservice.gdpr.VersionHandler;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class AgreementCenter {

    private static volatile AgreementCenter instance = null;

    public static AgreementCenter getInstance() {
        if (instance == null) {
            synchronized (AgreementCenter.class) {
                if (instance == null) {
                    instance = new AgreementCenter(MRGService.getAppContext());
                }
            }
        }
        return instance;
    }

    private static final String PREFS_NAME = "mrgsgdpr";
    private static final String KEY_VERSION = "version";
    // Returned when nothing is stored, so a missing acceptance compares below any non-negative
    // version.
    private static final int DEFAULT_AGREED_VERSION = -1;

    private final Context context;
    private final VersionHandler versionHandler;

    private AgreementCenter(Context context) {
        this.context = context;
        // The handler the start registers for config updates, so a newer version is seen at once.
        this.versionHandler = ((MRGSGDPRImpl) MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR()).getVersionHandler(context);
    }

    private SharedPreferences getPrefs() {
        return MRGService.getSharedPreferences(context, AgreementCenter.PREFS_NAME);
    }

    public int getAgreedVersion() {
        return getPrefs().getInt(KEY_VERSION, DEFAULT_AGREED_VERSION);
    }

    public boolean hasNewAgreementVersion() {
        int agreedVersion = getAgreedVersion();
        int actualVersion = versionHandler.getAgreementVersion();
        // True only when the handler's version is strictly greater; an equal version counts as
        // already accepted.
        return actualVersion > agreedVersion;
    }

    public boolean isAgreementAcceptedAtLeastOnce() {
        int agreementVersion = getAgreedVersion();
        // 9 June 2020, 21:00 UTC
        long mustBeAcceptedFrom = VersionHandler.CURRENT_AGREEMENT_DEFAULT_VERSION;
        // A version accepted before this minimum counts as never accepted.
        return agreementVersion >= mustBeAcceptedFrom;
    }
}
