package ru.pelraro.mrgservice.googlegames;

import android.os.Bundle;

import ru.pelraro.mrgservice.MRGSLog;

/**
 * Google Play Games sign-in. Only the set-up the authentication module performs: no login flow is
 * present in this SDK.
 */
public class MRGSGoogleGames {

    private static final String SDK_NAME = "GoogleGames";

    private static volatile MRGSGoogleGames instance;

    public static MRGSGoogleGames createInstance(InitParams params) {
        // Double-checked locking; volatile makes the built instance visible to other threads.
        // Params of later calls are ignored.
        if (instance == null) {
            synchronized (MRGSGoogleGames.class) {
                if (instance == null) {
                    instance = new MRGSGoogleGames(params);
                }
            }
        }
        return instance;
    }

    private MRGSGoogleGames(InitParams params) {
        MRGSLog.vp("MRGSGoogleGames created with appId " + params.appId);
    }

    public static String getSdkName() {
        return SDK_NAME;
    }

    /**
     * The provider's section of the module config: "enable" is a string flag, as for the other
     * providers, and "appId" the Play Games application id.
     */
    public static class InitParams {
        public final boolean enabled;
        public final String appId;

        public InitParams(Bundle config) {
            // Only "true", in any case, enables; a missing key or any other text leaves it off.
            enabled = Boolean.parseBoolean(config.getString("enable", "false"));
            // Null when the section has no "appId".
            appId = config.getString("appId");
        }
    }
}
