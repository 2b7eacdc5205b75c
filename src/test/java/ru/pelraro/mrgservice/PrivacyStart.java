/*
 * Starts the SDK against one shared local server and imitates a new process between tests. start()
 * passes the server's base URL and "google" billing to MRGService.service. restart() uses
 * reflection to null the static singletons and flags of MRGService, the GDPR factory,
 * AgreementCenter, MRGSCCPA and OpenUDID, and the cached country, leaving SharedPreferences as
 * they are. await() runs the Robolectric main looper while it polls, so callbacks posted to the
 * main thread run during the wait.
 */
package ru.pelraro.mrgservice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import ru.pelraro.mrgservice.ccpa.MRGSCCPA;
import ru.pelraro.mrgservice.internal.AgreementCenter;
import ru.pelraro.mrgservice.internal.CountryFetcher;
import ru.pelraro.mrgservice.internal.identifier.OpenUDID;
import ru.pelraro.standin.StandInServer;

/** The example start against one stand-in server, and a restart that keeps only what is stored. */
final class PrivacyStart {
    /**
     * Created once per JVM. A static initializer cannot throw checked exceptions, so a failed
     * start is rethrown as AssertionError.
     */
    static final StandInServer SERVER = newServer();

    private static StandInServer newServer() {
        try {
            return new StandInServer("privacy-app", "privacy-secret").start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void start() {
        Bundle options = new Bundle();
        options.putString("billing", "google");
        options.putString("server", SERVER.baseUrl());
        MRGService.service(RuntimeEnvironment.getApplication(), SERVER.appId, "privacy-secret", options, new Bundle());
    }

    /** A new process: the SDK's singletons and caches are gone, its stored preferences are not. */
    static void restart() throws Exception {
        set(MRGService.class, null, "instance", null);
        set(MRGService.class, null, "appContext", null);
        set(MRGService.class, null, "initialized", false);
        set(MRGService.class, null, "runService", false);
        set(MRGSGDPR.MRGSGDPRFactory.class, null, "instance", null);
        set(AgreementCenter.class, null, "instance", null);
        set(MRGSCCPA.class, null, "instance", null);
        set(OpenUDID.class, null, "instance", null);
        // The country is held on the INSTANCE object, not in a static field, so that object is
        // read first and its field is cleared.
        Field fetcher = CountryFetcher.class.getDeclaredField("INSTANCE");
        fetcher.setAccessible(true);
        set(CountryFetcher.class, fetcher.get(null), "country", null);
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that class itself. The target is null for
        // static fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Runs posted main-thread work until the condition holds, for at most 20 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        // 400 passes of idle plus a 50 ms sleep give the 20 s limit (400 × 50 ms). The check after
        // the loop still lets a success on the last pass count.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }
}
