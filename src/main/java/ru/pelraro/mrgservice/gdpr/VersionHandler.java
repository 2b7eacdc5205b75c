/*
 * Holds the GDPR agreement version and time, stored in the "mrgsgdpr" SharedPreferences file and
 * cached in memory after the first read or save. Remote config updates arrive through
 * onConfigUpdated, which stores the config's time and raises the stored version when the config's
 * is not lower. On a first start where the user had accepted an agreement before, it also records
 * the config's version as agreed in MRGSGDPRImpl and clears the first-start flag.
 */
package ru.pelraro.mrgservice.gdpr;

import android.content.Context;
import android.content.SharedPreferences;

import ru.pelraro.mrgservice.MRGSGDPR;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.config.MRGSConfig;
import ru.pelraro.mrgservice.config.MRGSRemoteConfig;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class VersionHandler implements MRGSRemoteConfig.OnUpdateConfigListener {

    private static final String TIME_KEY = "ServerTime";
    private static final String VERSION_KEY = "ServerVersion";
    private static final String PREFS_NAME = "mrgsgdpr";
    /**
     * Version returned when nothing has been stored under VERSION_KEY.
     */
    public static final int CURRENT_AGREEMENT_DEFAULT_VERSION = 1591736400;
    /**
     * Time returned when nothing has been stored under TIME_KEY.
     */
    public static final int CURRENT_AGREEMENT_TIME = 0;

    private final Context context;
    /**
     * Empty until first read or save, then reused, so preferences are read at most once for each
     * value.
     */
    private Optional<Integer> optionalAgreementVersion = Optional.empty();
    private Optional<Integer> optionalAgreementTime = Optional.empty();

    public VersionHandler(Context context) {
        this.context = context;
    }

    public int getAgreementVersion() {
        if (!optionalAgreementVersion.isPresent()) {
            optionalAgreementVersion = Optional.of(loadAgreementVersion());
        }
        return optionalAgreementVersion.get();
    }

    void saveNewAgreementVersion(int newAgreementVersion) {
        MRGSLog.vp("GDPRVersionHandler newAgreementVersion: " + newAgreementVersion);
        optionalAgreementVersion = Optional.of(newAgreementVersion);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(VERSION_KEY, newAgreementVersion);
        // apply() writes in the background; the cache is already updated, so getAgreementVersion
        // sees the new value at once.
        editor.apply();
    }

    void saveGDPRTime(int newAgreementTime) {
        MRGSLog.vp("GDPRVersionHandler newAgreementTime: " + newAgreementTime);
        if (optionalAgreementTime.isPresent()) {
            optionalAgreementTime = Optional.of(newAgreementTime);
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(TIME_KEY, newAgreementTime);
        editor.apply();
    }

    int getGDPRTime() {
        if (!optionalAgreementTime.isPresent()) {
            optionalAgreementTime = Optional.of(loadAgreementTime());
        }
        return optionalAgreementTime.get();
    }

    private int loadAgreementVersion() {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key yields the default; for example, a fresh install reports
        // CURRENT_AGREEMENT_DEFAULT_VERSION.
        final int agreementVersion = prefs.getInt(VERSION_KEY, CURRENT_AGREEMENT_DEFAULT_VERSION);
        MRGSLog.vp("GDPRVersionHandler loadAgreementVersion: " + agreementVersion);
        return agreementVersion;
    }

    private int loadAgreementTime() {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        final int agreementTime = prefs.getInt(TIME_KEY, CURRENT_AGREEMENT_TIME);
        MRGSLog.vp("GDPRVersionHandler loadAgreementTime: " + agreementTime);
        return agreementTime;
    }

    @Override
    public void onConfigUpdated(MRGSConfig config) {
        MRGSLog.vp("GDPRVersionHandler, gdpr time: " + config.getGdprDate());
        saveGDPRTime(config.getGdprDate());
        MRGSLog.vp("GDPRVersionHandler, gdpr version: " + config.getGdprVersion());
        // The stored version only rises or stays: with 100 stored, a config of 120 saves 120, 90
        // keeps 100, and 100 rewrites 100.
        if (config.getGdprVersion() >= getAgreementVersion()) {
            saveNewAgreementVersion(config.getGdprVersion());
        }
        // Check if it's first run of game
        // If so, check if user has ever accepted any GDPR version,
        // Then automatically agree with first encountered version.

        MRGSGDPRImpl mrgsgdpr = (MRGSGDPRImpl) MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR();
        // Saves the config's version, not the one VersionHandler kept, then clears the first-start
        // flag.
        if (mrgsgdpr.isFirstStart() && mrgsgdpr.hasUserAcceptedAgreementAtLeastOnce(context)) {
            int version = config.getGdprVersion();
            MRGSLog.vp("GDPRVersionHandler first run, auto accept new version: " + version);
            mrgsgdpr.saveAgreedVersion(context, version);
            mrgsgdpr.setFirstStart(false);
        }
    }
}
