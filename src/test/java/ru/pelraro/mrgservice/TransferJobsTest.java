/*
 * Runs the SDK's transfer queue against a local server on a fixed port. It covers metric batching
 * and enrichment, tracker events and user profiles, retry after the server was down, saving queued
 * requests while paused and reloading them, geo-IP and country lookups with and without a server,
 * and two TransferUtils conversion rules. setUp starts the server once, starts MRGService against
 * it, records "event_metrics_add" upload failures in a shared list and resumes TransferManager.
 * waitFor idles the main looper while polling, with a 40 s limit.
 */
package ru.pelraro.mrgservice;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.mrgservice.data.Country;
import ru.pelraro.mrgservice.internal.CountryFetcher;
import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.RequestStorage;
import ru.pelraro.mrgservice.internal.identifier.OpenUDID;
import ru.pelraro.mrgservice.metrics.MetricEvent;
import ru.pelraro.mrgservice.metrics.MetricsCenter;
import ru.pelraro.mrgservice.tracker.MRGSTrackerEvent;
import ru.pelraro.mrgservice.tracker.MRGSTrackerUserProfile;
import ru.pelraro.mrgservice.tracker.Tracker;
import ru.pelraro.mrgservice.utils.TransferUtils;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;
import ru.pelraro.mrgservice.utils.optional.Consumer;
import ru.pelraro.standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The transfer jobs against the stand-in server. TransferManager is one per process, so the
 * server keeps one port for all tests and a "down" server comes back on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TransferJobsTest {

    private static final String APP_ID = "app-1";
    private static final String APP_SECRET = "secret-1";

    /**
     * The server object is replaced on each restart while port stays, so URLs the SDK already
     * holds reach the new instance.
     */
    private static StandInServer server;
    private static int port;
    /**
     * The delegate adds to this list from a sending thread while tests read it, hence the
     * synchronized list. It only grows, so tests compare against its earlier size.
     */
    private static final List<String> failures = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        // Only the first test creates the server. Later tests reuse it, or the one a previous test
        // started again.
        if (server == null) {
            server = new StandInServer(APP_ID, APP_SECRET).start();
            port = server.port();
        }
        Application app = RuntimeEnvironment.getApplication();
        Bundle options = new Bundle();
        options.putString("billing", "google");
        options.putString(MRGService.OPTION_SERVER, server.baseUrl());
        MRGService.service(app, APP_ID, APP_SECRET, options, new Bundle());
        MRGService.instance().registerTransferManagerDelegate("event_metrics_add", new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String serverAnswer, MRGSMap requestParams) {
            }

            @Override
            public void uploadFailed(MRGSMap request, String error, MRGSMap requestParams) {
                failures.add(error);
            }
        });
        // Resumes sending in case an earlier test left the manager paused with onPause.
        TransferManager.onResume();
    }

    @Test
    public void metricIsEnrichedBatchedAndArrives() throws Exception {
        MetricsCenter.getInstance().flush(); // starts the time window, so only the count rule sends
        for (int i = 0; i < 5; i++) {
            // Five metrics with metricId -2 and objectId 2. The assertions below expect all five
            // in the server's last batch.
            MRGSMetrics.addMetric(-2, 1, 2, 2);
        }
        // countMetrics adds up every batch received so far, so the assertions read the last batch,
        // not the total.
        waitFor(() -> countMetrics() >= 5);

        StandInServer.Received batch = server.metrics.get(server.metrics.size() - 1);
        // The first entry shows the fields the SDK adds: deviceId, appBuild and the device
        // language.
        JSONObject metric = new JSONArray(batch.body).getJSONObject(0);
        assertEquals(5, new JSONArray(batch.body).length());
        assertEquals(-2, metric.getInt("metricId"));
        assertEquals(2, metric.getInt("objectId"));
        assertTrue(metric.has("deviceId"));
        assertTrue(metric.has("appBuild"));
        assertEquals(MRGSDevice.instance().getLanguage(), metric.getString("language"));
    }

    @Test
    public void trackerEventAndUserProfileArrive() throws Exception {
        MRGSUsers.instance().setCurrentUserId("user-7");
        Method forget = OpenUDID.class.getDeclaredMethod("setUDID", String.class);
        forget.setAccessible(true);
        forget.invoke(OpenUDID.getInstance(), (Object) null); // the device id arrives on a later main-thread pass
        // Seconds since the epoch. eventTime may be at most one second later, allowing the clock
        // to tick before the event takes its time.
        int trackedAt = MRGS.timeUnix();
        Tracker.getInstance().trackEvent(new MRGSTrackerEvent("event/custom/level", "{\"level\":3}"));
        Tracker.getInstance().trackUserProfile(new MRGSTrackerUserProfile());
        // The event is sent well after this sleep, so the eventTime bound below shows that the
        // time of tracking is kept, not the time of sending.
        Thread.sleep(2500);

        waitFor(() -> {
            // Flush runs again on every poll, because a single flush could run before the
            // main-thread pass that brings the device id back.
            Tracker.getInstance().flush();
            return received("/event/custom/level/", "\"level\":3") && received("/event/custom/profile/", "user-7");
        });
        StandInServer.Received event = find("/event/custom/level/");
        JSONObject json = new JSONArray(event.body).getJSONObject(0);
        assertEquals("user-7", json.getString("userId"));
        assertEquals("4.18.1:11339", json.getString("mrgsSDKVersion"));
        assertTrue(json.getInt("eventTime") <= trackedAt + 1);
    }

    @Test
    public void requestFailingWhileServerIsDownIsSentWhenItAnswers() throws Exception {
        stopServer();
        // Failures counted so far. The wait needs one more, showing this request failed while the
        // server was down.
        int failed = failures.size();
        queueMarkedMetric("down-1");
        waitFor(() -> failures.size() > failed);

        // A new server on the old port. The request is not queued again, so its arrival shows the
        // failed request was retried.
        startServerAgain();
        waitFor(() -> received("/event/metrics/add/", "down-1"));
    }

    @Test
    public void requestQueuedInBackgroundIsSavedAndSentAfterRestart() throws Exception {
        stopServer();
        queueMarkedMetric("saved-1");
        // After onPause the queued request is expected in RequestStorage. The wait keeps a fresh
        // copy of what was read in saved.
        TransferManager.onPause();
        RequestStorage storage = new RequestStorage();
        List<HttpRequest> saved = new ArrayList<>();
        waitFor(() -> {
            saved.clear();
            saved.addAll(storage.read());
            return containsMarker(saved, "saved-1");
        });

        // A restart: the sender's memory is gone and only what was saved is loaded.
        ReentrantLock lock = (ReentrantLock) field("lock");
        // Holding TransferManager's lock and the buffer's monitor keeps a send pass from seeing
        // the buffer half rebuilt while memory is cleared, the snapshot is written back, and
        // openSendingBuffer loads it.
        List<?> buffer = (List<?>) field("_sendingBuffer");
        lock.lock();
        try {
            synchronized (buffer) {
                TransferManager.onResume();
                buffer.clear();
                ((java.util.Collection<?>) field("runningRequests")).clear();
                // Writes back the snapshot taken while paused, so openSendingBuffer loads exactly
                // that list.
                storage.write(saved);
                TransferManager.openSendingBuffer();
            }
        } finally {
            lock.unlock();
        }
        startServerAgain();
        waitFor(() -> received("/event/metrics/add/", "saved-1"));
    }

    @Test
    public void requestSavedInBackgroundIsNotSentAgainAfterItArrivesInForeground() throws Exception {
        stopServer();
        queueMarkedMetric("once-1");
        TransferManager.onPause();
        // savedRequests reads the file directly, so this wait shows the request really reached
        // storage.
        waitFor(() -> savedRequests().contains("once-1"));

        TransferManager.onResume();
        startServerAgain();
        waitFor(() -> received("/event/metrics/add/", "once-1"));
        // After the request arrives, the file must drop it. Otherwise the next start would load it
        // and send it again.
        waitFor(() -> !savedRequests().contains("once-1"));
    }

    @Test
    public void geoFetchersReportErrorsWithoutServerAndCountryWithIt() throws Exception {
        stopServer();
        final Object[] geo = new Object[2];
        // country[1] is a called flag because the country callback may be given null. For geo, the
        // error slot plays that role.
        final Object[] country = {null, false};
        GeoIpInfoFetcher.getDefault().fetchGeoIpInfo(new BiConsumer<MRGSGeoIpInfo, MRGSError>() {
            @Override
            public void accept(MRGSGeoIpInfo info, MRGSError error) {
                geo[0] = info;
                geo[1] = error;
            }
        });
        CountryFetcher.fetchCountry(new Consumer<Country>() {
            @Override
            public void accept(Country result) {
                country[0] = result;
                country[1] = true;
            }
        });
        waitFor(() -> geo[1] != null && (Boolean) country[1]);
        assertNull(geo[0]);
        // With the server down, the geo callback gets no info and error code -111, and the country
        // callback gets null.
        assertEquals(-111, ((MRGSError) geo[1]).getErrorCode());
        assertNull(country[0]);

        startServerAgain();
        // The server now answers with this country and region. The flags are reset so the next
        // wait sees only new answers.
        server.setGeo("DE", "Berlin");
        geo[1] = null;
        country[1] = false;
        // This callback records only the info. The wait keys on geo[0] and country[0], both still
        // null from the first part.
        GeoIpInfoFetcher.getDefault().fetchGeoIpInfo(new BiConsumer<MRGSGeoIpInfo, MRGSError>() {
            @Override
            public void accept(MRGSGeoIpInfo info, MRGSError error) {
                geo[0] = info;
            }
        });
        CountryFetcher.fetchCountry(new Consumer<Country>() {
            @Override
            public void accept(Country result) {
                country[0] = result;
            }
        });
        waitFor(() -> geo[0] != null && country[0] != null);
        assertEquals("DE", ((MRGSGeoIpInfo) geo[0]).getCountry());
        assertEquals("Berlin", ((MRGSGeoIpInfo) geo[0]).getRegion());
        assertEquals("DE", ((Country) country[0]).country);
    }

    @Test
    public void queryPairWithEmptyValueGivesEmptyString() {
        // k has an empty value and n a normal one. The action is read from the URL path, here
        // "config".
        HttpRequest request = new HttpRequest.Builder().url(server.baseUrl() + "api/a/config/?k=&n=1").build();
        MRGSMap get = (MRGSMap) TransferUtils.toMRGSMap(request).getFromPath("params", "GET");
        assertEquals("", get.get("k"));
        assertEquals("1", get.get("n"));
        assertEquals("config", get.get("action"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void receiptKeepsItsSendingParamsForTheDelegates() throws Exception {
        ReentrantLock lock = (ReentrantLock) field("lock");
        List<HttpRequest> buffer = (List<HttpRequest>) field("_sendingBuffer");
        lock.lock(); // no send pass runs meanwhile
        try {
            // The tests take the receipt back off the buffer's end, which is where they expect
            // this call to put it, before any send pass sees it.
            MRGSTransferManager.addToSendingBuffer(new MRGSRequest.BankCheckReceipt(true));
            HttpRequest receipt = buffer.remove(buffer.size() - 1);
            MRGSMap params = (MRGSMap) TransferUtils.toMRGSMap(receipt).get("params");
            assertEquals(true, params.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY"));
            assertEquals("BankCheckReceipt", params.getFromPath("GET", "action"));
        } finally {
            lock.unlock();
        }
    }

    private static void queueMarkedMetric(String marker) {
        // The marker field lets the request body be found later by that text, on the server or in
        // storage.
        MetricEvent event = new MetricEvent().newBuilder().putOpt("marker", marker).build();
        TransferManager.serviceApi().metrics(Collections.singletonList(event));
    }

    private static boolean containsMarker(List<HttpRequest> requests, String marker) throws Exception {
        for (HttpRequest request : requests) {
            // Each body is written into memory and searched as UTF-8 text. Requests without a body
            // are skipped.
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            if (request.body() == null) {
                continue;
            }
            request.body().writeTo(body);
            if (body.toString("UTF-8").contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /** What the next process would load. */
    private static String savedRequests() {
        // Reads mrgs_requests.json in the app's files directory without RequestStorage. A missing
        // file gives "", so contains checks return false.
        byte[] data = MRGSFileManager.readFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "mrgs_requests.json"));
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    private static int countMetrics() throws Exception {
        // Counts metrics across all received batches, not the batches themselves.
        int count = 0;
        for (StandInServer.Received batch : server.metrics) {
            count += new JSONArray(batch.body).length();
        }
        return count;
    }

    private static StandInServer.Received find(String path) {
        // Events are searched before metrics, and the first match in arrival order wins. Copying
        // each list avoids iterating while the server appends.
        for (StandInServer.Received received : new ArrayList<>(server.events)) {
            if (received.path.endsWith(path)) {
                return received;
            }
        }
        for (StandInServer.Received received : new ArrayList<>(server.metrics)) {
            if (received.path.endsWith(path)) {
                return received;
            }
        }
        return null;
    }

    private static boolean received(String path, String text) {
        // Matches a path suffix and a body substring across both logs.
        List<StandInServer.Received> all = new ArrayList<>(server.events);
        all.addAll(server.metrics);
        for (StandInServer.Received received : all) {
            if (received.path.endsWith(path) && received.body.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void stopServer() {
        server.stop();
    }

    private static void startServerAgain() throws Exception {
        // The field is replaced, so the helpers no longer see what the old instance received.
        server = new StandInServer(APP_ID, APP_SECRET, port).start();
    }

    private static Object field(String name) throws Exception {
        Field field = TransferManager.class.getDeclaredField(name);
        field.setAccessible(true);
        // A null target reads a static field, so only TransferManager's static fields work here.
        return field.get(null);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each pass checks the 40 s deadline, idles the main looper so posted callbacks run, then
        // sleeps 100 ms. The condition runs on every pass, so it may also do work such as a flush.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
