/*
 * Sets up the login providers configured for the app and keeps MyGames localisation in step with
 * remote config. init reads one section per provider from the module bundle. For each section
 * present it runs that provider's setup, which checks the required ids, reports problems to
 * MRGSIntegrationCheck and creates the provider's instance. The string built in the constructor is
 * handed to the Facebook settings, to Amazon and to MyGames.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;

import ru.pelraro.mrgservice.amazon.MRGSAmazon;
import ru.pelraro.mrgservice.config.MRGSConfig;
import ru.pelraro.mrgservice.config.MRGSRemoteConfig;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.facebook.mobile.data.AppSettings;
import ru.pelraro.mrgservice.googlegames.MRGSGoogleGames;
import ru.pelraro.mrgservice.mygames.MRGSMyGames;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.vk.MRGSVK;

public class MRGSAuthenticationModule extends MRGSAdapterModule implements MRGSRemoteConfig.OnUpdateConfigListener {

    /**
     * Error codes for authentication failures. ERROR_BROWSER_NOT_FOUND is negative and lies
     * outside the 51 to 57 range.
     */
    public static final int ERROR_USER_CANCELED = 51;
    public static final int ERROR_NOT_LOGGED_IN = 52;
    public static final int ERROR_NO_CLIENT = 53;
    public static final int ERROR_AUTH = 54;
    public static final int ERROR_API = 55;
    public static final int ERROR_DEVELOPER = 56;
    public static final int ERROR_NO_CONNECTION = 57;
    /** Ошибка возникающая когда не нашли браузер для процесса аутентификации */
    public static final int ERROR_BROWSER_NOT_FOUND = -110;

    private static final String TAG = "MRGSAuthentication";

    private final String encryptString;

    public MRGSAuthenticationModule() {
        encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
    }

    @Override
    public boolean init(MRGService service, Bundle config, Bundle moduleConfig) {

        MRGSIntegrationCheck.getInstance().authEnabled();

        Bundle facebookConfig = moduleConfig.getBundle(MRGSFacebook.getSdkName());
        Bundle googleGamesConfig = moduleConfig.getBundle(MRGSGoogleGames.getSdkName());
        Bundle amazonConfig = moduleConfig.getBundle(MRGSAmazon.getSdkName());
        Bundle vkConfig = moduleConfig.getBundle(MRGSVK.getSdkName());
        Bundle myGamesConfig = moduleConfig.getBundle(MRGSMyGames.getSdkName());

        // Every provider with a section is set up; a failing one only makes the result false.
        boolean initSuccess = true;

        if (facebookConfig != null) {
            initSuccess = initFacebookSdk(config, facebookConfig);
        }

        if (googleGamesConfig != null) {
            // The provider call comes before && initSuccess so that an earlier failure does not
            // short-circuit and skip this setup.
            initSuccess = initGoogleGamesSdk(googleGamesConfig) && initSuccess;
        }

        if (amazonConfig != null) {
            initSuccess = initAmazon(amazonConfig) && initSuccess;
        }

        if (vkConfig != null) {
            initSuccess = initVk(vkConfig) && initSuccess;
        }

        if (myGamesConfig != null) {
            initSuccess = initMyGames(myGamesConfig) && initSuccess;
        }

        return initSuccess;
    }

    /**
     * Marks Facebook as cloud billing when the billing SDK is named facebook-cloud, writing the
     * flag into facebookConfig before AppSettings reads it. Returns false only when Facebook is
     * enabled but its settings are not valid; a disabled Facebook counts as success.
     */
    private boolean initFacebookSdk(Bundle config, Bundle facebookConfig) {
        String billingSDKName = config.getString("billing");
        facebookConfig.putBoolean("isCloud", "facebook-cloud".equals(billingSDKName));

        AppSettings settings = new AppSettings(facebookConfig, encryptString);

        if (settings.isEnabled()) {
            if (!settings.isValid()) {
                final String error = "MRGSFacebook enabled but appId is not set";
                MRGSIntegrationCheck.getInstance().addProblems(TAG, error);
                MRGSLog.v(error);
                return false;
            }
            MRGSIntegrationCheck.getInstance().authFacebookInitialized();
            MRGSFacebook.createInstance(settings);
        }
        return true;
    }

    /**
     * Returns false only when Google Games is enabled with an empty appId, and then no instance is
     * created.
     */
    private boolean initGoogleGamesSdk(Bundle googleGamesConfig) {
        MRGSGoogleGames.InitParams params = new MRGSGoogleGames.InitParams(googleGamesConfig);
        if (params.enabled) {
            if (MRGSStringUtils.isEmpty(params.appId)) {
                final String error = "MRGSGoogleGames enabled but appId is empty";
                MRGSIntegrationCheck.getInstance().addProblems(TAG, error);
                MRGSLog.v(error);
                return false;
            }
            MRGSIntegrationCheck.getInstance().authGoogleGamesInitialized();
            MRGSGoogleGames.createInstance(params);
        }
        return true;
    }

    private boolean initAmazon(Bundle amazonConfig) {
        // The enable value is a string: a missing key reads as false, and only true, in any letter
        // case, turns Amazon on. Amazon and VK setup always return true.
        boolean useAmazon = Boolean.parseBoolean(amazonConfig.getString("enable", "false"));
        if (useAmazon) {
            MRGSIntegrationCheck.getInstance().authAmazonInitialized();
            MRGSAmazon.createInstance(encryptString);
        }
        return true;
    }

    private boolean initVk(Bundle vkConfig) {
        boolean useVk = Boolean.parseBoolean(vkConfig.getString("enable", "false"));
        if (useVk) {
            MRGSIntegrationCheck.getInstance().authVKInitialized();
            MRGSVK.createInstance();
        }
        return true;
    }

    /**
     * When enabled, MyGames needs both the application's appId and the section's clientId to be
     * non-empty. The first missing one is reported, and setup stops before any instance is
     * created.
     */
    private boolean initMyGames(Bundle myGamesConfig) {
        boolean useMyGames = Boolean.parseBoolean(myGamesConfig.getString("enable", "false"));
        if (useMyGames) {
            String appId = MRGSApplication.instance().getAppId();
            if (MRGSStringUtils.isEmpty(appId)) {
                final String error = "MRGSMyGames enabled but appId is empty";
                MRGSIntegrationCheck.getInstance().addProblems(TAG, error);
                MRGSLog.v(error);
                return false;
            }

            String clientId = myGamesConfig.getString("clientId");
            if (MRGSStringUtils.isEmpty(clientId)) {
                final String error = "MRGSMyGames enabled but clientId is empty";
                MRGSIntegrationCheck.getInstance().addProblems(TAG, error);
                MRGSLog.v(error);
                return false;
            }

            MRGSIntegrationCheck.getInstance().authMyGamesInitialized();
            MRGSIntegrationCheck.getInstance().authMyGamesClientId(clientId);
            MRGSMyGames.createInstance(appId, clientId, encryptString);
        }
        return true;
    }

    @Override
    public String getBuild() {
        return MRGSAuthenticationVersion.FRAMEWORK_BUILD;
    }

    @Override
    public String getVersion() {
        return MRGSAuthenticationVersion.FRAMEWORK_VERSION;
    }

    @Override
    public String getName() {
        return "MRGSAuthenticationModule";
    }

    @Override
    public String getVersionString() {
        // Joins version and build, for example 4.18.1:11339.
        return getVersion() + ":" + getBuild();
    }

    /**
     * Applies the remote locale flag to MyGames, and is skipped when no MyGames instance exists.
     */
    @Override
    public void onConfigUpdated(MRGSConfig config) {
        MRGSMyGames myGames = MRGSMyGames.getInstance();
        if (myGames != null) {
            myGames.setLocalisationEnabled(config.shouldUseLocaleForMyGames());
        }
    }
}
