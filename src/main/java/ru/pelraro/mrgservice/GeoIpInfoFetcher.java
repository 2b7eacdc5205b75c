/*
 * Fetches geo-IP info from the GEO address in MRGService's host settings and shares one result
 * among all callers. fetchGeoIpInfo answers from the cached value when there is one. Otherwise it
 * queues the callback and, if no fetch is running, starts one on a background thread. That thread
 * retries failed requests with a growing delay, stores the result, takes and clears the queued
 * callbacks under the lock, and delivers the result to each of them on the UI thread.
 */
package ru.pelraro.mrgservice;

import android.util.Pair;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.internal.utils.DeviceUtils;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;

final class GeoIpInfoFetcher {
    /**
     * The single instance returned by getDefault, so all callers share one cache and one queue.
     */
    private static final GeoIpInfoFetcher DEFAULT = new GeoIpInfoFetcher();

    private static final String TAG = GeoIpInfoFetcher.class.getSimpleName();
    /** no internet connection error code. */
    private static final int ERROR_NO_INTERNET_CONNECTION = -109;
    /** unknown error code. */
    private static final int ERROR_UNKNOWN = -111;

    private static final int MAX_TRIES = 3;
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);

    /**
     * Set only when a fetch finishes, and left null after a failure, so the next call fetches
     * again.
     */
    private volatile MRGSGeoIpInfo geoIpInfo = null;

    /**
     * Callbacks waiting for the running fetch. The list is also the lock for isRunning, so a
     * callback added while a fetch runs is served by that fetch.
     */
    private final List<BiConsumer<MRGSGeoIpInfo, MRGSError>> callbacks = new ArrayList<>();
    private volatile boolean isRunning = false;

    private GeoIpInfoFetcher() {
    }

    public static GeoIpInfoFetcher getDefault() {
        return DEFAULT;
    }

    public void fetchGeoIpInfo(final BiConsumer<MRGSGeoIpInfo, MRGSError> callback) {
        MRGSLog.function();
        if (geoIpInfo != null) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.accept(geoIpInfo, null);
                }
            });
            return;
        }
        synchronized (callbacks) {
            callbacks.add(callback);
            if (!isRunning) {
                isRunning = true;
                fetchGeoIpInfoInternal();
            }
        }
    }

    private void fetchGeoIpInfoInternal() {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Pair<MRGSGeoIpInfo, MRGSError> result = fetchGeoIpInfo(RETRY_DELAY, 0);
                geoIpInfo = result.first;

                final List<BiConsumer<MRGSGeoIpInfo, MRGSError>> callbacks;
                synchronized (GeoIpInfoFetcher.this.callbacks) {
                    // The list is copied and cleared before isRunning is reset, so callbacks
                    // queued after this point start a new fetch, and the callbacks run outside the
                    // lock.
                    callbacks = new ArrayList<>(GeoIpInfoFetcher.this.callbacks);
                    GeoIpInfoFetcher.this.callbacks.clear();
                    GeoIpInfoFetcher.this.isRunning = false;
                }
                // Callers get a copy of the freshly fetched info rather than the cached object.
                notifyCallbacks(
                        geoIpInfo != null ? geoIpInfo.copy() : null,
                        result.second,
                        callbacks);
            }
        });
    }

    /**
     * Runs one request attempt, where tries counts earlier failures. No network or an empty body
     * ends the fetch at once, without a retry.
     */
    private Pair<MRGSGeoIpInfo, MRGSError> fetchGeoIpInfo(long retryDelay, int tries) {
        if (!DeviceUtils.isNetworkAvailable()) {
            MRGSLog.d(TAG + " Couldn't fetch GeoIpInfo cause: network connection unavailable.");
            return new Pair<MRGSGeoIpInfo, MRGSError>(null, new MRGSError(ERROR_NO_INTERNET_CONNECTION, "No internet connection."));
        }
        try {
            // Linear backoff: with RETRY_DELAY of 3 seconds, the attempts wait 0, 3, 6 and 9
            // seconds.
            Thread.sleep(tries *retryDelay);

            MRGSRestClient client = new MRGSRestClient(MRGService.getMRGSHost().getGEO());
            client.setConnectionTimeout(5000);
            client.setSocketTimeout(5000);
            client.Execute(MRGSRestClient.RequestMethod.GET);
            // A non-200 status is thrown so it takes the same retry path as network exceptions.
            if (client.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("status code: " + client.getResponseCode() + " reason phrase: " + client.getErrorMessage());
            }
            String result = client.getResponse();
            if (MRGSStringUtils.isEmpty(result)) {
                MRGSLog.d(TAG + " Couldn't fetch GeoIpInfo cause: The response is empty.");
                return new Pair<MRGSGeoIpInfo, MRGSError>(null, new MRGSError(ERROR_UNKNOWN, "Response is empty."));
            }
            MRGSLog.d(TAG + " fetching GeoIpInfo result: " + result);
            return new Pair<MRGSGeoIpInfo, MRGSError>(new MRGSGeoIpInfo(result), null);
        } catch (Throwable e) {
            MRGSLog.error(TAG + " Couldn't fetch GeoIpInfo cause: " + e.getMessage(), e);
            // Retries while tries is below MAX_TRIES, which gives up to four attempts in all. The
            // last failure's message becomes the error.
            if (tries < MAX_TRIES) {
                MRGSLog.d(TAG + " retry fetch GeoIpInfo.");
                return fetchGeoIpInfo(retryDelay, tries + 1);
            } else {
                return new Pair<MRGSGeoIpInfo, MRGSError>(null, new MRGSError(ERROR_UNKNOWN, e.getMessage()));
            }
        }
    }

    private void notifyCallbacks(final MRGSGeoIpInfo geoIpInfo,
                                 final MRGSError error,
                                 final List<BiConsumer<MRGSGeoIpInfo, MRGSError>> callbacks) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                for (BiConsumer<MRGSGeoIpInfo, MRGSError> callback : callbacks) {
                    callback.accept(geoIpInfo, error);
                }
            }
        });
    }
}
