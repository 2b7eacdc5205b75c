// Stand-in for Login with Amazon (com.amazon.identity.auth.device.api.authorization): the token a
// sign-in or getToken gives (null when the granted scopes do not cover the request).
package com.amazon.identity.auth.device.api.authorization;

public class AuthorizeResult {
    private final String accessToken;

    AuthorizeResult(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
