/*
 * Supplies the HMS advertising id through KeptIdClient. getInfo calls read, which fetches the id
 * info from HMS once and wraps it, and the id is then kept for getId.
 */
package ru.pelraro.mrgservice.internal.identifier.advertising;

import android.content.Context;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import ru.pelraro.mrgservice.internal.identifier.IdClient;
import ru.pelraro.mrgservice.internal.identifier.KeptIdClient;

/**
 * The Huawei advertising id (OAID), read from HMS.
 */
public final class HuaweiAdvertisingIdClient extends KeptIdClient {
    /**
     * The single instance returned by getClient, so all callers share one kept id.
     */
    private static final HuaweiAdvertisingIdClient INSTANCE = new HuaweiAdvertisingIdClient();

    private HuaweiAdvertisingIdClient() {
    }

    public static IdClient getClient() {
        return INSTANCE;
    }

    @Override
    protected Info read(Context context) throws Exception {
        final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        // Both answers are passed straight through from the HMS info object.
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
