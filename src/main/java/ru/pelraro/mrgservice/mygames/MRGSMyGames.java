/*
 * Implements MyGames sign-in for the authentication interface as one process-wide instance. It
 * keeps an access token and a user profile in memory and persists both through storage objects
 * built from the encrypt string. Login opens a Custom Tab or a WebView; LoginInterceptor then
 * stores the token and fetches the profile, and UserInterceptor stores the user and completes the
 * caller's callback on the UI thread. Token requests go through refreshToken, which returns a
 * usable token at once or joins concurrent callers on one network refresh and passes its result to
 * every waiting consumer. A refresh that fails for any reason other than lost connection wipes the
 * session and reports an external logout, kept pending until a listener is registered.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.AuthInfoStorage;
import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSSocial;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.UserStorage;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.internal.AuthInfoUtils;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.internal.utils.Consumers;
import ru.pelraro.mrgservice.internal.utils.Preconditions;
import ru.pelraro.mrgservice.mygames.request.RefreshTokenRequest;
import ru.pelraro.mrgservice.mygames.request.UserRequest;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The authentication web controller
 */
public class MRGSMyGames implements MRGSAuthentication {

    private static final String SDK_NAME = "MyGames";

    /**
     * The access token for user session
     */
    private Optional<MRGSAuthInfo> authInfoOptional;
    /**
     * The current user
     */
    private Optional<MRGSUser> userOptional;
    /**
     * The App ID
     **/
    private final String appId;
    /**
     * The MyGames Client ID
     */
    private final String clientId;

    /**
     * Passed to every AuthInfoStorage and UserStorage factory call, so the token and user are
     * saved and loaded with the same value.
     */
    private final String encryptString;

    private Optional<ExternalLogoutCallback> externalLogoutCallback = Optional.empty();
    /**
     * Set when a logout is detected while no callback is registered; cleared once
     * setOnExternalLogoutCallback delivers it.
     */
    private boolean pendingExternalLogout;
    private boolean isLocalizationEnabled = false;

    /**
     * Consumers waiting on the one token refresh in flight; an empty list means no refresh is
     * running. Access is guarded by the list's own monitor.
     */
    private final List<BiConsumer<MRGSAuthInfo, MRGSError>> authInfoCallbacks = new ArrayList<>();


    private volatile static MRGSMyGames instance;

    /**
     * Double-checked locking on the volatile field builds the instance once; later calls return it
     * and ignore their arguments.
     */
    public static MRGSMyGames createInstance(@NonNull String appId, @NonNull String clientId, @NonNull String encryptString) {
        if (instance == null) {
            synchronized (MRGSMyGames.class) {
                if (instance == null) {
                    instance = new MRGSMyGames(appId, clientId, encryptString);
                }
            }
        }
        return instance;
    }

    @Nullable
    public static MRGSMyGames getInstance() {
        // Returns null, after logging an error, until createInstance has run.
        if (instance == null) {
            MRGSLog.error("MRGSMyGames not initialized!!!");
        }
        return instance;
    }

    private MRGSMyGames(@NonNull String appId, @NonNull String clientId, @NonNull String encryptString) {
        this.appId = appId;
        this.clientId = clientId;
        this.encryptString = encryptString;
        // User and token are restored from storage first. If a saved token is present, a refresh
        // starts here with an empty consumer, and it reaches the network only when the token is
        // almost expired.
        userOptional = loadUser();
        authInfoOptional = loadToken();
        if (isLoggedIn()) {
            refreshToken(Consumers.<MRGSAuthInfo, MRGSError>emptyBiConsumer());
        }
    }

    public void setLocalisationEnabled(boolean enabled) {
        isLocalizationEnabled = enabled;
    }

