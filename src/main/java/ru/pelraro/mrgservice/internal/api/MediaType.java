package ru.pelraro.mrgservice.internal.api;

/**
 * Content type of a request body. There is one instance per type, so types are compared by
 * identity.
 */
public final class MediaType {

    /**
     * The charset is part of the text; parse matches only the full string.
     */
    public static final MediaType APPLICATION_JSON = new MediaType("application/json; charset=utf-8");
    public static final MediaType APPLICATION_FORM = new MediaType("application/x-www-form-urlencoded");

    private final String value;

    private MediaType(String value) {
        this.value = value;
    }

    /**
     * The singleton with this text, or null for an unknown type.
     */
    static MediaType parse(String value) {
        // Exact match: "application/json" without the charset gives null.
        if (APPLICATION_JSON.value.equals(value)) {
            return APPLICATION_JSON;
        }
        if (APPLICATION_FORM.value.equals(value)) {
            return APPLICATION_FORM;
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }
}
