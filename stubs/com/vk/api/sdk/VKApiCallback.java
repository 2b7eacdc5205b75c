// Stand-in for the VK Android SDK (com.vk.api.sdk): the callback of VK.execute.
package com.vk.api.sdk;

public interface VKApiCallback<T> {
    void success(T result);

    void fail(Exception error);
}
