package ru.pelraro.mrgservice.coppa.internal;

import ru.pelraro.mrgservice.utils.optional.Provider;

/**
 * Reads the app id at each call, so a later setUp is seen.
 */
class AppIdProvider implements Provider<String> {
    private final CoppaIml coppa;

    AppIdProvider(CoppaIml coppa) {
        this.coppa = coppa;
    }

    @Override
    public String get() {
        // Read on every call and never cached, so an id set after construction is returned.
        return coppa.getAppId();
    }
}
