package ru.pelraro.mrgservice.utils;

import java.io.Closeable;
import java.io.IOException;

public final class MRGSStreamUtils {

    private MRGSStreamUtils() {
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
