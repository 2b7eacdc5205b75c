// Stand-in for Login with Amazon (com.amazon.identity.auth.device.api.authorization.User): the signed-in
// customer's profile, limited to the granted scopes ("profile": id, name, email; "profile:user_id": id;
// "postal_code": postal code). Test control: failNextFetch() makes the next fetch end in an AuthError.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.HashSet;
import java.util.Set;

public class User {
    private final String userId;
    private final String userName;
    private final String userEmail;
    private final String userPostalCode;

    private User(String userId, String userName, String userEmail, String userPostalCode) {
        this.userId = userId;
        this.userName = userName;
        this.userEmail = userEmail;
        this.userPostalCode = userPostalCode;
    }

    private static volatile boolean failNext;

    public static void failNextFetch() {
        failNext = true;
    }

    /**
     * Reads the session AuthorizationManager stored and answers on the calling thread without any
     * network call, unlike Login with Amazon, which fetches the profile from Amazon's servers and
     * answers later.
     */
    public static void fetch(Context context, Listener<User, AuthError> listener) {
        SharedPreferences prefs = AuthorizationManager.prefs(context);
        if (failNext) {
            failNext = false;
            listener.onError(new AuthError("The profile service is unavailable", AuthError.ErrorType.ERROR_UNKNOWN));
            return;
        }
        if (prefs.getString("token", null) == null) {
            listener.onError(AuthorizationManager.notSignedIn());
            return;
        }
        Set<String> scopes = prefs.getStringSet("scopes", new HashSet<String>());
        boolean profile = scopes.contains("profile");
        listener.onSuccess(new User(
                profile || scopes.contains("profile:user_id") ? prefs.getString("user_id", null) : null,
                profile ? prefs.getString("name", null) : null,
                profile ? prefs.getString("email", null) : null,
                scopes.contains("postal_code") ? prefs.getString("postal_code", null) : null));
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserPostalCode() {
        return userPostalCode;
    }
}