    /**
     * Identify user using auth window. Call success callback if a user
     * successfully logged in otherwise call error callback.
     */
    @MainThread
    @Override
    public void login(final MRGSLoginCallback callback) {
        Activity activity = MRGService.instance().getCurrentActivity();
        // Fails synchronously with a developer error when no activity is current.
        if (activity == null) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "No activity attached"));
        } else if (Utility.isCustomTabSupported(activity)) {
            MyGamesLoginController.loginInChromeTabs(activity, appId, clientId, getLocale(), new LoginInterceptor(callback));
        } else {
            MyGamesLoginController.loginInWebView(activity, appId, clientId, getLocale(), new LoginInterceptor(callback));
        }
    }

    @Nullable
    private String getLocale() {
        if (!isLocalizationEnabled) {
            return null;
        }
        String lang = MRGSDevice.instance().getLanguage();
        if (MRGSStringUtils.isEmpty(lang)) {
            return null;
        }
        return lang.equals("en") ? "en_US" : lang + "_" + lang.toUpperCase();
    }

    @Override
    @MainThread
    public void loginWithScopes(final List<String> permissions, final MRGSLoginCallback callback) {
        // The requested permissions are ignored, so this is a plain login.
        login(callback);
    }

    /**
     * Log-out. Invalidates the current access token and user id.
     */
    @Override
    public void logout() {
        // Clears token and user both in memory and in storage. Unlike a failed refresh, it does
        // not call the external logout callback.
        authInfoOptional = Optional.empty();
        resetToken();
        resetUser();
    }

    /**
     * Check user login state.
     *
     * @return true - if user has token to access API.
     */
    @Override
    public boolean isLoggedIn() {
        // Saved auth info with an empty access token counts as logged out. Expiry is not checked
        // here.
        return authInfoOptional.isPresent() && !MRGSStringUtils.isEmpty(authInfoOptional.get().accessToken());
    }


    @Override
    public void setOnExternalLogoutCallback(@Nullable ExternalLogoutCallback callback) {
        // A logout that happened before a callback was registered is delivered here once,
        // synchronously, and then the pending flag is cleared. Null unregisters the callback.
        externalLogoutCallback = Optional.ofNullable(callback);
        if (pendingExternalLogout && callback != null) {
            //noinspection ConstantConditions
            callback.onUserLogout(getNetwork());
            pendingExternalLogout = false;
        }
    }

    @Nullable
    @Override
    public MRGSAuthInfo getAuthInfo() {
        // Returns the cached value without refreshing it, so the token may be expired.
        return authInfoOptional.orElse(null);
    }

    @MainThread
    @Override
    public void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> consumer) {
        MRGSLog.function();
        Preconditions.checkNotNull(consumer, "callback cannot be null.");
        // The consumer is called synchronously when no refresh is needed, otherwise on the UI
        // thread once the refresh finishes.
        refreshToken(consumer);
    }

    /**
     * Request loading user data using saved token.
     * Method will return error when token is empty or invalid.
     */
    @Override
    public void getCurrentUser(final UserCallback callback) {
        // Reads only cached data and makes no network call.
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        if (!userOptional.isPresent()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User logged but data is null"));
            return;
        }

        callback.onSuccess(userOptional.get());
    }

    @Override
    public void getUserAvatar(@Nullable MRGSUser user, MRGSAvatarCallback callback) {
        getUserAvatar(user, callback, 0, 0);
    }

    @Override
    public void getUserAvatar(@Nullable MRGSUser user, MRGSAvatarCallback callback, int width, int height) {
        // Always fails, because avatars are not offered for this network; width and height are
        // ignored.
        callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "Avatar not supported for MyGames login"));
    }

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames;
    }

    private void notifyAboutLogout() {
        // With a callback registered, it runs on the UI thread; without one, the logout is
        // remembered and delivered when a callback is set.
        if (externalLogoutCallback.isPresent()) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    externalLogoutCallback.get().onUserLogout(getNetwork());
                }
            });
        } else {
            pendingExternalLogout = true;
        }
    }

    /**
     * Each setter and reset updates memory and storage together, so the values loaded after a
     * restart match the last state.
     */
    private void setToken(MRGSAuthInfo authInfo) {
        authInfoOptional = Optional.of(authInfo);
        AuthInfoStorage.createMyGamesStorage(encryptString).save(authInfo);
    }

    private void resetToken() {
        authInfoOptional = Optional.empty();
        AuthInfoStorage.createMyGamesStorage(encryptString).clear();
    }

    private Optional<MRGSAuthInfo> loadToken() {
        return AuthInfoStorage.createMyGamesStorage(encryptString).load();
    }

    private void setUser(MRGSUser user) {
        userOptional = Optional.of(user);
        UserStorage.createMyGamesStorage(encryptString).save(user);
    }

    private void resetUser() {
        userOptional = Optional.empty();
        UserStorage.createMyGamesStorage(encryptString).clear();
    }

    private Optional<MRGSUser> loadUser() {
        return UserStorage.createMyGamesStorage(encryptString).load();
    }

    private void sendUserInfoToMRGS(@NonNull MRGSUser user) {
        Bundle userBundle = user.toBundle("mygames");
        // Precondition: a token must be set, because get on an empty Optional throws. The login
        // flow stores the token before fetching the user.
        userBundle.putAll(authInfoOptional.get().toBundle());
        MRGSSocial.setUserInfo(userBundle);
    }

    private void fetchUser(@NonNull String accessToken, @NonNull UserCallback callback) {
        new UserRequest(appId, accessToken).getUser(callback);
    }

    private void refreshToken(final BiConsumer<MRGSAuthInfo, MRGSError> consumer) {
        // Three outcomes: with no token, a not-logged-in error is returned at once; a token that
        // is not almost expired is returned at once; otherwise the consumer joins the queue.
        final MRGSAuthInfo authInfo = authInfoOptional.orElse(null);
        if (authInfo == null) {
            MRGSLog.d("MRGSMyGames skip refresh token cause: the user is logout");
            consumer.accept(null, new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }
        if (!AuthInfoUtils.isAlmostExpired(authInfo)) {
            MRGSLog.d("MRGSMyGames skip refresh token, cause: Auth data is up-to-date.");
            consumer.accept(authInfo, null);
            return;
        }
        boolean noPending;
        // Only the caller that finds the queue empty sends the request. For example, two calls
        // during one refresh produce a single request whose result reaches both consumers.
        synchronized (authInfoCallbacks) {
            noPending = authInfoCallbacks.isEmpty();
            authInfoCallbacks.add(consumer);
        }
        if (!noPending) {
            return;
        }
        new RefreshTokenRequest(appId, authInfo.tokenSecret()).getToken(new MRGSLoginCallback() {
            @Override
            public void onSuccess(@NonNull MRGSCredentials credentials) {
                MRGSLog.vp("MRGSMyGames refresh token success");
                // The user is replaced only when the response carries one; otherwise the previous
                // profile stays.
                setToken(credentials.getAuthInfo());
                if (credentials.getUser() != null) {
                    setUser(credentials.getUser());
                }
                final MRGSAuthInfo info = authInfoOptional.orElse(null);
                // The token is read back from the field rather than the response, and an unknown
                // API error is reported if the field ends up empty.
                MRGSError error = info == null ? new MRGSError(MRGSAuthenticationModule.ERROR_API, "Unknown error") : null;
                notifyRefreshToken(info, error);
            }

            @Override
            public void onError(MRGSError error) {
                MRGSLog.vp("MRGSMyGames refresh token error: " + error.toString());
                // A missing connection keeps the session so a later call can retry. Any other
                // error is treated as a lost session.
                if (error.getErrorCode() != MRGSAuthenticationModule.ERROR_NO_CONNECTION) {
                    resetToken();
                    resetUser();
                    notifyAboutLogout();
                }
                notifyRefreshToken(null, error);
            }
        });
    }

    private void notifyRefreshToken(final MRGSAuthInfo authInfo, final MRGSError error) {
        // The queue is copied and cleared under the lock, so consumers added after this point
        // start a new refresh. Each copied consumer is posted to the UI thread.
        synchronized (authInfoCallbacks) {
            List<BiConsumer<MRGSAuthInfo, MRGSError>> list =
                    new ArrayList<BiConsumer<MRGSAuthInfo, MRGSError>>(authInfoCallbacks);
            authInfoCallbacks.clear();
            for (final BiConsumer<MRGSAuthInfo, MRGSError> callback : list) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.accept(authInfo, error);
                    }
                });
            }
        }
    }

    public static String getSdkName() {
        return SDK_NAME;
    }

    /**
     * Wraps the caller's login callback, so the token and user are saved, and the user is sent to
     * MRGSSocial, before the caller hears of success.
     */
    private class LoginInterceptor implements MRGSLoginCallback {

        private final MRGSLoginCallback callback;

        LoginInterceptor(MRGSLoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(@NonNull MRGSCredentials credentials) {
            MRGSLog.vp("MRGSMyGames login success");
            MRGSSocial.onLogin(SDK_NAME.toLowerCase());
            // The token is stored before the user is fetched, because sendUserInfoToMRGS reads it
            // from authInfoOptional; a failed fetch drops it again.
            UserInterceptor userCallback = new UserInterceptor(this.callback, credentials.getAuthInfo());
            setToken(credentials.getAuthInfo());
            fetchUser(credentials.getAuthInfo().accessToken(), userCallback);
        }

        @Override
        public void onError(final MRGSError error) {
            MRGSLog.vp("MRGSMyGames login error: " + error.toString());
            // Errors reach the caller on the UI thread.
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Finishes a login once the profile arrives, carrying the auth info from the login response.
     */
    private class UserInterceptor implements UserCallback {

        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        UserInterceptor(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onSuccess(@NonNull MRGSUser user) {
            MRGSLog.vp("MRGSMyGames fetch user info success");
            final MRGSCredentials credentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames);
            credentials.setAuthInfo(authInfo);
            credentials.setUserId(user.userId());
            credentials.setUser(user);
            // Runs on the user request's callback thread, before the UI-thread hand-off, and
            // relies on the token that LoginInterceptor stored.
            MRGSMyGames.this.sendUserInfoToMRGS(user);
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    // The user is stored on the UI thread just before the caller's success
                    // callback, so getCurrentUser already works inside that callback.
                    MRGSMyGames.this.setUser(credentials.getUser());
                    callback.onSuccess(credentials);
                }
            });
        }

        @Override
        public void onError(final MRGSError error) {
            MRGSLog.vp("MRGSMyGames fetch user info error: " + error.toString());
            // Drops the token that LoginInterceptor stored, so a login without a profile leaves no
            // session behind.
            logout();
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

}
