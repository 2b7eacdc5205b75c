// Stand-in for the VK Android SDK (com.vk.api.sdk.VK): login through an activity result, a token kept in
// the app's SharedPreferences, and API calls answered by the in-memory VKApiServer. Callbacks of execute
// arrive on the main thread, as with the real SDK. The users' photo_* urls, on VK's image
// host, are served by ru.pelraro.standin.VkPhotos.
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKAuthException;
import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VK {
    static final int LOGIN_REQUEST_CODE = 0x5643;
    static final String EXTRA_SCOPE = "vk_scope";
    private static final String PREFS = "com.vk.api.sdk.token";

    private static Context appContext;
    private static final List<VKTokenExpiredHandler> tokenExpiredHandlers = new CopyOnWriteArrayList<>();

    private VK() {
    }

    /** Called by VKInitProvider at process start, and on every login, with the app's context. */
    public static synchronized void initialize(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app != appContext) {
            // A new process (or a new test application): the VK world starts over.
            appContext = app;
            VKApiServer.reset();
        }
    }

    public static void addTokenExpiredHandler(VKTokenExpiredHandler handler) {
        tokenExpiredHandlers.add(handler);
    }

    public static void login(Activity activity, Collection<VKScope> scopes) {
        initialize(activity);
        StringBuilder scope = new StringBuilder();
        for (VKScope s : scopes) {
            scope.append(scope.length() == 0 ? "" : ",").append(s.name().toLowerCase(Locale.US));
        }
        Intent intent = new Intent(activity, VKAuthActivity.class).putExtra(EXTRA_SCOPE, scope.toString());
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /** Finishes a login started by {@link #login}; false for any other request code. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        Bundle extras = data == null ? null : data.getExtras();
        if (resultCode == Activity.RESULT_OK && extras != null && extras.getString("access_token") != null) {
            Map<String, String> params = new HashMap<>();
            for (String key : extras.keySet()) {
                params.put(key, extras.getString(key));
            }
            VKAccessToken token = new VKAccessToken(params);
            saveToken(token);
            callback.onLogin(token);
        } else {
            int webViewError = extras == null ? 0 : extras.getInt("webview_error", 0);
            String authError = extras == null ? null : extras.getString("error_description");
            callback.onLoginFailed(new VKAuthException(webViewError, authError));
        }
        return true;
    }

    public static void logout() {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().clear().apply();
        }
    }

    public static <T> void execute(final VKRequest<T> request, final VKApiCallback<T> callback) {
        // The real VK SDK runs the request on a background thread and only posts the callback to
        // the main thread. This stub runs the whole call on the main looper, including the lookup
        // in VKApiServer.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                VKAccessToken token = loadToken();
                if (token == null) {
                    callback.fail(new Exception("User authorization failed: no access_token passed."));
                    return;
                }
                if (!token.isValid()) {
                    for (VKTokenExpiredHandler handler : tokenExpiredHandlers) {
                        handler.onTokenExpired();
                    }
                    callback.fail(new Exception("User authorization failed: access_token has expired."));
                    return;
                }
                JSONObject answer = VKApiServer.call(request.getMethod(), request.getParams(), token);
                JSONObject error = answer.optJSONObject("error");
                if (error != null) {
                    // The real SDK reports an API error as a VKApiExecutionException that carries
                    // the code. Here it is a plain Exception, and the code appears only at the end
                    // of its message, in parentheses.
                    callback.fail(new Exception(error.optString("error_msg") + " (" + error.optInt("error_code") + ")"));
                    return;
                }
                T result;
                try {
                    result = request.parse(answer);
                } catch (Exception e) {
                    callback.fail(e);
                    return;
                }
                callback.success(result);
            }
        });
    }

    private static synchronized SharedPreferences prefs() {
        return appContext == null ? null : appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void saveToken(VKAccessToken token) {
        SharedPreferences.Editor editor = prefs().edit().clear();
        for (Map.Entry<String, String> entry : token.toMap().entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    private static VKAccessToken loadToken() {
        SharedPreferences prefs = prefs();
        if (prefs == null || prefs.getString("access_token", null) == null) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            params.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return new VKAccessToken(params);
    }
}
