package ru.pelraro.mrgservice.billing.internal;

/**
 * Data kept across starts.
 */
public interface Storage<T> {
    /**
     * Returns what the last save stored, kept across app starts.
     */
    T read();

    void save(T data);
}
