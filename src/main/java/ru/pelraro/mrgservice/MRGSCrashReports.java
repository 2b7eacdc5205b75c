package ru.pelraro.mrgservice;

/**
 * Crash reports: a subscribed thread's uncaught exceptions are logged before the default handler runs.
 */
public final class MRGSCrashReports {
    private MRGSCrashReports() {
    }

    public static void subscribe(Thread thread) {
        // With no handler set, this is the thread's ThreadGroup, which passes on to the default
        // handler; it is null only for a thread that has ended.
        final Thread.UncaughtExceptionHandler next = thread.getUncaughtExceptionHandler();
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Logged before passing on, so the report is written even if the next handler ends
                // the process.
                MRGSLog.error("crash in " + t.getName(), e);
                if (next != null) {
                    next.uncaughtException(t, e);
                }
            }
        });
    }
}
