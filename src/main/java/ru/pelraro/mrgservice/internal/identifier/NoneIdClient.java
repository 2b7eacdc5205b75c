package ru.pelraro.mrgservice.internal.identifier;

import android.content.Context;

/**
 * The id client of a platform that has no such id: it never has one.
 */
public final class NoneIdClient implements IdClient {
    @Override
    public String getId() {
        // getInfo never runs here, so the id is always null.
        return null;
    }

    @Override
    public boolean hasId() {
        return false;
    }

    @Override
    public Info getInfo(Context context) {
        return new Info() {
            @Override
            public String getId() {
                return null;
            }

            @Override
            public boolean isLimitAdTrackingEnabled() {
                // Reports limited tracking, so callers treat this platform as having no usable ad
                // id.
                return true;
            }
        };
    }
}
