/*
 * Wraps the VK Android SDK as both an authentication provider and a social provider for the
 * service layer. One shared instance, made by createInstance, restores the saved token and granted
 * scopes from storage, registers a token-expiry handler and refreshes the scopes in the
 * background. Login runs through VkLoginActivity, and a proxy then reloads the token, fetches the
 * user and fetches the granted scopes before it reports credentials on the UI thread. Each social
 * call checks isLoggedIn first, then runs one request through VK.execute and turns any failure
 * into an ERROR_API error. The fields optionalToken and grantedScopes are shared state, and logout
 * clears both of them together.
 */
package ru.pelraro.mrgservice.vk;

import android.app.Activity;
import android.graphics.Bitmap;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;
import com.vk.api.sdk.VKTokenExpiredHandler;
import com.vk.api.sdk.auth.VKAccessToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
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
import ru.pelraro.mrgservice.internal.utils.Preconditions;
import ru.pelraro.mrgservice.social.MRGSSocial;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;
import ru.pelraro.mrgservice.utils.optional.Optional;
import ru.pelraro.mrgservice.vk.data.ScopesStorage;
import ru.pelraro.mrgservice.vk.data.Utility;
import ru.pelraro.mrgservice.vk.data.VkTokenStorage;
import ru.pelraro.mrgservice.vk.requests.RqAvatar;
import ru.pelraro.mrgservice.vk.requests.RqDeleteGameRequest;
import ru.pelraro.mrgservice.vk.requests.RqFriends;
import ru.pelraro.mrgservice.vk.requests.RqFriendsForGameRequest;
import ru.pelraro.mrgservice.vk.requests.RqGameRequest;
import ru.pelraro.mrgservice.vk.requests.RqGroup;
import ru.pelraro.mrgservice.vk.requests.RqPostOnWall;
import ru.pelraro.mrgservice.vk.requests.RqUsersInfo;
import ru.pelraro.mrgservice.vk.requests.UpdatePermissions;
import ru.pelraro.mrgservice.vk.ui.VkLoginActivity;

public class MRGSVK implements MRGSAuthentication, MRGSSocial {

    /**
     * Set when the token expires while no external-logout callback is registered, so
     * setOnExternalLogoutCallback can still deliver that event once.
     */
    private boolean pendingExternalLogout;

    private Optional<MRGSAuthentication.ExternalLogoutCallback> externalLogoutCallback =  Optional.empty();
    /**
     * Cached VK token, read from vkTokenStorage at construction and again after login, and emptied
     * by logout. isLoggedIn needs it to be present and valid.
     */
    private Optional<VKAccessToken> optionalToken;
    /**
     * Scopes from the latest UpdatePermissions answer, mirrored to scopesStorage. They are copied
     * into MRGSAuthInfo by getAuthInfo and during login.
     */
    private Optional<List<String>> grantedScopes;

    /**
     * Both storages take the application context from MRGService when the instance is built.
     */
    private ScopesStorage scopesStorage = new ScopesStorage(MRGService.getAppContext());
    private VkTokenStorage vkTokenStorage = new VkTokenStorage(MRGService.getAppContext());

    /**
     * The field is volatile so the double-checked locking in createInstance never lets another
     * thread see a partly constructed object.
     */
    private static volatile MRGSVK instance;

    /**
     * Registered with the VK SDK in the constructor. On expiry it clears the local session first,
     * then either tells the external-logout callback or marks the event as pending.
     */
    private final VKTokenExpiredHandler tokenTracker = new VKTokenExpiredHandler() {
        @Override
        public void onTokenExpired() {
            logout();
            notifyExternalLogout();
        }
    };

    public interface MRGSUserIdsCallback {
        void onSuccess(List<Integer> userIds);

        void onError(MRGSError error);
    }

    public interface MRGSGroupCallback {
        void onSuccess(boolean isMember);
        void onError(MRGSError error);
    }

    /**
     * onSuccess receives the Integer that the wall-post request returns.
     */
    public interface MRGSPostOnWallCallback {
        void onSuccess(int postId);
        void onError(MRGSError error);
    }

    /**
     * A mutable holder passed whole to RqPostOnWall. It is a non-static inner class, so creating
     * one needs an MRGSVK object, as in instance.new MRGSVKPostOnWall().
     */
    public class MRGSVKPostOnWall {
        private String message;
        private String userId;
        private List<String> photoUris;
        private boolean friendsOnly;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public List<String> getPhotoUris() {
            return photoUris;
        }

