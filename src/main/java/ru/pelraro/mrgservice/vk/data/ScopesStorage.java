/*
 * Saves the granted VK scope names as one comma-joined string in private SharedPreferences and
 * splits it back on load, telling apart nothing saved (null) and a saved empty list.
 */
package ru.pelraro.mrgservice.vk.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Keeps the scopes granted to the VK token between app starts.
 */
public class ScopesStorage {
    private static final String PREFS = "ru.pelraro.mrgservice.vk.scopes";
    private static final String SCOPES_KEY = "scopes";

    private final SharedPreferences preferences;

    public ScopesStorage(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A null list removes the saved scopes.
     */
    public void save(List<String> scopes) {
        if (scopes == null) {
            reset();
            return;
        }
        // Names must not contain commas, since load splits on them; apply writes asynchronously.
        preferences.edit().putString(SCOPES_KEY, MRGSStringUtils.join(scopes, ",")).apply();
    }

    /**
     * Null when nothing was saved.
     */
    public List<String> load() {
        String scopes = preferences.getString(SCOPES_KEY, null);
        if (scopes == null) {
            return null;
        }
        // An empty list was saved as "", which split would turn into [""], so it is mapped back to
        // an empty list.
        return scopes.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(scopes.split(",")));
    }

    public void reset() {
        // Clears the whole preferences file, to which this class writes only the scopes key.
        preferences.edit().clear().apply();
    }
}
