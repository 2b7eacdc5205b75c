package ru.pelraro.mrgservice.billing.internal;

import ru.pelraro.mrgservice.MRGSError;

/**
 * A one-shot asynchronous fetch: collect answers its callback exactly once.
 */
public interface Collector<T> {
    /**
     * The callback gets exactly one of onSuccess or onFailed.
     */
    void collect(ResultCallback<T> callback);

    interface ResultCallback<T> {
        void onSuccess(T data);

        void onFailed(MRGSError error);
    }
}
