/*
 * Implements the Facebook network for cloud-gaming sessions. Login first brings up the cloud login
 * handler with growing timeouts, then resolves the current user and turns it into login
 * credentials through UserInfoInterceptor. Most data calls read the SDK's current access token,
 * convert it with TokenUtils, run a request object and hand its result back through the UI thread,
 * while every not-logged-in check answers on the caller's thread. The currentUser cache is shared
 * between login, getCurrentUser and the user request callback, and the retry counter is shared
 * between login calls.
 */
package ru.pelraro.mrgservice.facebook.cloud;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.gamingservices.GameRequestDialog;
import com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSSocial;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.facebook.Facebook;
import ru.pelraro.mrgservice.facebook.api.AvatarRequest;
import ru.pelraro.mrgservice.facebook.api.DeleteGameRequest;
import ru.pelraro.mrgservice.facebook.api.FriendsRequest;
import ru.pelraro.mrgservice.facebook.api.GameRequests;
import ru.pelraro.mrgservice.facebook.api.UserRequest;
import ru.pelraro.mrgservice.facebook.mobile.data.AppSettings;
import ru.pelraro.mrgservice.facebook.mobile.data.Token;
import ru.pelraro.mrgservice.internal.utils.Preconditions;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;

/**
 * Facebook login backed by the cloud gaming login handler; logout and external logout callbacks
 * are not supported, and the current user is cached while the session's player stays the same.
 */
public class FacebookCould implements Facebook {
    private static final String TAG = FacebookCould.class.getSimpleName();

    /**
     * Number of failed init attempts allowed before login reports an error; with 60-second steps
     * the timeouts tried are 60, 120 and 180 seconds.
     */
    private static final int MAX_TRY = 3;
    private static final int DEFAULT_TIMEOUT_IN_SEC = 60;

    /**
     * Failed init attempts so far. It lives on the instance, so it carries across login calls and
     * is reset to zero only once the third failure has been reported.
     */
    private int currentTry = 0;

    private final AppSettings appSettings;
    /**
     * Filled by the last successful user request; later getCurrentUser calls return this user
     * without a new request while it is still the session's player.
     */
    private MRGSUser currentUser = null;

    public FacebookCould(AppSettings appSettings) {
        this.appSettings = appSettings;
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        MRGSLog.function();
        // Delegates with an empty scope list, so both login entry points share the same cloud init
        // retry loop.
        loginWithScopes(Collections.<String>emptyList(), callback);
    }

    @Override
    public void loginWithScopes(List<String> scopes, MRGSLoginCallback callback) {
        MRGSLog.function();

        // Each retry waits one timeout step longer than the previous one
        while (!CloudGameLoginHandler.isRunningInCloud() && currentTry < MAX_TRY) {
            try {
                // Timeout grows with the failure count: try 0 waits 60 s, try 1 waits 120 s, try 2
                // waits 180 s.
                CloudGameLoginHandler.init(MRGService.getAppContext(), DEFAULT_TIMEOUT_IN_SEC + (currentTry * DEFAULT_TIMEOUT_IN_SEC));
            } catch (FacebookException e) {
                // Only a thrown FacebookException counts as a failure; a normal return loops back
                // so the while condition checks again whether the app now runs in the cloud.
                currentTry++;

                if (currentTry >= MAX_TRY) {
                    MRGSLog.d(TAG + " login failed: " + e);
                    // Reset before reporting so the next login call starts again from the
                    // 60-second timeout.
                    currentTry = 0;
                    MRGSError error = new MRGSError(MRGSAuthenticationModule.ERROR_AUTH, e.getMessage());
                    // The error carries the SDK exception's message under ERROR_AUTH, and a null
                    // callback is tolerated on this path.
                    if (callback != null) {
                        callback.onError(error);
                    }
                    return;
                } else {
                    MRGSLog.d(TAG + " login failed, step: " + currentTry);
                }
                // Reached only for the first and second failures, since the third one returns
                // above.
                MRGSLog.d(TAG + " login failed: " + e);
            }
        }
        // Auth info is read once here, before the user lookup, and that snapshot goes into the
        // credentials; it is null if the SDK holds no token at this point. A cached user for the
        // same player skips the network request.
        getCurrentUser(new UserInfoInterceptor(callback, getAuthInfo()));
    }

    @Override
    public void logout() {
        // Does nothing beyond logging, so the SDK token and the cached currentUser stay as they
        // are.
        MRGSLog.d(TAG + " logout not supported.");
    }