        public void setPhotoUris(List<String> photoUris) {
            this.photoUris = photoUris;
        }

        public boolean isFriendsOnly() {
            return friendsOnly;
        }

        public void setFriendsOnly(boolean friendsOnly) {
            this.friendsOnly = friendsOnly;
        }
    }

    /**
     * The handler is registered first, then the token and scopes are restored. After that,
     * getCurrentUser with a callback-less proxy refreshes the granted scopes. If no valid token
     * was restored, the proxy's onError runs and does nothing, because it holds no callback.
     */
    public MRGSVK(){
        VK.addTokenExpiredHandler(tokenTracker);
        optionalToken = Optional.ofNullable(vkTokenStorage.load());
        grantedScopes = Optional.ofNullable(scopesStorage.load());
        getCurrentUser(new MRGSUserPermissionsProxy());
    }

    /**
     * Repeated calls return the same object. The lock is taken only while no instance exists yet.
     */
    public static MRGSVK createInstance() {
        if (instance == null) {
            synchronized (MRGSVK.class) {
                if (instance == null) {
                    instance = new MRGSVK();
                }
            }
        }
        return instance;
    }

    /**
     * Logs an error and returns null if createInstance has not run.
     */
    public static MRGSVK getInstance() {
        if (instance == null)
            MRGSLog.error("MRGSVK not initialized!!!");
        return instance;
    }

    /**
     * Writes only to storage, and does nothing if there is no instance. The cached optionalToken
     * changes only when the login proxy reloads it from vkTokenStorage.
     */
    public static void saveAccessToken(VKAccessToken token) {
        MRGSVK mrgsvk = MRGSVK.getInstance();
        if (mrgsvk == null)
            return;
        mrgsvk.vkTokenStorage.save(token);
    }

    @Override
    public void login(MRGSLoginCallback mrgsLoginCallback) {
        // An empty scope list is passed on to VkLoginActivity.
        loginWithScopes(Collections.emptyList(), mrgsLoginCallback);
    }

