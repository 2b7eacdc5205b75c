package ru.pelraro.mrgservice.coppa.internal;

import ru.pelraro.mrgservice.utils.optional.Provider;

/**
 * Reads the app secret at each call, so a later setUp is seen.
 */
class AppSecretProvider implements Provider<String> {
    /**
     * Holds the instance rather than its secret, so each get() follows setUp.
     */
    private final CoppaIml coppa;

    AppSecretProvider(CoppaIml coppa) {
        this.coppa = coppa;
    }

    @Override
    public String get() {
        // Read on every call; a cached value would miss a later setUp.
        return coppa.getAppSecret();
    }
}
