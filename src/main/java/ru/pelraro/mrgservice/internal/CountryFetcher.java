/*
 * Fetches the device's country from the GEO host and caches it for later callers. fetchCountry
 * ignores a null listener. With a cached value it notifies the listener at once; otherwise it runs
 * the request on a background thread and delivers the result, which may be null, to the listener
 * on the UI thread. A null result is not cached, so the next call tries again.
 */
package ru.pelraro.mrgservice.internal;

import android.text.TextUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.data.Country;
import ru.pelraro.mrgservice.internal.utils.DeviceUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

public class CountryFetcher {

    private static final String TAG = CountryFetcher.class.getSimpleName();
    private static final CountryFetcher INSTANCE = new CountryFetcher();
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);
    private static final int MAX_TRIES = 3;

    /**
     * Volatile so a value set on the background thread is seen by the cached-value check on other
     * threads.
     */
    private volatile Country country = null;

    CountryFetcher() {
    }

    public static void fetchCountry(Consumer<Country> listener) {
        MRGSLog.function();
        if (listener != null) {
            INSTANCE.fetchCountryInternal(listener);
        }
    }

    private void fetchCountryInternal(final Consumer<Country> listener) {
        if (country != null) {
            notifyListener(country, listener);
        } else {
            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        if (country == null) {
                            country = fetchCountry(RETRY_DELAY, 0);
                        }
                        notifyListener(country, listener);
                    }
                }
            });
        }
    }


    /**
     * Makes up to four attempts, with tryNum 0 to 3, sleeping tryNum times delay before each: 0,
     * 3, 6 and 9 seconds with the default delay. Any throwable, including a non-200 status turned
     * into an IOException, triggers the next attempt. With no network it returns null at once,
     * without retrying.
     */
    private Country fetchCountry(long delay, int tryNum) {
        if (DeviceUtils.isNetworkAvailable()) {
            try {
                Thread.sleep(tryNum * delay);

                MRGSRestClient client = new MRGSRestClient(MRGService.getMRGSHost().getGEO());
                client.setConnectionTimeout(5000);
                client.setSocketTimeout(5000);
                client.Execute(MRGSRestClient.RequestMethod.GET);
                if (client.getResponseCode() == 200) {
                    // An empty or unparseable body returns null directly and is not retried.
                    return parseResponse(client.getResponse());
                } else {
                    throw new IOException("status code: " + client.getResponseCode() + " reason phrase: " + client.getErrorMessage());
                }
            } catch (Throwable e) {
                MRGSLog.error(TAG + " cannot fetch country cause: " + e.getMessage(), e);
                if (tryNum < MAX_TRIES) {
                    MRGSLog.vp(TAG + " retry fetch country.");
                    // The pre-increment passes the next try number down the recursion.
                    return fetchCountry(delay, ++tryNum);
                }
            }
        }
        return null;
    }

    private Country parseResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            MRGSLog.vp(TAG + " Cannot fetch country cause: The response is empty.");
            return null;
        }
        MRGSMap result = MRGSJson.mapWithString(response);
        if (result == null) {
            MRGSLog.vp(TAG + " Cannot convert response: " + response);
            return null;
        }
        Country country = Country.fromMap(result);
        MRGSLog.vp(TAG + " fetching country result: " + country.toString());
        return country;
    }

    private void notifyListener(final Country country, final Consumer<Country> listener) {
        // Posted to the UI thread so listeners may touch views; the country passed may be null.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSLog.vp(TAG + " fetchCountry result: " + country);
                listener.accept(country);
            }
        });
    }
}
