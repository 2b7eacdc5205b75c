package ru.pelraro.mrgservice.vk.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.vk.api.sdk.auth.VKAccessToken;

import java.util.HashMap;
import java.util.Map;

/**
 * The VK token of the signed-in user, kept in the app's preferences in its key/value form.
 */
public class VkTokenStorage {

    private final SharedPreferences preferences;

    public VkTokenStorage(Context context) {
        preferences = context.getSharedPreferences("mrgs_vk_token", Context.MODE_PRIVATE);
    }

    /**
     * Null when no token was saved.
     */
    public VKAccessToken load() {
        if (preferences.getString("access_token", null) == null) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            params.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return new VKAccessToken(params);
    }

    public void save(VKAccessToken token) {
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (Map.Entry<String, String> entry : token.toMap().entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    public void reset() {
        preferences.edit().clear().apply();
    }
}
