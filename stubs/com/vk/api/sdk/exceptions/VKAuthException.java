// Stand-in for the VK Android SDK (com.vk.api.sdk.exceptions): a failed or cancelled VK login.
package com.vk.api.sdk.exceptions;

public class VKAuthException extends Exception {
    private final int webViewError;
    private final String authError;

    public VKAuthException(int webViewError, String authError) {
        super(authError != null ? authError : "VK login canceled");
        this.webViewError = webViewError;
        this.authError = authError;
    }

    public int getWebViewError() {
        return webViewError;
    }

    public String getAuthError() {
        return authError;
    }
}
