// Stand-in for Login with Amazon (com.amazon.identity.auth.device.api.workflow): ties sign-in requests to
// a context and to the listeners that receive their results.
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestContext {
    private final Context context;
    private final List<AuthorizeListener> listeners = new CopyOnWriteArrayList<>();

    private RequestContext(Context context) {
        this.context = context;
    }

    public static RequestContext create(Context context) {
        return new RequestContext(context);
    }

    public void registerListener(AuthorizeListener listener) {
        listeners.add(listener);
    }

    public Context getContext() {
        return context;
    }

    public List<AuthorizeListener> getAuthorizeListeners() {
        return listeners;
    }
}
