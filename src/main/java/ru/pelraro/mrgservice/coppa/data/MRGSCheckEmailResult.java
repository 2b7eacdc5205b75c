/*
 * Builds a read-only list of email token statuses from the server's JSON array.
 */
package ru.pelraro.mrgservice.coppa.data;

import androidx.annotation.NonNull;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Statuses of the checked tokens, one per element of the server's array; non-objects are skipped.
 */
final public class MRGSCheckEmailResult {
    private final List<MRGSEmailToken> tokens;

    private MRGSCheckEmailResult(List<MRGSEmailToken> tokens) {
        // Wrapped as unmodifiable, so getTokens hands out a view callers cannot change.
        this.tokens = Collections.unmodifiableList(tokens);
    }

    @NonNull
    public static MRGSCheckEmailResult from(@NonNull JSONArray json) {
        List<MRGSEmailToken> tokens = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            // Elements that are not JSON objects are skipped, so the list can be shorter than the
            // array: [{…}, "x", {…}] gives two tokens.
            if (json.optJSONObject(i) != null) {
                tokens.add(MRGSEmailToken.from(json.optJSONObject(i)));
            }
        }
        return new MRGSCheckEmailResult(tokens);
    }

    @NonNull
    public List<MRGSEmailToken> getTokens() {
        return tokens;
    }
}
