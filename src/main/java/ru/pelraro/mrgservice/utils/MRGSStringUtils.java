/*
 * Supplies null-tolerant emptiness checks and two join overloads that differ only in argument
 * order.
 */
package ru.pelraro.mrgservice.utils;

import java.util.Arrays;
import java.util.Collection;

public final class MRGSStringUtils {

    private MRGSStringUtils() {
    }

    public static boolean isEmpty(String text) {
        // Null and "" both count as empty; whitespace does not.
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static String join(Collection<String> items, String separator) {
        return String.join(separator, items);
    }

    public static String join(String separator, String[] items) {
        // Delegates with the arguments swapped, e.g. join(",", {"a", "b"}) gives "a,b".
        return join(Arrays.asList(items), separator);
    }
}
