package ru.pelraro.mrgservice.amazon;

/**
 * A Login with Amazon scope given by its name ("profile", "postal_code", ...).
 */
class Scope implements com.amazon.identity.auth.device.api.authorization.Scope {

    private final String name;

    Scope(String name) {
        // The name is passed on unchanged.
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
