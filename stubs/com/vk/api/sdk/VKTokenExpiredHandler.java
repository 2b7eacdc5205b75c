// Stand-in for the VK Android SDK (com.vk.api.sdk): told when an API call meets an expired token.
package com.vk.api.sdk;

public interface VKTokenExpiredHandler {
    void onTokenExpired();
}
