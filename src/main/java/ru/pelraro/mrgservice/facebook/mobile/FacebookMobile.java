/*
 * Implements the Facebook network for mobile. It keeps a single access token, which it loads from
 * encrypted storage, saves after each successful login or refresh, and clears on logout. Login
 * runs in a browser custom tab, then flows through three inner callbacks:
 * MRGSLoginCallbackInterceptor resets the user caches and fetches permissions,
 * MRGSLoginPermissions stores the token and loads the current user, and
 * MRGSUserInfoCallbackInterceptor builds the credentials. Refreshes are shared: refreshToken
 * queues callers in authInfoCallbacks, the first one starts TokenRequest and then
 * updatePermissions, and notifyRefreshToken hands every waiter the one result. The token,
 * currentUser and cachedUsers are shared by all the request methods, and each method posts its
 * user callbacks to the UI thread.
 */
package ru.pelraro.mrgservice.facebook.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.facebook.Facebook;
import ru.pelraro.mrgservice.facebook.api.AvatarRequest;
import ru.pelraro.mrgservice.facebook.api.DeleteGameRequest;
import ru.pelraro.mrgservice.facebook.api.FriendsRequest;
import ru.pelraro.mrgservice.facebook.api.GameRequests;
import ru.pelraro.mrgservice.facebook.api.TokenRequest;
import ru.pelraro.mrgservice.facebook.api.UpdatePermissions;
import ru.pelraro.mrgservice.facebook.api.UserRequest;
import ru.pelraro.mrgservice.facebook.mobile.data.AppSettings;
import ru.pelraro.mrgservice.facebook.mobile.data.FacebookLogin;
import ru.pelraro.mrgservice.facebook.mobile.data.Token;
import ru.pelraro.mrgservice.facebook.mobile.data.TokenStorage;
import ru.pelraro.mrgservice.facebook.mobile.ui.GameRequestController;
import ru.pelraro.mrgservice.facebook.mobile.ui.LoginController;
import ru.pelraro.mrgservice.internal.AuthInfoUtils;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.internal.utils.Consumers;
import ru.pelraro.mrgservice.internal.utils.Preconditions;
import ru.pelraro.mrgservice.social.MRGSSocial;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class FacebookMobile implements Facebook {
    private final AppSettings appSettings;
    /**
     * Empty when logged out. It can hold an expired token, because the constructor keeps whatever
     * storage returns, so isLoggedIn checks validity on its own.
     */
    private Optional<Token> token;
    /**
     * The signed-in user as last fetched by getCurrentUser. Logout and every login outcome clear
     * it, so a user from another account is never returned.
     */
    private Optional<MRGSUser> currentUser = Optional.empty();
    /**
     * Set when a refresh failure forces a logout while no external logout callback is registered.
     * setOnExternalLogoutCallback reports that logout once and clears the flag.
     */
    private boolean pendingExternalLogout;
    private Optional<MRGSAuthentication.ExternalLogoutCallback> externalLogoutCallback = Optional.empty();

    /**
     * Users keyed by the id each response reports. getUserWithId and getUsersWithId fill it, and
     * logout and a successful login empty it.
     */
    private final HashMap<String, MRGSUser> cachedUsers = new HashMap<>();
    /**
     * Callers waiting on the refresh that is running. A non-empty list means a TokenRequest is in
     * flight. The list's own monitor guards every read and write.
     */
    private final List<BiConsumer<MRGSAuthInfo, MRGSError>> authInfoCallbacks = new ArrayList<>();

    /**
     * Loads the stored token. If it is still valid, the constructor starts a refresh at once with
     * a no-op callback, so a token near expiry is renewed at startup. If that refresh fails with
     * anything but a no-connection error, the session is dropped, and the logout is held as
     * pending unless a callback has been set by then.
     */
    public FacebookMobile(@NonNull AppSettings appSettings) {
        this.appSettings = appSettings;
        token = loadToken();
        if (isLoggedIn()) {
            refreshToken(Consumers.emptyBiConsumer());
        }
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        // Passes an empty scope list, so this login adds no permissions to appSettings.
        loginWithScopes(Collections.emptyList(), callback);
    }

    @Override
    public void loginWithScopes(@NonNull List<String> scopes, @NonNull final MRGSLoginCallback callback) {
        // A null callback makes the call a no-op, despite the annotation.
        if (callback == null) {
            return;
        }

        Activity activity = MRGService.instance().getCurrentActivity();

        if (activity == null) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "No activity attached"));
            return;
        }

        MRGSLog.vp("Facebook, permissions requested: " + scopes);

        // The scopes are recorded in appSettings, not passed to LoginController directly.
        appSettings.addPermissions(scopes);

        // Login works only through a custom tab. Without one, the browser error is posted to the
        // UI thread.
        if (Utility.isCustomTabSupported(activity)) {
            // The interceptor finishes the login before the caller hears anything: it fetches
            // permissions, stores the token, loads the user and builds the credentials.
            LoginController.loginInChromeTabs(activity, new MRGSLoginCallbackInterceptor(this, callback));
        } else {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_BROWSER_NOT_FOUND, "Browser not found."));
                }
            });
        }
    }

    @Override
    public void logout() {
        // Clears the stored token along with the in-memory state, so the next construction starts
        // logged out. Callbacks queued in authInfoCallbacks are left as they are.
        resetToken();
        currentUser = Optional.empty();
        cachedUsers.clear();
    }

    @Override
    public boolean isLoggedIn() {
        // Both parts are needed: a token loaded from storage can be present but past its expiry,
        // and that counts as logged out.
        return token.isPresent() && token.get().isValid();
    }

    @Override
    public void setOnExternalLogoutCallback(@NonNull MRGSAuthentication.ExternalLogoutCallback externalLogoutCallback) {
        // If a forced logout happened before any callback was set, it is reported here right away,
        // only once, and then the flag is cleared.
        this.externalLogoutCallback = Optional.of(externalLogoutCallback);
        if (pendingExternalLogout) {
            externalLogoutCallback.onUserLogout(getNetwork());
            pendingExternalLogout = false;
        }
    }

    @Override
    @Nullable
    public MRGSAuthInfo getAuthInfo() {
        // Builds info from any present token, even one that isLoggedIn would reject. refreshToken
        // uses a null result to mean logged out.
        return token.isPresent() ? getAuthInfoFromToken(token.get()) : null;
    }

    @Override
    public void getAuthInfo(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");
        // Goes through refreshToken, so the callback gets the current info at once when the token
        // is not near expiry, or else waits for the shared refresh.
        refreshToken(callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user,
                              @NonNull final MRGSAvatarCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        // The request is told whether the token comes from a game login, and the avatar is fetched
        // at its default size.
        getUserAvatar(new AvatarRequest(user.userId(), token.get().isGameLogin()), callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user,
                              @NonNull final MRGSAvatarCallback callback,
                              final int width,
                              final int height) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        // Same as the other overload, but asks for an avatar of the given width and height.
        getUserAvatar(new AvatarRequest(user.userId(), width, height, token.get().isGameLogin()), callback);
    }

    private void getUserAvatar(@NonNull AvatarRequest request,
                               @NonNull final MRGSAvatarCallback callback) {
        // Both outcomes are posted to the UI thread, whatever thread the request reports on.
        request.execute(new MRGSAvatarCallback() {
            @Override
            public void onSuccess(@NonNull final Bitmap avatar) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(avatar);
                    }
                });
            }

            @Override
            public void onError(@NonNull final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        });
    }

    @Override
    @NonNull
    public MRGSAuthenticationNetwork getNetwork() {
        return MRGSAuthenticationNetwork.MRGSAuthenticationNetworkFacebook;
    }

    @Override
    @NonNull
    public AppSettings getAppSettings() {
        return appSettings;
    }

    /**
     * Only a valid token is kept and saved. A null or invalid one clears both memory and storage,
     * but leaves currentUser and cachedUsers alone.
     */
    private void setToken(Token token) {
        if (token != null && token.isValid()) {
            this.token = Optional.of(token);
            saveToken(token);
        } else {
            resetToken();
        }
    }

    private void saveToken(@NonNull Token token) {
        // A new TokenStorage is built for each call with the encrypt string from appSettings.
        // Save, clear and load all depend on that same string.
        new TokenStorage(appSettings.getEncryptString()).save(token);
    }

    private void resetToken() {
        this.token = Optional.empty();
        new TokenStorage(appSettings.getEncryptString()).clear();
    }

    @NonNull
    private Optional<Token> loadToken() {
        return new TokenStorage(appSettings.getEncryptString()).load();
    }

    @NonNull
    private MRGSAuthInfo getAuthInfoFromToken(Token token) {
        // Copies the token's access token and expiry date into the info. The third argument is
        // always empty here.
        final MRGSAuthInfo info = new MRGSAuthInfo(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkFacebook,
                                                   token.getAccessToken(),
                                                   "",
                                                   token.getExpireDate());
        // The granted scopes come along, so callers can check permissions from the auth info
        // alone.
        info.setGrantedScopes(token.getGrantedScope());

        return info;
    }

    @Override
    public void getCurrentUser(@NonNull final MRGSAuthentication.UserCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        // A cached user is returned at once on the caller's thread, while a fetched user arrives
        // on the UI thread.
        if (currentUser.isPresent()) {
            callback.onSuccess(currentUser.get());
            return;
        }

        new UserRequest(token.get())
                .execute(new UserRequest.UserRequestCallback() {
                    @Override
                    public void onSuccess(final MRGSUser userInfo) {
                        // The user is cached and sent with the auth info to MRGSSocial on the
                        // request's thread, before the callback is posted.
                        currentUser = Optional.of(userInfo);
                        sendUserInfoToMRGS(userInfo);
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(userInfo);
                            }
                        });
                    }

                    @Override
                    public void onError(@NonNull final MRGSError error) {
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(error);
                            }
                        });
                    }
                });
    }

    @Override
    public void getUserWithId(@NonNull String userId, @NonNull final MRGSAuthentication.UserCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "Not logged in"));
            return;
        }

        // A cached user is reported at once without a request.
        MRGSUser user = cachedUsers.get(userId);
        if (user != null) {
            callback.onSuccess(user);
            return;
        }

        // The request gets the current token and the requested id. On success the user is cached
        // under the id the response reports.
        new UserRequest(token.get(), userId)
                .execute(new UserRequest.UserRequestCallback() {
                    @Override
                    public void onSuccess(final MRGSUser userInfo) {
                        cachedUsers.put(userInfo.userId(), userInfo);
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(userInfo);
                            }
                        });
                    }

                    @Override
                    public void onError(@NonNull final MRGSError error) {
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(error);
                            }
                        });
                    }
                });
    }

    @Override
    public void getUsersWithId(@NonNull final List<String> userIds, @NonNull final MRGSSocial.FriendsCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "Not logged in"));
            return;
        }

        // The cache answers alone only when it holds every id asked for; otherwise the friends are
        // fetched first.
        if (cachedUsers.keySet().containsAll(userIds)) {
            callback.onSuccess(getCachedFriends(userIds));
            return;
        }

        getFriends(new MRGSSocial.FriendsCallback() {
            @Override
            public void onSuccess(@NonNull List<MRGSUser> users) {
                // getFriends reports on the UI thread, so the cache update and this callback both
                // run there.
                addUsersToCache(users);
                callback.onSuccess(getCachedFriends(userIds));
            }

            @Override
            public void onError(@Nullable MRGSError e) {
                callback.onError(e);
            }
        });
    }

    private void addUsersToCache(List<MRGSUser> users) {
        for (MRGSUser user : users) {
            cachedUsers.put(user.userId(), user);
        }
    }

    @NonNull
    private List<MRGSUser> getCachedFriends(@NonNull List<String> userIds) {
        // Keeps the order of userIds. A repeated id gives repeated entries, and ids not in the
        // cache are skipped, so the list can be shorter than userIds.
        List<MRGSUser> friends = new ArrayList<>(userIds.size());
        for (String userId : userIds) {
            MRGSUser user = cachedUsers.get(userId);
            if (user != null) {
                friends.add(user);
            }
        }

        return friends;
    }

    private void sendUserInfoToMRGS(@NonNull MRGSUser user) {
        // Merges the user's fields, tagged "facebook", with the auth info fields. This is reached
        // only from getCurrentUser's success path, which checked isLoggedIn before its request.
        Bundle bundle = user.toBundle("facebook");
        bundle.putAll(getAuthInfoFromToken(token.get()).toBundle());
        ru.pelraro.mrgservice.MRGSSocial.setUserInfo(bundle);
    }

    private void sendUserFriendsToMRGS(int friendsCount) {
        // Sends only the friends count, with an empty Bundle.
        ru.pelraro.mrgservice.MRGSSocial.setFriends("facebook", friendsCount, new Bundle());
    }

    private void sendInvitedCountToMRGS(int invitedCount) {
        ru.pelraro.mrgservice.MRGSSocial.onInvite("facebook", invitedCount);
    }

    @Override
    public void getFriends(@NonNull final MRGSSocial.FriendsCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        final FriendsRequest.FriendsRequestCallback handler = new FriendsRequest.FriendsRequestCallback() {
            @Override
            public void onSuccess(@NonNull final List<MRGSUser> friends) {
                // The count goes to MRGSSocial before the list is posted to the caller.
                sendUserFriendsToMRGS(friends.size());
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(friends);
                    }
                });
            }

            @Override
            public void onError(@NonNull final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        };

        // A token that already has user_friends fetches the list directly. Otherwise the user logs
        // in again with that permission added.
        if (token.get().hasScope("user_friends")) {
            new FriendsRequest(token.get()).execute(handler);
        } else {
            // The friends list needs an extra permission, so log in again asking for it
            appSettings.addPermissions(Collections.singletonList("user_friends"));
            Activity activity = MRGService.instance().getCurrentActivity();
            if (activity == null) {
                callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "No activity attached"));
                return;
            }

            // This login stores the returned token through setToken, and the friends request then
            // uses that returned token directly. Unlike the main login, it does not reset caches
            // or fetch permissions.
            FacebookLogin facebookLogin = new FacebookLogin() {
                @Override
                public void onSuccess(Token token) {
                    setToken(token);
                    new FriendsRequest(token).execute(handler);
                }

                @Override
                public void onError(@NonNull final MRGSError error) {
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(error);
                        }
                    });
                }
            };

            if (Utility.isCustomTabSupported(activity)) {
                LoginController.loginInChromeTabs(activity, facebookLogin);
            } else {
                // Here the browser error is reported on the caller's thread, not posted to the UI
                // thread.
                callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_BROWSER_NOT_FOUND, "Browser not found."));
            }
        }
    }

    @Override
    public void sendGameRequest(@NonNull String title,
                                @NonNull String message,
                                boolean onlyNonUsers,
                                @NonNull MRGSSocial.GameRequestResultCallback callback) {
        // An empty id list is passed to the overload below.
        sendGameRequest(title, message, onlyNonUsers, Collections.<String>emptyList(), callback);
    }

    @Override
    public void sendGameRequest(@NonNull String title,
                                @NonNull String message,
                                boolean onlyNonUsers,
                                @NonNull List<String> userIds,
                                @NonNull final MRGSSocial.GameRequestResultCallback callback) {
        // A null callback makes the call a no-op, despite the annotation.
        if (callback == null) {
            return;
        }

        Activity activity = MRGService.instance().getCurrentActivity();
        if (activity == null) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "No activity attached"));
            return;
        }

        // Wraps the caller's callback so the number of invited users, the size of the returned
        // list, goes to MRGSSocial before the list is posted.
        MRGSSocial.GameRequestResultCallback resultCallback = new MRGSSocial.GameRequestResultCallback() {
            @Override
            public void onSuccess(@NonNull final List<String> users) {
                sendInvitedCountToMRGS(users.size());
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(users);
                    }
                });
            }

            @Override
            public void onError(@NonNull final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        };

        // No isLoggedIn check runs here. The dialog opens only through a custom tab, and without
        // one the error goes straight to the caller's thread.
        if (Utility.isCustomTabSupported(activity)) {
            GameRequestController.requestWithChromeTabs(activity,
                    title,
                    message,
                    onlyNonUsers,
                    userIds,
                    resultCallback);
        } else {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_BROWSER_NOT_FOUND, "Browser not found."));
        }
    }

    @Override
    public void getGameRequests(@NonNull final MRGSSocial.GameRequestCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        // Fetches the pending requests with the current token, and both outcomes are posted to the
        // UI thread.
        new GameRequests(token.get())
                .execute(new MRGSSocial.GameRequestCallback() {
                    @Override
                    public void onSuccess(@NonNull final MRGSList requests) {
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(requests);
                            }
                        });
                    }

                    @Override
                    public void onError(@NonNull final MRGSError error) {
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(error);
                            }
                        });
                    }
                });
    }

    @Override
    public void deleteGameRequest(@NonNull String requestId,
                                  @NonNull final MRGSSocial.GameRequestDeleteCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        // Deletes the request with the given id, using the current token. Both outcomes are posted
        // to the UI thread.
        new DeleteGameRequest(token.get(), requestId)
                .execute(new MRGSSocial.GameRequestDeleteCallback() {
                    @Override
                    public void onSuccess() {
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess();
                            }
                        });
                    }

                    @Override
                    public void onError(@NonNull final MRGSError error) {
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(error);
                            }
                        });
                    }
                });
    }

    /**
     * Reports the logout now if a callback exists. Otherwise it sets the pending flag, so
     * setOnExternalLogoutCallback reports it later.
     */
    private void notifyExternalLogout() {
        if (externalLogoutCallback.isPresent()) {
            externalLogoutCallback.get().onUserLogout(getNetwork());
        } else {
            pendingExternalLogout = true;
        }
    }

    /**
     * Returns early, with no network call, when logged out or when the token is not near expiry.
     * Otherwise it joins the shared refresh. Example: A calls with an empty queue, so A is added
     * and starts the request. B calls before it finishes, finds [A], is added, and returns. Both
     * then get the same result from notifyRefreshToken.
     */
    private void refreshToken(@NonNull final BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSAuthInfo authInfo = getAuthInfo();

        if (authInfo == null) {
            MRGSLog.d("MRGSFacebook skip refresh token, cause: user is logout.");
            callback.accept(null, new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        // Whether the token is near expiry is decided by AuthInfoUtils.isAlmostExpired. A token
        // that is not yet close to expiry is handed back unchanged.
        if (!AuthInfoUtils.isAlmostExpired(authInfo)) {
            MRGSLog.d("MRGSFacebook skip refresh token, cause: Auth data is up-to-date.");
            callback.accept(authInfo, null);
            return;
        }

        // Only the first waiting caller starts the request; the rest are notified with it
        boolean isEmpty;
        synchronized (authInfoCallbacks) {
            isEmpty = authInfoCallbacks.isEmpty();
            authInfoCallbacks.add(callback);
        }

        // A later caller only waits: the request already running will notify it.
        if (!isEmpty) {
            return;
        }

        // Uses the app id and the current token. Success does not notify the waiters directly;
        // updatePermissions does.
        new TokenRequest(appSettings.getAppId(), token.get())
                .execute(new FacebookLogin() {
                    @Override
                    public void onSuccess(@NonNull Token refreshedToken) {
                        MRGSLog.vp("MRGSFacebook refresh toke success");
                        // The refreshed token replaces the old one and is saved, so the next start
                        // loads it.
                        token = Optional.of(refreshedToken);
                        saveToken(refreshedToken);
                        updatePermissions();
                    }

                    @Override
                    public void onError(@NonNull MRGSError e) {
                        MRGSLog.d("MRGSFacebook refresh toke error: " + e);
                        // A no-connection error keeps the session, so a later call can retry. Any
                        // other error logs out, clearing storage and caches, and reports an
                        // external logout. In both cases every waiter gets the error.
                        if (e.getErrorCode() != MRGSAuthenticationModule.ERROR_NO_CONNECTION) {
                            logout();
                            notifyExternalLogout();
                        }
                        notifyRefreshToken(null, e);
                    }
                });
    }

    /**
     * The token can be gone if logout ran while the refresh was in flight. Then the waiters get a
     * not-logged-in error and no request is made.
     */
    private void updatePermissions() {
        if (!token.isPresent()) {
            MRGSLog.d("MRGSFacebook skip update permissions, cause: user is logout.");
            notifyRefreshToken(null,
                    new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        new UpdatePermissions(token.get())
                .execute(new UpdatePermissions.PermissionsCallback() {
                    @Override
                    public void onSuccess(@NonNull List<String> permissions) {
                        MRGSLog.vp("MRGSFacebook update permissions success");
                        // Writes the granted permissions into the in-memory token object.
                        if (token.isPresent()) {
                            token.get().updateGrantedPermissions(permissions);
                        }

                        MRGSAuthInfo authInfo = token.isPresent() ? getAuthInfoFromToken(token.get()) : null;
                        // The fallback error applies only when the token vanished between the
                        // request and its reply.
                        MRGSError error = authInfo == null ? new MRGSError(MRGSAuthenticationModule.ERROR_API, "Unknown error") : null;
                        notifyRefreshToken(authInfo, error);
                    }

                    @Override
                    public void onError(@NonNull MRGSError e) {
                        MRGSLog.d("MRGSFacebook update permissions error: " + e);
                        notifyRefreshToken(null, e);
                    }
                });
    }

    /**
     * Copies and clears the queue before calling anyone. A callback that calls refreshToken again
     * then finds the queue empty and starts a fresh request. The lock is reentrant, so that nested
     * call on the same thread does not block. Callbacks run on the thread that finished the
     * request.
     */
    private void notifyRefreshToken(@Nullable MRGSAuthInfo authInfo, @Nullable MRGSError e) {
        synchronized (authInfoCallbacks) {
            List<BiConsumer<MRGSAuthInfo, MRGSError>> callbacks = new ArrayList<>(authInfoCallbacks);
            authInfoCallbacks.clear();

            for (BiConsumer<MRGSAuthInfo, MRGSError> authInfoCallback : callbacks) {
                authInfoCallback.accept(authInfo, e);
            }
        }
    }

    /**
     * First step after the browser login. It receives the raw token before anything is stored.
     */
    private class MRGSLoginCallbackInterceptor implements FacebookLogin {
        private final FacebookMobile facebook;
        private final MRGSLoginCallback callback;

        MRGSLoginCallbackInterceptor(FacebookMobile facebook, MRGSLoginCallback callback) {
            this.facebook = facebook;
            this.callback = callback;
        }

        @Override
        public void onSuccess(@NonNull final Token token) {
            // Drops any previous account's user data and reports the login to MRGSSocial before
            // the permissions are fetched.
            currentUser = Optional.empty();
            cachedUsers.clear();
            ru.pelraro.mrgservice.MRGSSocial.onLogin("facebook");
            // The granted permissions are fetched for the new token before it is stored, so the
            // saved token carries them.
            new UpdatePermissions(token)
                    .execute(new MRGSLoginPermissions(facebook, token, callback));
        }

        @Override
        public void onError(@NonNull final MRGSError error) {
            // A failed login clears currentUser only. The stored token and cachedUsers stay.
            currentUser = Optional.empty();
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Second step of login: it stores the token once the permissions are known.
     */
    private class MRGSLoginPermissions implements UpdatePermissions.PermissionsCallback {
        private final FacebookMobile facebook;
        private final Token token;
        private final MRGSLoginCallback callback;

        MRGSLoginPermissions(FacebookMobile facebook, Token token, MRGSLoginCallback callback) {
            this.facebook = facebook;
            this.token = token;
            this.callback = callback;
        }

        @Override
        public void onSuccess(@NonNull final List<String> permissions) {
            // The permissions are applied before setToken, so the saved copy includes them.
            // setToken throws away a token that is not valid.
            token.updateGrantedPermissions(permissions);
            setToken(token);
            // The auth info is built from the login's own token, not from the token field.
            final MRGSAuthInfo authInfo = getAuthInfoFromToken(token);
            // currentUser was cleared in the first step, so this always fetches the user, which
            // also sends the user info. If setToken rejected the token, getCurrentUser fails with
            // not logged in and the next step logs out.
            facebook.getCurrentUser(new MRGSUserInfoCallbackInterceptor(callback, authInfo));
        }

        @Override
        public void onError(@NonNull final MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Last step of login: builds the credentials from the loaded user (whose info getCurrentUser
     * has sent) and the auth info, and reports success on the UI thread.
     */
    private class MRGSUserInfoCallbackInterceptor implements MRGSAuthentication.UserCallback {
        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        MRGSUserInfoCallbackInterceptor(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onSuccess(@NonNull final MRGSUser user) {
            // The credentials combine the network, the auth info from the second step, and the
            // fetched user with its id.
            final MRGSCredentials credentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkFacebook);
            credentials.setAuthInfo(authInfo);
            credentials.setUserId(user.userId());
            credentials.setUser(user);

            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(credentials);
                }
            });
        }

        @Override
        public void onError(@NonNull final MRGSError error) {
            // The user fetch failed, so the login fails and leaves no session behind.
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