    @Override
    public void loginWithScopes(final List<String> scopes, MRGSLoginCallback mrgsLoginCallback) {
        // Login needs a foreground activity to start VkLoginActivity. Without one, the error is
        // reported at once on the caller's thread.
        Activity activity = MRGService.instance().getCurrentActivity();
        if (activity == null) {
            mrgsLoginCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "No activity attached"));
            return;
        }
        // The proxy wraps the caller's callback so that the token, user and scopes are refreshed
        // before the caller hears of success.
        VkLoginActivity.start(activity, scopes, new MRGSLoginCallbackProxy(mrgsLoginCallback));
    }

    @Override
    public void logout() {
        // The SDK session, the cached token and scopes, and both storages are cleared together, so
        // isLoggedIn and getAuthInfo both report logged out afterwards.
        VK.logout();
        optionalToken = Optional.empty();
        grantedScopes = Optional.empty();
        vkTokenStorage.reset();
        scopesStorage.reset();
    }

    @Override
    public boolean isLoggedIn() {
        // A token that is present but not valid counts as logged out, even before the expiry
        // handler has run.
        return optionalToken.isPresent() && optionalToken.get().isValid();
    }

    @Override
    public void getCurrentUser(UserCallback userCallback) {
        if (!isLoggedIn()) {
            userCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }
        // The user id comes from the cached token and is passed as a decimal string.
        getUserWithId(String.valueOf(optionalToken.get().getUserId()), userCallback);
    }

    @Override
    public void getUserAvatar(MRGSUser mrgsUser, final MRGSAvatarCallback callback) {
        getUserAvatar(mrgsUser, callback, 0, 0);
    }

    @Override
    public void getUserAvatar(MRGSUser mrgsUser, final MRGSAvatarCallback callback, int width, int height) {
        // The avatar is fetched from the user's avatar URL. Both outcomes are posted to the UI
        // thread, whereas the social methods below pass VK.execute results straight through
        // without this hop.
        new RqAvatar(mrgsUser.getAvatarUrl()).execute(new MRGSAvatarCallback() {
            @Override
            public void onSuccess(final Bitmap avatar) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(avatar);
                    }
                });
            }

            @Override
            public void onError(final MRGSError error) {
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
    public MRGSAuthenticationNetwork getNetwork() {
        return MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte;
    }

    @Override
    public void setOnExternalLogoutCallback(MRGSAuthentication.ExternalLogoutCallback externalLogoutCallback) {
        // If an expiry happened before this call, the new callback is invoked at once on this
        // thread. The flag is then cleared so the event fires only once.
        this.externalLogoutCallback = Optional.of(externalLogoutCallback);
        if (pendingExternalLogout) {
            externalLogoutCallback.onUserLogout(getNetwork());
            pendingExternalLogout = false;
        }
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        // Unlike the callback overload, this returns info even for a present but invalid token. It
        // returns null only when no token is cached at all.
        if (!optionalToken.isPresent()) {
            return null;
        }
        MRGSAuthInfo authInfo = Utility.toAuthInfo(optionalToken.get());
        if (grantedScopes.isPresent()) {
            authInfo.setGrantedScopes(grantedScopes.get());
        }
        return authInfo;
    }

    @Override
    public void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSLog.function();
        // A null callback fails here, before any token check.
        Preconditions.checkNotNull(callback, "callback cannot be null.");
        VKAccessToken token = optionalToken.orElse(null);
        // A missing or invalid token is reported as ERROR_NOT_LOGGED_IN with a null auth info.
        if (token == null || !token.isValid()) {
            callback.accept(null, new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }
        callback.accept(getAuthInfo(), null);
    }

    // MRGSSocial

    @Override
    public void getFriends(final FriendsCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }
        // RqFriends yields MRGSUser objects, which are handed on unchanged.
        VK.execute(
                new RqFriends(),
                new VKApiCallback<List<MRGSUser>>() {
                    @Override
                    public void success(List<MRGSUser> users) {
                        callback.onSuccess(users);
                    }

                    @Override
                    public void fail(Exception error) {
                        callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, error.getMessage()));
                    }
                }
        );
    }

    @Override
    public void getUserWithId(String userId, final UserCallback userCallback) {
        if (!isLoggedIn()) {
            userCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }
        VKApiCallback<List<MRGSUser>> callback = new VKApiCallback<List<MRGSUser>>() {
            @Override
            public void success(List<MRGSUser> users) {
                // The request asks about a single id, and only the first element of the answer is
                // reported.
                userCallback.onSuccess(users.get(0));
            }

            @Override
            public void fail(Exception error) {
                userCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API,
                        error.getMessage()));
            }
        };
        VK.execute(new RqUsersInfo(userId), callback);
    }

    @Override
    public void getUsersWithId(List<String> uids, final FriendsCallback friendsCallback) {
        if (!isLoggedIn()) {
            friendsCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }
        VKApiCallback<List<MRGSUser>> callback = new VKApiCallback<List<MRGSUser>>() {
            @Override
            public void success(List<MRGSUser> users) {
                friendsCallback.onSuccess(users);
            }

            @Override
            public void fail(Exception error) {
                friendsCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API,
                        error.getMessage()));
            }
        };
        // The same users request, built from the whole id list. The answer list is passed on
        // as-is.
        VK.execute(new RqUsersInfo(uids), callback);
    }

    @Override
    public void sendGameRequest(String bridgeTitle, String appInvitationRequestDescr, boolean selectUsers,
                                final GameRequestResultCallback gameRequestResultCallback) {
        // This overload, which has no friend list, always fails with ERROR_DEVELOPER.
        gameRequestResultCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "Not supported in VK"));

    }

    @Override
    public void sendGameRequest(final String bridgeTitle, String appInvitationRequestDescr, boolean selectUsers,
                                final List<String> friends, final GameRequestResultCallback gameRequestResultCallback) {
        if (!isLoggedIn()) {
            gameRequestResultCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }
        // One request per friend; once all are answered the friends sent to are reported, or the
        // first error when none was sent. An empty list is answered at once.
        final List<String> sent = new ArrayList<>();
        final List<Exception> errors = new ArrayList<>();
        // After the immediate onSuccess for an empty list, the loop runs zero times, so the
        // callback fires exactly once.
        if (friends.isEmpty()) {
            gameRequestResultCallback.onSuccess(sent);
        }
        for (final String friend : friends) {
            // Each friend id goes through Integer.parseInt. A non-numeric id throws
            // NumberFormatException on the caller's thread, and any requests already started for
            // earlier friends still run.
            VK.execute(
                    new RqGameRequest(
                            Integer.parseInt(friend),
                            appInvitationRequestDescr,
                            selectUsers
                    ),
                    new VKApiCallback<Integer>() {
                        @Override
                        public void success(Integer result) {
                            sent.add(friend);
                            answered();
                        }
                        @Override
                        public void fail(Exception error) {
                            errors.add(error);
                            answered();
                        }

                        private void answered() {
                            // Each answer adds to one of the two lists, and only the answer that
                            // brings their combined size up to friends.size() reports. For
                            // example, with 3 friends, 2 successes and 1 failure, the third answer
                            // calls onSuccess with the 2 ids. With 3 failures, onError carries the
                            // first failure's message.
                            if (sent.size() + errors.size() < friends.size()) {
                                return;
                            }
                            if (sent.isEmpty()) {
                                gameRequestResultCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, errors.get(0).getMessage()));
                            } else {
                                gameRequestResultCallback.onSuccess(sent);
                            }
                        }
                    }
            );
        }
    }

    @Override
    public void getGameRequests(GameRequestCallback requestsCallback) {
        // Always fails with ERROR_DEVELOPER, without a login check.
        requestsCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "Not supported in VK"));
    }

    @Override
    public void deleteGameRequest(String requestId, final GameRequestDeleteCallback deleteCallback) {
        if (!isLoggedIn()) {
            deleteCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }
        VK.execute(
                new RqDeleteGameRequest(),
                new VKApiCallback<Integer>() {
                    @Override
                    public void success(Integer responseCount) {
                        // Success is reported whatever count the request returns.
                        deleteCallback.onSuccess();
                    }

                    @Override
                    public void fail(Exception error) {
                        deleteCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, error.getMessage()));
                    }
                }
        );
    }

    public void postOnWall(final MRGSVKPostOnWall mrgsvkPostOnWall, final MRGSPostOnWallCallback mrgsPostOnWallCallback) {
        if (!isLoggedIn()) {
            mrgsPostOnWallCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }
        // The request is built from the holder's fields, and the Integer it returns is passed on
        // as the post id.
        VK.execute(
                new RqPostOnWall(mrgsvkPostOnWall),
                new VKApiCallback<Integer>() {
                    @Override
                    public void success(Integer result) {
                        mrgsPostOnWallCallback.onSuccess(result);
                    }

                    @Override
                    public void fail(Exception error) {
                        mrgsPostOnWallCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, error.getMessage()));
                    }
                }
        );
    }

    public void getFriendsForInvite(final MRGSUserIdsCallback mrgsUserIdsCallback) {
        if (!isLoggedIn()) {
            mrgsUserIdsCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }
        // forInvite and forRequest build different friend-list requests, and both report plain
        // Integer user ids.
        VK.execute(
                RqFriendsForGameRequest.forInvite(),
                new VKApiCallback<List<Integer>>() {
                    @Override
                    public void success(List<Integer> result) {
                        mrgsUserIdsCallback.onSuccess(result);
                    }

                    @Override
                    public void fail(Exception error) {
                        mrgsUserIdsCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, error.getMessage()));
                    }
                }
        );
    }

    public void getFriendsForGameRequest(final MRGSUserIdsCallback mrgsUserIdsCallback) {
        if (!isLoggedIn()) {
            mrgsUserIdsCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }
        VK.execute(
                RqFriendsForGameRequest.forRequest(),
                new VKApiCallback<List<Integer>>() {
                    @Override
                    public void success(List<Integer> result) {
                        mrgsUserIdsCallback.onSuccess(result);
                    }

                    @Override
                    public void fail(Exception error) {
                        mrgsUserIdsCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, error.getMessage()));
                    }
                }
        );
    }

    public void isGroupMember(String groupId, final MRGSGroupCallback groupCallback) {
        // The three group operations share executeGroupRequest. The Boolean each RqGroup request
        // yields is handed on as isMember.
        executeGroupRequest(RqGroup.isGroupMember(groupId), groupCallback);
    }

    public void joinGroup(String groupId, final MRGSGroupCallback groupCallback) {
        executeGroupRequest(RqGroup.joinGroup(groupId), groupCallback);
    }

    public void leaveGroup(String groupId, final MRGSGroupCallback groupCallback) {
        executeGroupRequest(RqGroup.leaveGroup(groupId), groupCallback);
    }

    private void executeGroupRequest(RqGroup request, final MRGSGroupCallback groupCallback) {
        if (!isLoggedIn()) {
            groupCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }
        VK.execute(
                request,
                new VKApiCallback<Boolean>() {
                    @Override
                    public void success(Boolean isMember) {
                        groupCallback.onSuccess(isMember);
                    }

                    @Override
                    public void fail(Exception error) {
                        groupCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, error.getMessage()));
                    }
                }
        );
    }

    /**
     * Delivers the logout now if a callback is registered. Otherwise it sets pendingExternalLogout
     * for the next registration.
     */
    private void notifyExternalLogout() {
        if (externalLogoutCallback.isPresent()) {
            externalLogoutCallback.get().onUserLogout(getNetwork());
        } else {
            pendingExternalLogout = true;
        }
    }

    /**
     * Sits between VkLoginActivity and the caller's callback and finishes the login state before
     * reporting.
     */
    private class MRGSLoginCallbackProxy implements MRGSLoginCallback {
        private final MRGSLoginCallback callback;

        MRGSLoginCallbackProxy(MRGSLoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(final MRGSCredentials credentials) {
            // The cached token is reloaded from storage so that getCurrentUser, called next, sees
            // the new session.
            optionalToken = Optional.ofNullable(vkTokenStorage.load());
            // The chain is: fetch the user, then UpdatePermissions through the permissions proxy,
            // and only then this callback, so grantedScopes is already filled in.
            getCurrentUser(new MRGSUserPermissionsProxy(new UserCallback() {
                @Override
                public void onSuccess(MRGSUser user) {
                    credentials.setUser(user);
                    credentials.setUserId(user.userId());
                    final MRGSAuthInfo authInfo = credentials.getAuthInfo();
                    // Scopes are copied into the auth info only when both are present. Otherwise
                    // the credentials keep whatever auth info they already had.
                    if (authInfo != null && grantedScopes.isPresent()) {
                        authInfo.setGrantedScopes(grantedScopes.get());
                        credentials.setAuthInfo(authInfo);
                    }

                    // The caller's callback always runs on the UI thread, for success and for
                    // error.
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(credentials);
                        }
                    });
                }

                @Override
                public void onError(final MRGSError mrgsError) {
                    // The token VkLoginActivity saved is dropped, so a failed login leaves no session.
                    logout();
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(mrgsError);
                        }
                    });
                }
            }));
        }

        @Override
        public void onError(final MRGSError mrgsError) {
            // A login that fails before any token is used leaves storage untouched and only
            // forwards the error.
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(mrgsError);
                }
            });
        }
    }

    /**
     * After a user is fetched, asks VK which scopes that user granted, stores them in memory and
     * in storage, then passes the user on. The no-argument form is used at construction to refresh
     * the scopes silently.
     */
    private class MRGSUserPermissionsProxy implements UserCallback {
        private final UserCallback callback;

        private MRGSUserPermissionsProxy() {
            this(null);
        }

        private MRGSUserPermissionsProxy(UserCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(final MRGSUser user) {
            VK.execute(
                    new UpdatePermissions(user.userId()),
                    new VKApiCallback<List<String>>() {
                        @Override
                        public void success(List<String> scopes) {
                            // A null answer empties grantedScopes, so getAuthInfo then leaves the
                            // scopes unset.
                            grantedScopes = Optional.ofNullable(scopes);
                            scopesStorage.save(scopes);
                            if (callback != null) {
                                callback.onSuccess(user);
                            }
                        }

                        @Override
                        public void fail(Exception error) {
                            // On failure, grantedScopes and scopesStorage keep their previous
                            // values and only the error is forwarded.
                            if (callback != null) {
                                callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, error.getMessage()));
                            }
                        }
                    }
            );
        }

        @Override
        public void onError(MRGSError error) {
            // With no wrapped callback, for example when the constructor calls while logged out,
            // the error is dropped.
            if (callback != null) {
                callback.onError(error);
            }
        }
    }

    /**
     * Fixed display name of this SDK integration.
     */
    public static String getSdkName() {
        return "VKontakte";
    }

}
