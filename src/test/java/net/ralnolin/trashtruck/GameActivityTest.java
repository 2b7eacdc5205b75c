/*
 * Drives GameActivity under Robolectric against a local StandInServer and checks that the SDK
 * fetches config, device id and geo data, keeps the device id across simulated restarts, and saves
 * unsent requests when the app goes to the background. Each test builds and resumes a fresh
 * activity pointed at the server's base URL, then polls with waitFor while idling the main looper.
 */
package net.ralnolin.trashtruck;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSGeoIpInfo;
import ru.pelraro.mrgservice.MRGSMetrics;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.api.RequestStorage;
import ru.pelraro.mrgservice.internal.identifier.OpenUDID;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;
import ru.pelraro.standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game under Robolectric against the stand-in server and prints what came back:
 * {@code mvn -B test -Dtest=GameActivityTest}.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /** One server for the class: the SDK keeps its client, and so the server's address, per process. */
    private static StandInServer server;
    private ActivityController<GameActivity> controller;
    private GameActivity game;

    @Before
    public void startGame() throws Exception {
        // Started lazily on the first test and kept for all later ones.
        if (server == null) {
            server = new StandInServer(GameActivity.APP_ID, GameActivity.APP_SECRET).start();
        }
        // The first test checks that config reports this same value.
        server.config.put("gdprVersion", 1700000000);
        // geoCallGivesTheServersCountry expects the country set here.
        server.setGeo("US", "CA");
        Intent intent = new Intent().putExtra(GameActivity.EXTRA_SERVER, server.baseUrl());
        // setup runs create, start and resume, so the SDK starts as in a real launch.
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        game = controller.get();
    }

    @Test
    public void gameStartsTheSdkAndGetsConfigAndDeviceId() throws Exception {
        waitFor(() -> game.config != null && game.deviceId != null);
        assertEquals(1700000000, game.config.getGdprVersion());
        System.out.println("config: " + game.config.getOriginalJson());
        System.out.println("device id: " + game.deviceId);

        System.out.println("server got: metrics " + server.metrics + ", events " + server.events + ", gdpr " + server.gdpr);
    }

    @Test
    public void goingToTheBackgroundSavesTheUnsentQueue() throws Exception {
        waitFor(() -> game.config != null);
        // With the server down the metric cannot be sent and stays queued.
        server.stop();
        MRGSMetrics.addMetric(-2, 1, 2, 2);
        // Waits before backgrounding so the queued metric is in place.
        Thread.sleep(500);
        controller.pause().stop();
        // Passes once the queue has been written to RequestStorage.
        waitFor(() -> new RequestStorage().read().size() > 0);
        // Restarted on the same port so later tests reach the address the SDK already holds.
        server = new StandInServer(GameActivity.APP_ID, GameActivity.APP_SECRET, server.port()).start();
    }

    @Test
    public void deviceIdIsStableAcrossStarts() throws Exception {
        assertEquals(deviceIdAfterRestart(), deviceIdAfterRestart());
    }

    /** The id as a new process finds it: nothing in memory, only what the device keeps. */
    private static String deviceIdAfterRestart() throws Exception {
        // Clears the in-memory id through reflection, so getOpenUDID must recover it from what the
        // device keeps.
        Method forget = OpenUDID.class.getDeclaredMethod("setUDID", String.class);
        forget.setAccessible(true);
        forget.invoke(OpenUDID.getInstance(), (Object) null);
        // One-element array so the anonymous callback can write the result.
        final String[] id = new String[1];
        MRGSDevice.instance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String openUdid) {
                id[0] = openUdid;
            }
        });
        waitFor(() -> id[0] != null);
        return id[0];
    }

    @Test
    public void geoCallGivesTheServersCountry() throws Exception {
        final MRGSGeoIpInfo[] info = new MRGSGeoIpInfo[1];
        MRGService.instance().fetchGeoIpInfo(new BiConsumer<MRGSGeoIpInfo, MRGSError>() {
            @Override
            public void accept(MRGSGeoIpInfo geo, MRGSError error) {
                info[0] = geo;
            }
        });
        waitFor(() -> info[0] != null);
        assertEquals("US", info[0].getCountry());
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Polls every 50 ms for up to 30 seconds, failing with "timed out" after that; idling the
        // main looper runs callbacks posted to it.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
