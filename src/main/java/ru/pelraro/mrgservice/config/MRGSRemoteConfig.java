package ru.pelraro.mrgservice.config;

/**
 * The server config of the app. The config is fetched at start; listeners are told of each new one.
 */
public abstract class MRGSRemoteConfig {
    static final String TAG = "MRGSRemoteConfig";

    /**
     * One implementation per process, built eagerly, so getInstance never returns null.
     */
    private static final RemoteConfigImpl INSTANCE = new RemoteConfigImpl();

    public static MRGSRemoteConfig getInstance() {
        return INSTANCE;
    }

    public abstract boolean hasConfig();

    public abstract MRGSConfig getConfig();

    public abstract void addOnUpdateConfigListener(OnUpdateConfigListener listener);

    public abstract boolean removeOnUpdateConfigListener(OnUpdateConfigListener listener);

    public abstract void updateConfig();

    public interface OnUpdateConfigListener {
        void onConfigUpdated(MRGSConfig config);
    }
}
