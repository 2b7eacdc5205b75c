package ru.pelraro.mrgservice.internal.api;

import java.io.IOException;

/**
 * Repeats a call that ended in an IOException, up to MAX_TRIES attempts in all. An answer with any
 * status is handed back as it is.
 */
public final class RetryRequestInterceptor implements RestClient.Interceptor {

    private static final int MAX_TRIES = 3;

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        IOException last = null;
        // Three tries in all, one right after another with no wait.
        for (int i = 0; i < MAX_TRIES; i++) {
            try {
                return chain.proceed(chain.request());
            } catch (IOException e) {
                last = e;
            }
        }
        // Only the last exception is thrown. The earlier ones are dropped.
        throw last;
    }
}
