/*
 * Holds shared no-op callbacks; emptyBiConsumer gives a BiConsumer whose accept ignores both
 * arguments.
 */
package ru.pelraro.mrgservice.internal.utils;

import ru.pelraro.mrgservice.utils.optional.BiConsumer;

public final class Consumers {

    private Consumers() {
    }

    /**
     * Each call returns a new object.
     */
    public static <T, U> BiConsumer<T, U> emptyBiConsumer() {
        return new BiConsumer<T, U>() {
            @Override
            public void accept(T first, U second) {
            }
        };
    }
}
