/*
 * Handles Amazon sign-in through Amazon's AuthorizationManager and keeps the resulting auth info
 * both in memory and in storage keyed by the constructor string. A login goes from loginWithScopes
 * to authorize, then to authorizeListener, which stores the token and fetches the profile through
 * getCurrentUser; UserCallbackInterceptor then turns the profile into credentials for the caller.
 * A refresh calls getToken, and callers that ask while one is already running share its result
 * through authInfoCallbacks. A refresh that fails clears the token and raises the external logout
 * callback, or remembers to raise it once one is set. Expiry is always set locally to one hour
 * after the token is received.
 */
package ru.pelraro.mrgservice.amazon;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.AuthInfoStorage;
import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSSocial;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.internal.AuthInfoUtils;
import ru.pelraro.mrgservice.internal.utils.Consumers;
import ru.pelraro.mrgservice.internal.utils.Preconditions;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSAmazon implements MRGSAuthentication {

  /**
   * This listener is registered on requestContext and receives the result of every authorize call.
   * Each branch reports to the latest login callback; if none is set, errors and cancels are
   * dropped, but a success still stores the token.
   */
  private final AuthorizeListener authorizeListener = new AuthorizeListener() {
    @Override
    public void onSuccess(AuthorizeResult authorizeResult) {
      MRGSAuthInfo authInfo = authInfoFromAuthorizeResult(authorizeResult);
      // The token must be stored before getCurrentUser runs, because sendUserInfoToMRGS reads
      // authInfoOptional with get() and would fail on an empty value. A failed fetch drops it again.
      setToken(authInfo);
      MRGSSocial.onLogin("amazon");
      // A profile fetch that fails makes the interceptor clear the token that was just saved.
      if (loginCallbackOptional.isPresent()) {
        getCurrentUser(new UserCallbackInterceptor(
            loginCallbackOptional.get(),
            authInfo));
      }
    }

    @Override
    public void onError(final AuthError authError) {
      if (loginCallbackOptional.isPresent()) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
          @Override
          public void run() {
            loginCallbackOptional.get().onError(new MRGSError(authError.getType().value(), authError.getMessage()));
          }
        });
      }
    }

    @Override
    public void onCancel(AuthCancellation authCancellation) {
      if (loginCallbackOptional.isPresent()) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
          @Override
          public void run() {
            loginCallbackOptional.get().onError(new MRGSError(MRGSAuthenticationModule.ERROR_USER_CANCELED, "User canceled login"));
          }
        });
      }
    }
  };

  /**
   * The field is volatile so that the double-checked locking in createInstance publishes a fully
   * built instance.
   */
  private static volatile MRGSAmazon instance;

  /**
   * Only the first call uses the key; later calls return the existing instance and ignore their
   * argument.
   */
  public static MRGSAmazon createInstance(String key) {
    if (instance == null) {
      synchronized (MRGSAmazon.class) {
        if (instance == null) {
          instance = new MRGSAmazon(key);
        }
      }
    }
    return instance;
  }

  /**
   * Returns null, after logging, if createInstance has not run yet.
   */
  public static MRGSAmazon getInstance() {
    if (instance == null) {
      MRGSLog.error("MRGSAmazon not initialized!!!");
    }
    return instance;
  }

  /**
   * Passed to AuthInfoStorage.createAmazonStorage on every save, clear and load, so all three use
   * the same storage.
   */
  private final String encryptString;
  private Optional<MRGSLoginCallback> loginCallbackOptional = Optional.empty();
  private Optional<ExternalLogoutCallback> externalLogoutCallback = Optional.empty();
  /**
   * Holds the consumers waiting on a refresh; a non-empty list means a getToken call is already
   * running.
   */
  private final List<BiConsumer<MRGSAuthInfo, MRGSError>> authInfoCallbacks = new ArrayList<>();
  /**
   * Set when a logout is detected before any external logout callback exists, so that the event
   * can be delivered later.
   */
  private boolean pendingExternalLogout;
  private final RequestContext requestContext = RequestContext.create(MRGService.getAppContext());
  /**
   * Starts with profile and postal_code. loginWithScopes only adds to it, so scopes build up over
   * logins and refreshes ask for all of them.
   */
  private final Set<String> scopes = new HashSet<>();

  private Optional<MRGSAuthInfo> authInfoOptional;

  private MRGSAmazon(String encryptString) {
    this.encryptString = encryptString;
    scopes.addAll(Arrays.asList("profile", "postal_code"));
    // The listener must be registered before any authorize call, because authorize results arrive
    // only through requestContext.
    requestContext.registerListener(authorizeListener);

    // Restores the saved session. If it is unexpired, a refresh runs right away with a consumer
    // that ignores the result.
    authInfoOptional = loadToken();
    if (isLoggedIn()) {
      refreshToken(Consumers.emptyBiConsumer());
    }
  }

  @Override
  public void login(MRGSLoginCallback loginCallback) {
    loginWithScopes(Collections.emptyList(), loginCallback);
  }

  @Override
  public void loginWithScopes(List<String> scopes, MRGSLoginCallback loginCallback) {
    // A null list is allowed; the set absorbs duplicate scopes.
    if (scopes != null) {
      this.scopes.addAll(scopes);
    }
    // Replaces any earlier callback, so the result of an authorize still in progress reaches the
    // newest caller.
    this.loginCallbackOptional = Optional.of(loginCallback);
    Scope[] scopesArray = getScopes(this.scopes);
    AuthorizationManager.authorize(new AuthorizeRequest.Builder(requestContext).addScopes(scopesArray).build());
  }

  @Override
  public void logout() {
    // Only a successful sign-out clears the token; on error the session stays in memory and in
    // storage.
    AuthorizationManager.signOut(MRGService.getAppContext(), new Listener<Void, AuthError>() {
      @Override
      public void onSuccess(Void aVoid) {
        // Clears the stored copy too, so the next start does not restore the session.
        resetToken();
      }

      @Override
      public void onError(AuthError authError) {
        MRGSLog.error("MRGSAmazon error logout" + authError);
      }
    });
  }

  @Override
  public boolean isLoggedIn() {
    // An expired token counts as logged out but stays stored until a refresh or logout clears it.
    MRGSAuthInfo authInfo = authInfoOptional.orElse(null);
    return authInfo != null && !AuthInfoUtils.isExpired(authInfo);
  }

  @Override
  public void setOnExternalLogoutCallback(ExternalLogoutCallback callback) {
    externalLogoutCallback = Optional.of(callback);
    // A pending logout is replayed once, at once, on the caller's thread, and the flag is then
    // cleared.
    if (this.pendingExternalLogout) {
      externalLogoutCallback.get().onUserLogout(getNetwork());
      pendingExternalLogout = false;
    }
  }

  @Override
  public MRGSAuthInfo getAuthInfo() {
    // Returns the cached value without refreshing it, so the value may already be expired.
    return authInfoOptional.isPresent() ? authInfoOptional.get() : null;
  }

  @Override
  public void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> callback) {
    MRGSLog.function();
    Preconditions.checkNotNull(callback, "callback cannot be null.");
    // When no network call is needed, the callback runs at once on the caller's thread; otherwise
    // it runs from the getToken listener.
    refreshToken(callback);
  }

  @Deprecated
  public void tryUpdateToken() {
    refreshToken(Consumers.emptyBiConsumer());
  }

  /**
   * There are three outcomes: no token gives a not-logged-in error at once, a fresh token is
   * returned at once, and a token close to expiry causes a shared getToken call.
   */
  private void refreshToken(BiConsumer<MRGSAuthInfo, MRGSError> consumer) {
    MRGSAuthInfo authInfo = authInfoOptional.orElse(null);
    if (authInfo == null) {
      MRGSLog.d("MRGSAmazon skip refresh token, cause: user is logout.");
      consumer.accept(null, new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
      return;
    }

    if (!AuthInfoUtils.isAlmostExpired(authInfo)) {
      MRGSLog.d("MRGSAmazon skip refresh token, cause: Auth data is up-to-date.");
      consumer.accept(authInfo, null);
      return;
    }

    boolean inProgress;
    // The check and the add happen under one lock, so only the first caller starts getToken. For
    // example, two calls made during a refresh lead to one request, and both consumers get the
    // same result.
    synchronized (authInfoCallbacks) {
      inProgress = !authInfoCallbacks.isEmpty();
      authInfoCallbacks.add(consumer);
    }
    if (inProgress) {
      return;
    }

    Scope[] scopesArray = getScopes(scopes);
    AuthorizationManager.getToken(MRGService.getAppContext(), scopesArray, new Listener<AuthorizeResult, AuthError>() {
      @Override
      public void onSuccess(AuthorizeResult authorizeResult) {
        // A result with no access token is treated as a sign-out: the token is cleared, the logout
        // is announced, and the queued consumers get a not-logged-in error.
        if (authorizeResult.getAccessToken() != null) {
          MRGSAuthInfo authInfo = authInfoFromAuthorizeResult(authorizeResult);
          setToken(authInfo);
          notifyRefreshToken(authInfo, null);
        } else {
          resetToken();
          notifyAboutLogout();
          MRGSError error = new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in");
          notifyRefreshToken(null, error);
        }
      }

      @Override
      public void onError(AuthError authError) {
        MRGSLog.d("MRGSAmazon#getToken error: " + authError);
        // Any getToken error is also treated as a logout, not as a retryable failure.
        resetToken();
        notifyAboutLogout();
        MRGSError error = new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in");
        notifyRefreshToken(null, error);
      }
    });
  }

  private void notifyRefreshToken(MRGSAuthInfo authInfo, MRGSError error) {
    synchronized (authInfoCallbacks) {
      // The list is copied and cleared before the callbacks run, so a callback that calls
      // refreshToken again starts a new cycle instead of changing the list being iterated. The
      // callbacks still run while the lock is held.
      List<BiConsumer<MRGSAuthInfo, MRGSError>> callbacks = new ArrayList<>(authInfoCallbacks);
      authInfoCallbacks.clear();
      for (BiConsumer<MRGSAuthInfo, MRGSError> callback : callbacks) {
        callback.accept(authInfo, error);
      }
    }
  }

  @Override
  public void getCurrentUser(final UserCallback callback) {
    if (!isLoggedIn()) {
      // This error reaches the caller synchronously, while the fetch results below are posted to
      // the UI thread.
      callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
      return;
    }
    User.fetch(MRGService.getAppContext(), new Listener<User, AuthError>() {
      @Override
      public void onSuccess(User user) {
        String userName = user.getUserName();
        user.getUserEmail();
        String userId = user.getUserId();
        String postalCode = user.getUserPostalCode();

        final MRGSUser mrgsUser = new MRGSUser(getNetwork());
        // The user name goes into the second of the five name arguments, and the other four are
        // empty.
        mrgsUser.setName("", userName, "", "", "");
        mrgsUser.setId(userId);
        mrgsUser.setLocation(postalCode);

        // Requires a stored token, which the login check above ensures.
        sendUserInfoToMRGS(mrgsUser);
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
          @Override
          public void run() {
            callback.onSuccess(mrgsUser);
          }
        });
      }

      @Override
      public void onError(final AuthError authError) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
          @Override
          public void run() {
            callback.onError(new MRGSError(authError.getType().value(), authError.getMessage()));
          }
        });
      }
    });
  }

  @Override
  public void getUserAvatar(MRGSUser mrgsUser, MRGSAvatarCallback callback) {
    // Delegates with a size of 0 by 0; the overload fails whatever the size.
    getUserAvatar(mrgsUser, callback, 0, 0);
  }

  @Override
  public void getUserAvatar(MRGSUser mrgsUser, MRGSAvatarCallback callback, int w, int h) {
    // Always reports ERROR_DEVELOPER and makes no network call.
    callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "Avatar not supported for Amazon login"));
  }

  @Override
  public MRGSAuthenticationNetwork getNetwork() {
    return MRGSAuthenticationNetwork.MRGSAuthenticationNetworkAmazon;
  }

  /**
   * Called only from refresh failures; an explicit logout() never reaches here.
   */
  private void notifyAboutLogout() {
    if (externalLogoutCallback.isPresent()) {
      externalLogoutCallback.get().onUserLogout(getNetwork());
    } else {
      pendingExternalLogout = true;
    }
  }

  private Scope[] getScopes(Collection<String> collection) {
    // Builds the array in the collection's iteration order, which for a HashSet is unspecified.
    Scope[] scopes = new Scope[collection.size()];
    int i = 0;
    for (String scope : collection) {
      scopes[i] = new Scope(scope);
      i++;
    }
    return scopes;
  }

  private MRGSAuthInfo authInfoFromAuthorizeResult(AuthorizeResult authorizeResult) {
    // Ignores any lifetime reported by Amazon and adds 3600 to the current time; for example, 1000
    // gives 4600.
    final long expire = MRGS.timeUnix() + TimeUnit.HOURS.toSeconds(1);
    // Left empty here; the credentials get their user id from the fetched profile in
    // UserCallbackInterceptor.
    String userId = "";
    return new MRGSAuthInfo(
        getNetwork(),
        authorizeResult.getAccessToken(),
        userId,
        expire);
  }


  private void setToken(MRGSAuthInfo authInfo) {
    authInfoOptional = Optional.of(authInfo);
    // A new storage object is created on each call with the same key, so save, clear and load
    // always use the same stored entry.
    AuthInfoStorage.createAmazonStorage(encryptString).save(authInfo);
  }

  private void resetToken() {
    authInfoOptional = Optional.empty();
    AuthInfoStorage.createAmazonStorage(encryptString).clear();
  }

  private Optional<MRGSAuthInfo> loadToken() {
    return AuthInfoStorage.createAmazonStorage(encryptString).load();
  }

  /**
   * Adapts getCurrentUser's UserCallback to the login callback by pairing the fetched user with
   * the auth info obtained at authorization.
   */
  private class UserCallbackInterceptor implements UserCallback {
    private final MRGSLoginCallback callback;
    private final MRGSAuthInfo authInfo;

    UserCallbackInterceptor(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
      this.callback = callback;
      this.authInfo = authInfo;
    }

    @Override
    public void onSuccess(MRGSUser user) {
      final MRGSCredentials credentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkAmazon);
      credentials.setAuthInfo(authInfo);
      credentials.setUserId(user.userId());
      credentials.setUser(user);

      // getCurrentUser has already sent the user info before calling this interceptor.
      MRGSThreadUtil.invokeInUiThread(new Runnable() {
        @Override
        public void run() {
          callback.onSuccess(credentials);
        }
      });
    }

    @Override
    public void onError(final MRGSError error) {
      // Undoes the setToken done in authorizeListener, so a login whose profile fetch fails ends
      // logged out, in memory and in storage.
      resetToken();
      MRGSThreadUtil.invokeInUiThread(new Runnable() {
        @Override
        public void run() {
          callback.onError(error);
        }
      });
    }
  }

  private void sendUserInfoToMRGS(MRGSUser user) {
    final Bundle bundle = user.toBundle("amazon");
    // get() needs authInfoOptional to be present; callers make sure a token was stored first.
    final Bundle authInfoBundle = this.authInfoOptional.get().toBundle();
    bundle.putAll(authInfoBundle);
    MRGSSocial.setUserInfo(bundle);
  }

  /**
   * Returns a fixed label for this SDK.
   */
  public static String getSdkName() {
    return "Amazon";
  }
}
