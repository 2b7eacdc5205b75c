package ru.pelraro.mrgservice.internal.functions;

/**
 * The internal name of utils.optional.Provider.
 */
public interface Provider<T> extends ru.pelraro.mrgservice.utils.optional.Provider<T> {
}
