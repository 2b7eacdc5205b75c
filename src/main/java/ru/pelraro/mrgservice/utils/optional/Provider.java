/*
 * Declares a supplier that returns a value of its type when asked.
 */
package ru.pelraro.mrgservice.utils.optional;

public interface Provider<T> {
    T get();
}
