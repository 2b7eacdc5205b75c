/*
 * Provides loop-based list helpers that find the first item matching a key and map each item
 * through a function, returning results as this package's Optional and new lists.
 */
package ru.pelraro.mrgservice.utils;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.utils.optional.Function;
import ru.pelraro.mrgservice.utils.optional.Optional;

public final class MRGSCollections {

    /**
     * The key is passed on every call, so one predicate can serve lookups by different keys.
     */
    public interface Predicate<T, K> {
        boolean match(T item, K key);
    }

    private MRGSCollections() {
    }

    /**
     * The first item that matches key.
     */
    public static <T, K> Optional<T> find(List<T> items, K key, Predicate<T, K> predicate) {
        for (T item : items) {
            if (predicate.match(item, key)) {
                // Optional.of throws on null, so a null item that matches ends the search with a
                // NullPointerException.
                return Optional.of(item);
            }
        }
        return Optional.empty();
    }

    public static <A, B> List<B> map(List<A> items, Function<A, B> function) {
        // Presized to the input; the result keeps input order and length.
        List<B> result = new ArrayList<>(items.size());
        for (A item : items) {
            result.add(function.apply(item));
        }
        return result;
    }
}
