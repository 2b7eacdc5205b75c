/*
 * Immutable view of one email token entry parsed from a JSON object. Missing keys do not fail: the
 * token becomes an empty string. Each flag is true only when its field holds the integer 1, so an
 * absent field, 0 or 2 all give false.
 */
package ru.pelraro.mrgservice.coppa.data;

import androidx.annotation.NonNull;

import org.json.JSONObject;

final public class MRGSEmailToken {
    private static final String J_TOKEN = "token";
    private static final String J_VALID = "isValid";
    private static final String J_PROCEEDED = "proceeded";
    private final String token;
    private final boolean isValid;
    private final boolean isProceeded;

    private MRGSEmailToken(JSONObject json) {
        token = json.optString(J_TOKEN);
        isValid = json.optInt(J_VALID) == 1;
        isProceeded = json.optInt(J_PROCEEDED) == 1;
    }

    @NonNull
    public static MRGSEmailToken from(@NonNull JSONObject json) {
        return new MRGSEmailToken(json);
    }

    @NonNull
    public String getToken() {
        return token;
    }

    public boolean isValid() {
        return isValid;
    }

    public boolean isProceeded() {
        return isProceeded;
    }
}
