/*
 * Offers stream helpers: closing while ignoring IOException, and a buffered copy from an input to
 * an output stream that closes only the input.
 */
package ru.pelraro.mrgservice.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MRGSStreamUtils {

    private MRGSStreamUtils() {
    }

    /**
     * A null closeable is skipped and close failures are swallowed, so callers can use this in
     * finally blocks.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /** Copies all of in to out and closes in; a null in copies nothing. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        if (in == null) {
            return;
        }
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // Only in is closed, also when a read or write throws; out stays open for the caller.
            in.close();
        }
    }
}
