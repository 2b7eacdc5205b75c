// Stand-in for Login with Amazon (com.amazon.identity.auth.device.api.authorization.AuthorizationManager):
// an in-memory sign-in service for one Amazon customer. The session (token, granted scopes, profile) is
// kept in SharedPreferences of the context given, so it survives a process restart until signOut.
// Results are delivered on the calling thread; authorize answers through the RequestContext's listeners.
// Test control: cancelNextAuthorization() makes the next authorize end in AuthCancellation.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class AuthorizationManager {
    private static final String PREFS = "com.amazon.identity.auth.device.session";
    private static final long TOKEN_LIFETIME_MS = 3600 * 1000L;
    // The customer account behind the sign-in page.
    private static final String ACCOUNT_ID = "amzn1.account.AF3B2LZ6Y4QXNOWCEJ5N7D2KJ4MA";
    private static final String ACCOUNT_NAME = "Amazon Customer";
    private static final String ACCOUNT_EMAIL = "customer@example.com";
    private static final String ACCOUNT_POSTAL_CODE = "98109";

    private static volatile boolean cancelNext;

    private AuthorizationManager() {
    }

    public static void cancelNextAuthorization() {
        cancelNext = true;
    }

    public static void authorize(AuthorizeRequest request) {
        Context context = request.getRequestContext().getContext();
        if (cancelNext) {
            cancelNext = false;
            for (AuthorizeListener listener : request.getRequestContext().getAuthorizeListeners()) {
                listener.onCancel(new AuthCancellation("User cancelled the sign-in"));
            }
            return;
        }
        Set<String> scopes = new HashSet<>(prefs(context).getStringSet("scopes", new HashSet<String>()));
        for (Scope scope : request.getScopes()) {
            scopes.add(scope.getName());
        }
        prefs(context).edit()
                .putString("user_id", ACCOUNT_ID)
                .putString("name", ACCOUNT_NAME)
                .putString("email", ACCOUNT_EMAIL)
                .putString("postal_code", ACCOUNT_POSTAL_CODE)
                .putStringSet("scopes", scopes)
                .apply();
        AuthorizeResult result = new AuthorizeResult(issueToken(context));
        for (AuthorizeListener listener : request.getRequestContext().getAuthorizeListeners()) {
            listener.onSuccess(result);
        }
    }

    /** The session's token, renewed once it is an hour old; a null token when a scope was not granted. */
    public static void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        SharedPreferences prefs = prefs(context);
        // With no session this stub calls onError, while Login with Amazon answers onSuccess with
        // a null access token.
        if (prefs.getString("token", null) == null) {
            listener.onError(notSignedIn());
            return;
        }
        Set<String> granted = prefs.getStringSet("scopes", new HashSet<String>());
        for (Scope scope : scopes) {
            if (!granted.contains(scope.getName())) {
                listener.onSuccess(new AuthorizeResult(null));
                return;
            }
        }
        boolean expired = prefs.getLong("issued", 0) + TOKEN_LIFETIME_MS <= System.currentTimeMillis();
        listener.onSuccess(new AuthorizeResult(expired ? issueToken(context) : prefs.getString("token", null)));
    }

    public static void signOut(Context context, Listener<Void, AuthError> listener) {
        prefs(context).edit().clear().apply();
        listener.onSuccess(null);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static AuthError notSignedIn() {
        return new AuthError("No customer is signed in", AuthError.ErrorType.ERROR_UNAUTHORIZED);
    }

    private static String issueToken(Context context) {
        String token = "Atza|" + UUID.randomUUID().toString().replace("-", "");
        prefs(context).edit().putString("token", token).putLong("issued", System.currentTimeMillis()).apply();
        return token;
    }
}
