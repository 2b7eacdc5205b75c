// Stand-in for Login with Amazon (com.amazon.identity.auth.device.api.authorization): receives, through
// its RequestContext, the outcome of AuthorizationManager.authorize.
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public abstract class AuthorizeListener implements Listener<AuthorizeResult, AuthError> {
    public abstract void onCancel(AuthCancellation cancellation);
}
