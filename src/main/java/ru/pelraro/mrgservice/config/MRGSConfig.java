/*
 * Holds a fixed snapshot of project settings built from a JSON object through from() and read
 * through getters. Each field is read with the lenient opt readers, so a missing key gives an
 * empty string, zero or false instead of an exception. The two GDPR ints are the exception, since
 * they fall back to fixed defaults instead. The JSON text is also kept so it can be logged.
 */
package ru.pelraro.mrgservice.config;

import org.json.JSONObject;

public final class MRGSConfig {

    /**
     * Fallbacks used when gdprVersion or gdprDate is missing or not numeric.
     */
    static final int DEFAULT_GDPR_VERSION = 1591736400;
    static final int DEFAULT_GDPR_DATE = 1591736400;

    private static final String J_BUNDLE_ID = "bundleId";
    private static final String J_EXTERN_ID = "externId";
    private static final String J_GDPR_DATE = "gdprDate";
    private static final String J_GDPR_VERSION = "gdprVersion";
    private static final String J_MY_GAMES_LOCALE = "mygamesLocale";
    private static final String J_MY_TRACKER_SDK = "mytrackerSDK";
    private static final String J_PLATFORM_NUM = "platformNum";
    private static final String J_PLATFORM_TITLE = "platformTitle";
    private static final String J_TEST_PROJECT = "testProject";


    private final String bundleId;
    private final String externId;
    private final int gdprDate;
    private final int gdprVersion;
    private final boolean shouldUseLocaleForMyGames;
    private final String myTrackerApiKey;
    private final int platformNum;
    private final String platformTitle;
    private final boolean isTestProject;

    private final String originalJson;

    private MRGSConfig(JSONObject json) {
        bundleId = json.optString(J_BUNDLE_ID);
        externId = json.optString(J_EXTERN_ID);
        gdprDate = json.optInt(J_GDPR_DATE, DEFAULT_GDPR_DATE);
        gdprVersion = json.optInt(J_GDPR_VERSION, DEFAULT_GDPR_VERSION);
        // Only the value 1 turns this on; for example, 0, 2 or a missing key all give false.
        shouldUseLocaleForMyGames = json.optInt(J_MY_GAMES_LOCALE) == 1;
        myTrackerApiKey = json.optString(J_MY_TRACKER_SDK);
        platformNum = json.optInt(J_PLATFORM_NUM);
        platformTitle = json.optString(J_PLATFORM_TITLE);
        // A missing key gives false.
        isTestProject = json.optBoolean(J_TEST_PROJECT);

        // Taken from the whole object, so it also holds keys that this class does not read.
        originalJson = json.toString();
    }

    /**
     * Package-private factory; json must not be null, because the constructor calls methods on it
     * directly.
     */
    static MRGSConfig from(JSONObject json) {
        return new MRGSConfig(json);
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getExternId() {
        return externId;
    }

    public int getGdprDate() {
        return gdprDate;
    }

    public int getGdprVersion() {
        return gdprVersion;
    }

    public boolean shouldUseLocaleForMyGames() {
        return shouldUseLocaleForMyGames;
    }

    public String getMyTrackerApiKey() {
        return myTrackerApiKey;
    }

    public int getPlatformNum() {
        return platformNum;
    }

    public String getPlatformTitle() {
        return platformTitle;
    }

    public boolean isTestProject() {
        return isTestProject;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
