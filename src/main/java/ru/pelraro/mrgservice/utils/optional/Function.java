/*
 * Declares a one-argument transform from a value of one type to another.
 */
package ru.pelraro.mrgservice.utils.optional;

public interface Function<T, R> {
    R apply(T value);
}
