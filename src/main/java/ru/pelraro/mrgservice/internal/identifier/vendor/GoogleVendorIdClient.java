/*
 * Supplies the Play services app set id as a KeptIdClient. read waits for the async result and
 * wraps it with vendorInfo, which reports ad tracking as not limited.
 */
package ru.pelraro.mrgservice.internal.identifier.vendor;

import android.content.Context;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.internal.identifier.IdClient;
import ru.pelraro.mrgservice.internal.identifier.KeptIdClient;

/**
 * The Google vendor id (app set id), read from Google Play services.
 */
public final class GoogleVendorIdClient extends KeptIdClient {
    private static final long TIMEOUT_S = 5;
    private static final GoogleVendorIdClient INSTANCE = new GoogleVendorIdClient();

    private GoogleVendorIdClient() {
    }

    public static IdClient getClient() {
        return INSTANCE;
    }

    @Override
    protected Info read(Context context) throws Exception {
        // Blocks the calling thread for up to 5 s. A timeout or a failed task comes out as the
        // exception Tasks.await throws.
        return vendorInfo(Tasks.await(AppSet.getClient(context).getAppSetIdInfo(), TIMEOUT_S, TimeUnit.SECONDS).getId());
    }
}
