// Stand-in for Login with Amazon (com.amazon.identity.auth.device.api): the result callback of its calls.
package com.amazon.identity.auth.device.api;

public interface Listener<S, E> {
    void onSuccess(S result);

    void onError(E error);
}
