/*
 * Contract for the advertising and vendor wrappers and their delegates: getId and hasId may be
 * called from any thread, while getInfo blocks, belongs on a worker thread and may throw,
 * including NoClassDefFoundError.
 */
package ru.pelraro.mrgservice.internal.identifier;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

public interface IdClient {
    String INVALID_ID = "00000000-0000-0000-0000-000000000000";

    @Nullable
    @AnyThread
    String getId();

    @AnyThread
    boolean hasId();

    @WorkerThread
    @NonNull
    Info getInfo(Context context) throws Exception, NoClassDefFoundError;

    interface Info {
        @Nullable
        @WorkerThread
        String getId();

        boolean isLimitAdTrackingEnabled();
    }
}
