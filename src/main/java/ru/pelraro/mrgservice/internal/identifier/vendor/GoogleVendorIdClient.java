package ru.pelraro.mrgservice.internal.identifier.vendor;

import android.content.Context;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.internal.identifier.IdClient;

/**
 * The Google vendor id (app set id), read from Google Play services. Each read keeps the id for getId.
 */
public final class GoogleVendorIdClient implements IdClient {
    private static final GoogleVendorIdClient INSTANCE = new GoogleVendorIdClient();

    private static final long TIMEOUT_S = 5;

    private volatile String id;

    private GoogleVendorIdClient() {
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
        final String vendorId = Tasks.await(AppSet.getClient(context).getAppSetIdInfo(), TIMEOUT_S, TimeUnit.SECONDS).getId();
        Info info = new Info() {
            @Override
            public String getId() {
                return vendorId;
            }

            @Override
            public boolean isLimitAdTrackingEnabled() {
                return false;
            }
        };
        id = info.getId();
        return info;
    }
}
