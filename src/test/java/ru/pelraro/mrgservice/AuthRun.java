package ru.pelraro.mrgservice;

import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import ru.pelraro.mrgservice.amazon.MRGSAmazon;
import ru.pelraro.mrgservice.mygames.MRGSMyGames;
import ru.pelraro.standin.StandInServer;

import static org.junit.Assert.assertTrue;

/**
 * Starts and restarts MRGService for the sign-in tests against one stand-in server. A restart
 * drops the service and the network instances, as a new process would.
 */
public final class AuthRun {

    public static final String APP_ID = "app-1";
    private static final String APP_SECRET = "secret-1";
    private static StandInServer server;

    public static StandInServer server() throws Exception {
        if (server == null) {
            server = new StandInServer(APP_ID, APP_SECRET).start();
        }
        return server;
    }

    /** A start with one network's bundle, e.g. ("MyGames", {enable, clientId}). */
    public static void start(String network, Bundle config) throws Exception {
        Bundle sdkParams = new Bundle();
        sdkParams.putBundle(network, config);
        start(sdkParams);
    }

    /** A start with the given sdkParams, one bundle per network. */
    public static void start(Bundle sdkParams) throws Exception {
        for (Class<?> type : new Class<?>[]{MRGService.class, MRGSMyGames.class, MRGSAmazon.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Bundle options = new Bundle();
        options.putString(MRGService.OPTION_SERVER, server().baseUrl());
        MRGService.service(RuntimeEnvironment.getApplication(), APP_ID, APP_SECRET, options, sdkParams);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    private AuthRun() {
    }
}
