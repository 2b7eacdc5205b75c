/*
 * Stores a VK access token as the string map it exports, one preference per key, and rebuilds it
 * from all stored entries, using the access_token key to tell whether anything was saved.
 */
package ru.pelraro.mrgservice.vk.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.vk.api.sdk.auth.VKAccessToken;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the VK token between app starts, as the key/value form the VK SDK builds it from.
 */
public class VkTokenStorage {
    private static final String PREFS = "ru.pelraro.mrgservice.vk.token";
    private static final String ACCESS_TOKEN_KEY = "access_token";

    private final SharedPreferences preferences;

    public VkTokenStorage(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void save(VKAccessToken token) {
        // Clearing first drops keys an earlier token had but this one lacks, so load does not mix
        // two tokens.
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (Map.Entry<String, String> entry : token.toMap().entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    /**
     * Null when no token was saved.
     */
    public VKAccessToken load() {
        if (preferences.getString(ACCESS_TOKEN_KEY, null) == null) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // String.valueOf turns every stored value into text, since the token is built from a
            // string map.
            params.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return new VKAccessToken(params);
    }

    public void reset() {
        preferences.edit().clear().apply();
    }
}
