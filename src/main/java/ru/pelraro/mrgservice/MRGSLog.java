package ru.pelraro.mrgservice;

import android.util.Log;

/**
 * SDK log: d/v/vp/error levels and function() for the name of the calling method.
 */
public final class MRGSLog {

    public static final String LOG_TAG = "MRGService";

    private MRGSLog() {
    }

    public static void d(String message) {
        Log.d(LOG_TAG, String.valueOf(message));
    }

    public static void v(String message) {
        Log.v(LOG_TAG, String.valueOf(message));
    }

    /**
     * Verbose output that may hold private data.
     */
    public static void vp(String message) {
        Log.v(LOG_TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(LOG_TAG, String.valueOf(message));
    }

    public static void error(Throwable throwable) {
        Log.e(LOG_TAG, String.valueOf(throwable), throwable);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(LOG_TAG, String.valueOf(message), throwable);
    }

    public static void function() {
        Log.v(LOG_TAG, caller());
    }

    /**
     * @param payment the call belongs to a payment flow and is logged at debug level
     */
    public static void function(boolean payment) {
        Log.println(payment ? Log.DEBUG : Log.VERBOSE, LOG_TAG, caller());
    }

    private static String caller() {
        // A fresh Throwable's trace starts here: index 0 is caller(), 1 is function(...), 2 is the
        // method that called function().
        StackTraceElement[] trace = new Throwable().getStackTrace();
        // A trace may lack frames, and then this gives "unknown" instead of an index error.
        if (trace.length < 3) {
            return "unknown";
        }
        StackTraceElement element = trace[2];
        String className = element.getClassName();
        // For example, a frame in class a.b.Foo and method bar gives "Foo.bar". A class with no
        // dot keeps its whole name, because lastIndexOf returns -1.
        return className.substring(className.lastIndexOf('.') + 1) + "." + element.getMethodName();
    }
}
