package ru.pelraro.mrgservice.internal.identifier.advertising;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import ru.pelraro.mrgservice.internal.identifier.IdClient;

/**
 * The Google advertising id, read from Google Play services. Each read keeps the id for getId.
 */
public final class GoogleAdvertisingIdClient implements IdClient {
    private static final GoogleAdvertisingIdClient INSTANCE = new GoogleAdvertisingIdClient();

    private volatile String id;

    private GoogleAdvertisingIdClient() {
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
