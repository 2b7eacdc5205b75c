package ru.pelraro.mrgservice.internal.identifier.advertising;

import android.content.Context;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import ru.pelraro.mrgservice.internal.identifier.IdClient;

/**
 * The Huawei advertising id (OAID), read from HMS. Each read keeps the id for getId.
 */
public final class HuaweiAdvertisingIdClient implements IdClient {
    private static final HuaweiAdvertisingIdClient INSTANCE = new HuaweiAdvertisingIdClient();

    private volatile String id;

    private HuaweiAdvertisingIdClient() {
    }

    public static IdClient getClient() {
        return INSTANCE;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean hasId() {
        return id != null && !INVALID_ID.equals(id);
    }

    @Override
    public Info getInfo(Context context) throws Exception {
        final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        Info info = new Info() {
            @Override
            public String getId() {
                return adInfo.getId();
            }

            @Override
            public boolean isLimitAdTrackingEnabled() {
                return adInfo.isLimitAdTrackingEnabled();
            }
        };
        id = info.getId();
        return info;
    }
}
