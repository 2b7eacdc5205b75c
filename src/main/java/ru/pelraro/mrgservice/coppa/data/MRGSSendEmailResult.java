/*
 * Parses a send-email response into its email and token strings. Both are read with optString, so
 * a missing key gives an empty string rather than null, which keeps the NonNull getters accurate.
 */
package ru.pelraro.mrgservice.coppa.data;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Container for token info.
 */
final public class MRGSSendEmailResult {
    private static final String J_TOKEN = "token";
    private static final String J_EMAIL = "email";
    private final String email;
    private final String token;

    private MRGSSendEmailResult(JSONObject json) {
        email = json.optString(J_EMAIL);
        token = json.optString(J_TOKEN);
    }

    /**
     * Builds the object with JSON.
     *
     * @param json source json
     * @return MRGSSendEmailResult
     */
    @NonNull
    public static MRGSSendEmailResult from(@NonNull JSONObject json) {
        return new MRGSSendEmailResult(json);
    }

    @NonNull
    public String getEmail() {
        return email;
    }

    @NonNull
    public String getToken() {
        return token;
    }
}
