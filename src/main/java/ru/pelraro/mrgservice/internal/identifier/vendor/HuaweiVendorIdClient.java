package ru.pelraro.mrgservice.internal.identifier.vendor;

import android.content.Context;

import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.opendevice.OpenDevice;

import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.internal.identifier.IdClient;

/**
 * The Huawei vendor id (ODID), read from HMS. Each read keeps the id for getId.
 */
public final class HuaweiVendorIdClient implements IdClient {
    private static final HuaweiVendorIdClient INSTANCE = new HuaweiVendorIdClient();

    private static final long TIMEOUT_S = 5;

    private volatile String id;

    private HuaweiVendorIdClient() {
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
        final String vendorId = Tasks.await(OpenDevice.getOpenDeviceClient(context).getOdid(), TIMEOUT_S, TimeUnit.SECONDS).getId();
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
