package ru.pelraro.mrgservice.gdpr;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import ru.pelraro.mrgservice.MRGSGDPR;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.gdpr.statistics.EventManager;
import ru.pelraro.mrgservice.gdpr.statistics.GDPREventManager;

/**
 * The agreed version lives under "version" in the "mrgsgdpr" preferences, where AgreementCenter
 * reads it.
 */
public class MRGSGDPRImpl extends MRGSGDPR {
    private static final String PREFS_NAME = "mrgsgdpr";
    private static final String KEY_VERSION = "version";
    private static final String KEY_FIRST_START = "firstStart";

    private VersionHandler versionHandler;
    private EventManager eventManager;

    /**
     * The handler MRGService registers for config updates; its version is the one accepted.
     */
    public synchronized VersionHandler getVersionHandler(Context context) {
        if (versionHandler == null) {
            // The application context, so the handler keeps no Activity.
            versionHandler = new VersionHandler(context.getApplicationContext());
        }
        return versionHandler;
    }

    /**
     * May be built before MRGService starts; accept events are then stored until the start resends them.
     */
    public synchronized EventManager getEventManager(Context context) {
        if (eventManager == null) {
            // An app context MRGService already has is kept; this only fills one in.
            if (MRGService.getAppContext() == null) {
                MRGService.setAppContext(context.getApplicationContext());
            }
            eventManager = new GDPREventManager(getVersionHandler(context));
        }
        return eventManager;
    }

    /**
     * Also ends the first start: a version the user accepted here is never auto-accepted over.
     */
    @Override
    public void setUserHasAcceptedAgreement(Context context, boolean isDialog, boolean sendEmail, String appId) {
        EventManager events = getEventManager(context);
        // The version read here is the one saved and reported in the event.
        int version = getVersionHandler(context).getAgreementVersion();
        MRGSLog.vp("MRGSGDPR user accepted agreement version: " + version);
        saveAgreedVersion(context, version);
        // Cleared here too, so the auto-accept in VersionHandler never replaces this choice.
        setFirstStart(false);
        events.sendAcceptAgreementEvent(appId, isDialog, Locale.getDefault().getCountry(), sendEmail);
    }

    /**
     * True until an accept, or the auto-accept in VersionHandler, clears it; kept across starts.
     */
    public boolean isFirstStart() {
        return MRGService.getSharedPreferences(PREFS_NAME).getBoolean(KEY_FIRST_START, true);
    }

    public void setFirstStart(boolean firstStart) {
        MRGService.getSharedPreferences(PREFS_NAME).edit().putBoolean(KEY_FIRST_START, firstStart).apply();
    }

    public boolean hasUserAcceptedAgreementAtLeastOnce(Context context) {
        // A missing key reads as -1; the result is true only for a saved version at least the
        // default.
        return getPrefs(context).getInt(KEY_VERSION, -1) >= VersionHandler.CURRENT_AGREEMENT_DEFAULT_VERSION;
    }

    public void saveAgreedVersion(Context context, int version) {
        getPrefs(context).edit().putInt(KEY_VERSION, version).apply();
    }

    private SharedPreferences getPrefs(Context context) {
        return MRGService.getSharedPreferences(context, PREFS_NAME);
    }
}
