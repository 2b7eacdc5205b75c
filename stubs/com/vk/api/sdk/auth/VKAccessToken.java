// Stand-in for the VK Android SDK (com.vk.api.sdk.auth): the token a VK login hands out. It is built
// from, and written back to, the key/value form of the OAuth answer (access_token, user_id,
// expires_in in seconds with 0 = never, created in ms, scope as a comma list).
package com.vk.api.sdk.auth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VKAccessToken {
    private final String accessToken;
    private final int userId;
    private final long expiresIn;
    private final long created;
    private final List<String> scopes = new ArrayList<>();

    public VKAccessToken(Map<String, String> params) {
        accessToken = params.get("access_token");
        userId = Integer.parseInt(params.get("user_id"));
        expiresIn = parseLong(params.get("expires_in"), 0);
        created = parseLong(params.get("created"), System.currentTimeMillis());
        String scope = params.get("scope");
        if (scope != null && !scope.isEmpty()) {
            scopes.addAll(Arrays.asList(scope.split(",")));
        }
    }

    private static long parseLong(String value, long fallback) {
        return value == null || value.isEmpty() ? fallback : Long.parseLong(value);
    }

    public Map<String, String> toMap() {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", accessToken);
        params.put("user_id", String.valueOf(userId));
        params.put("expires_in", String.valueOf(expiresIn));
        params.put("created", String.valueOf(created));
        params.put("scope", String.join(",", scopes));
        return params;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getUserId() {
        return userId;
    }

    public long getCreated() {
        return created;
    }

    /** Lifetime in seconds from {@link #getCreated()}; 0 means the token does not expire. */
    public long getExpiresIn() {
        return expiresIn;
    }

    public List<String> getScopes() {
        return new ArrayList<>(scopes);
    }

    public boolean isValid() {
        return accessToken != null && (expiresIn <= 0 || created + expiresIn * 1000 > System.currentTimeMillis());
    }
}
