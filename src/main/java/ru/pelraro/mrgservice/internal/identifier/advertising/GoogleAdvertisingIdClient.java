/*
 * Supplies the Google advertising id through the shared KeptIdClient path. getInfo calls read,
 * which asks Play services once and wraps the answer, and the id it gives is then kept for getId.
 */
package ru.pelraro.mrgservice.internal.identifier.advertising;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import ru.pelraro.mrgservice.internal.identifier.IdClient;
import ru.pelraro.mrgservice.internal.identifier.KeptIdClient;

/**
 * The Google advertising id, read from Google Play services.
 */
public final class GoogleAdvertisingIdClient extends KeptIdClient {
    /**
     * getClient returns this one instance, so the kept id is shared by every caller.
     */
    private static final GoogleAdvertisingIdClient INSTANCE = new GoogleAdvertisingIdClient();

    private GoogleAdvertisingIdClient() {
    }

    public static IdClient getClient() {
        return INSTANCE;
    }

    @Override
    protected Info read(Context context) throws Exception {
        final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        // The wrapper reads adInfo on each call rather than copying its values.
        return new Info() {
            @Override
            public String getId() {
                return adInfo.getId();
            }

            @Override
            public boolean isLimitAdTrackingEnabled() {
                return adInfo.isLimitAdTrackingEnabled();
            }
        };
    }
}