    @Override
    public boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Logged in means a token exists and has not expired; getAuthInfo below checks only that a
        // token exists, so it still returns info for an expired one.
        return accessToken != null && !accessToken.isExpired();
    }

    @Override
    public void setOnExternalLogoutCallback(MRGSAuthentication.ExternalLogoutCallback callback) {
        MRGSLog.d(TAG + " setOnExternalLogoutCallback not supported.");
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            // Callers treat null as not logged in, as getAuthInfo(BiConsumer) and
            // sendUserInfoToMRGS do.
            return null;
        }
        String token = accessToken.getToken();
        // Expiry is passed as epoch seconds from the token's Date, as for the other networks.
        long expires = accessToken.getExpires().getTime() / 1000;
        MRGSAuthInfo authInfo = new MRGSAuthInfo(getNetwork(), token, "", expires);
        // Granted scopes are a new list copied from the token's permission set.
        authInfo.setGrantedScopes(new ArrayList<>(accessToken.getPermissions()));
        return authInfo;
    }

    @Override
    public void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSLog.function();

        // A null callback is rejected before any token lookup.
        Preconditions.checkNotNull(callback, "callback cannot be null.");

        // Answers synchronously on the caller's thread, with exactly one of the two arguments
        // non-null.
        MRGSAuthInfo authInfo = getAuthInfo();
        if (authInfo != null) {
            callback.accept(authInfo, null);
        } else {
            MRGSLog.d(TAG + " getCurrentUser failed: User not logged in");
            callback.accept(null, new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
        }
    }

    @Override
    public void getCurrentUser(final MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();

        // This error and the cache hit below reach the callback synchronously on the caller's
        // thread; only the network path is posted to the UI thread.
        if (!isLoggedIn()) {
            MRGSLog.d(TAG + " getCurrentUser failed: User not logged in");
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        // Read into a local so the null check and the id comparison see the same object. Example:
        // once player A's token is replaced by player B's, the ids differ and a fresh request is
        // made.
        MRGSUser cachedUser = currentUser;
        if (cachedUser != null && cachedUser.userId().equals(AccessToken.getCurrentAccessToken().getUserId())) {
            callback.onSuccess(cachedUser);
        } else {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            new UserRequest(TokenUtils.from(accessToken), accessToken.getUserId()).execute(new UserRequest.UserRequestCallback() {
                @Override
                public void onSuccess(final MRGSUser userInfo) {
                    MRGSLog.d(TAG + " getCurrentUser success: " + userInfo);
                    // The cache is set on the request's callback thread before the user callback
                    // is posted, so a getCurrentUser call made from inside that callback already
                    // hits the cache.
                    currentUser = userInfo;
                    // Also runs before the user callback is posted, so user info reaches
                    // MRGSSocial first.
                    sendUserInfoToMRGS(userInfo);
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(userInfo);
                        }
                    });
                }

                @Override
                public void onError(final MRGSError error) {
                    // Errors leave the cached user untouched.
                    MRGSLog.d(TAG + " getCurrentUser failed: " + error);
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(error);
                        }
                    });
                }
            });
        }
    }

    private void sendUserInfoToMRGS(final MRGSUser mrgsUser) {
        MRGSLog.function();
        MRGSAuthInfo authInfo = getAuthInfo();
        // Without a token nothing is sent, so no user bundle goes out without its auth info.
        if (authInfo != null) {
            Bundle userBundle = mrgsUser.toBundle("facebook");
            // Bundle.putAll overwrites keys, so an auth info key with the same name as a user key
            // wins.
            userBundle.putAll(authInfo.toBundle());
            MRGSSocial.setUserInfo(userBundle);
            MRGSLog.d(TAG + "sendUserInfoToMRGS completed");
        }
    }

    @Override
    public void getUserAvatar(MRGSUser user, final MRGSAvatarCallback callback) {
        // Checked before touching the token, because TokenUtils.from dereferences it.
        if (!isLoggedIn()) {
            MRGSLog.d(TAG + " getCurrentUser failed: User not logged in");
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }
        // The token is converted only to learn whether this is a game login, which the avatar
        // request needs.
        Token token = TokenUtils.from(AccessToken.getCurrentAccessToken());
        getUserAvatar(new AvatarRequest(user.userId(),token.isGameLogin()), callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, final MRGSAvatarCallback callback, int width, int height) {
        // Same check and token conversion as the overload above; only the requested size differs.
        if (!isLoggedIn()) {
            MRGSLog.d(TAG + " getCurrentUser failed: User not logged in");
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }
        Token token = TokenUtils.from(AccessToken.getCurrentAccessToken());
        getUserAvatar(new AvatarRequest(user.userId(), width, height, token.isGameLogin()), callback);
    }

    /**
     * Shared by both public avatar methods: runs the request and moves both outcomes onto the UI
     * thread. It does no login check itself, so callers must do that first.
     */
    private void getUserAvatar(AvatarRequest request, final MRGSAvatarCallback callback) {
        request.execute(new MRGSAvatarCallback() {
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
        return MRGSAuthenticationNetwork.MRGSAuthenticationNetworkFacebook;
    }

    @Override
    public void getUserWithId(String id, final MRGSAuthentication.UserCallback callback) {
        if (!isLoggedIn()) {
            // Uses a shorter message than the other checks, but the same error code.
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "Not logged in"));
            return;
        }
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Unlike getCurrentUser, this neither reads nor fills the cache and sends nothing to
        // MRGSSocial.
        new UserRequest(TokenUtils.from(accessToken), id).execute(new UserRequest.UserRequestCallback() {
            @Override
            public void onSuccess(final MRGSUser userInfo) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(userInfo);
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
    public void getUsersWithId(final List<String> ids, final ru.pelraro.mrgservice.social.MRGSSocial.FriendsCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "Not logged in"));
            return;
        }

        // Ids are resolved from the friend list instead of one request per id, so an id that is
        // not a friend is left out of the result without an error.
        getFriends(new ru.pelraro.mrgservice.social.MRGSSocial.FriendsCallback() {
            @Override
            public void onSuccess(List<MRGSUser> friends) {
                // Keeps friend-list order, and the capacity is only a hint. Example: ids [a, x]
                // with friends [b, a] gives [a]; an id listed twice still yields its user once.
                List<MRGSUser> result = new ArrayList<MRGSUser>(ids.size());
                for (MRGSUser user : friends) {
                    if (ids.contains(user.userId())) {
                        result.add(user);
                    }
                }
                // Runs on the UI thread, because getFriends posts its callbacks there.
                callback.onSuccess(result);
            }

            @Override
            public void onError(MRGSError error) {
                // Errors from getFriends, including its own login check, pass through unchanged.
                callback.onError(error);
            }
        });
    }

    @Override
    public void getFriends(final ru.pelraro.mrgservice.social.MRGSSocial.FriendsCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        // Both outcomes are posted to the UI thread before the caller's callback runs.
        final FriendsRequest.FriendsRequestCallback friendsCallback = new FriendsRequest.FriendsRequestCallback() {
            @Override
            public void onSuccess(final List<MRGSUser> friends) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(friends);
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
        };

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // The friends request is built from the token read at call time, after the login check.
        new FriendsRequest(TokenUtils.from(accessToken)).execute(friendsCallback);
    }

    @Override
    public void sendGameRequest(String title, String message, boolean onlyNonUsers, final ru.pelraro.mrgservice.social.MRGSSocial.GameRequestResultCallback callback) {
        // Sends no preset recipients; the content gets an empty list.
        sendGameRequest(title, message, onlyNonUsers, Collections.<String>emptyList(), callback);
    }

    @Override
    public void sendGameRequest(String title, String message, boolean onlyNonUsers, List<String> recipients, final ru.pelraro.mrgservice.social.MRGSSocial.GameRequestResultCallback callback) {
        // The dialog needs a hosting activity; with none the call fails at once with
        // ERROR_DEVELOPER.
        Activity activity = MRGService.instance().getCurrentActivity();

        if (activity == null) {
            if (callback != null) {
                callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "No activity attached"));
            }
            return;
        }
        final GameRequestDialog gameRequestDialog = new GameRequestDialog(activity);

        // These callbacks call the caller's callback directly rather than posting to the UI
        // thread, and each one allows a null callback.
        gameRequestDialog.registerCallback(CallbackManager.Factory.create(), new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                if (callback != null) {
                    // Success reports the recipient ids the dialog returned.
                    callback.onSuccess(result.getRequestRecipients());
                }
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    // Cancelling arrives as an error with ERROR_USER_CANCELED, so callers tell it
                    // apart from failures only by the error code.
                    callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_USER_CANCELED, "User cancel"));
                }
            }

            @Override
            public void onError(FacebookException error) {
                MRGSLog.d("FriendFinderDialog error: " + error);
                String errorText = error.getMessage();

                if (callback != null) {
                    // SDK errors map to ERROR_DEVELOPER and carry the exception message.
                    callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, errorText));
                }
            }
        });

        // The title and the message go to the dialog as they are.
        // Without the non-players flag no filter is set, so every friend can be invited.
        final GameRequestContent gameRequestContent = new GameRequestContent.Builder()
                .setTitle(title)
                .setMessage(message)
                .setActionType(GameRequestContent.ActionType.INVITE)
                .setRecipients(recipients)
                .setFilters(onlyNonUsers ? GameRequestContent.Filters.APP_NON_USERS : null)
                .build();

        // Shown after the callback is registered, so the dialog's result has a handler.
        gameRequestDialog.show(gameRequestContent);
    }

    @Override
    public void getGameRequests(final ru.pelraro.mrgservice.social.MRGSSocial.GameRequestCallback callback) {
        if (!isLoggedIn()) {
            // No login check is needed for the dialog path above, but reading requests needs a
            // valid token.
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Both outcomes are posted to the UI thread, as with the other request-backed calls.
        new GameRequests(TokenUtils.from(accessToken)).execute(new ru.pelraro.mrgservice.social.MRGSSocial.GameRequestCallback() {
            @Override
            public void onSuccess(final MRGSList requests) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(requests);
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
    public void deleteGameRequest(String requestId, final ru.pelraro.mrgservice.social.MRGSSocial.GameRequestDeleteCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // The request id goes to the delete request as given; success carries no data.
        new DeleteGameRequest(TokenUtils.from(accessToken), requestId).execute(new ru.pelraro.mrgservice.social.MRGSSocial.GameRequestDeleteCallback() {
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
    public AppSettings getAppSettings() {
        return appSettings;
    }
}
