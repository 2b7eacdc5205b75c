/*
 * Gives shared helpers for running Runnables on the main looper or on a cached pool of daemon
 * threads, plus main-thread detection and a sleep that keeps the interrupt.
 */
package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs work on the main thread or on background threads.
 */
public final class MRGSThreadUtil {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "MRGSBackground");
            // Daemon threads do not keep the JVM alive; the cached pool reuses idle threads and
            // grows when all of them are busy.
            thread.setDaemon(true);
            return thread;
        }
    });

    private MRGSThreadUtil() {
    }

    /**
     * Runs inline when already on the main thread, else posts to the main looper.
     */
    public static void invokeInUiThread(Runnable runnable) {
        // On the main thread the runnable has finished when this returns; from any other thread it
        // only runs later, once the looper reaches it.
        if (isMainThread()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }

    public static void invokeInBackground(Runnable runnable) {
        BACKGROUND.execute(runnable);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void sleepSilently(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so that callers further up the stack can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
