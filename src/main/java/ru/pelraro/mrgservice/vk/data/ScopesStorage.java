package ru.pelraro.mrgservice.vk.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

/**
 * The VK permissions granted to the app, kept in the app's preferences as a comma list.
 */
public class ScopesStorage {

    private static final String KEY = "scopes";

    private final SharedPreferences preferences;

    public ScopesStorage(Context context) {
        preferences = context.getSharedPreferences("mrgs_vk_scopes", Context.MODE_PRIVATE);
    }

    /**
     * Null when nothing was saved.
     */
    public List<String> load() {
        String scopes = preferences.getString(KEY, null);
        return scopes == null ? null : Arrays.asList(scopes.isEmpty() ? new String[0] : scopes.split(","));
    }

    public void save(List<String> scopes) {
        if (scopes == null) {
            reset();
        } else {
            preferences.edit().putString(KEY, String.join(",", scopes)).apply();
        }
    }

    public void reset() {
        preferences.edit().clear().apply();
    }
}
