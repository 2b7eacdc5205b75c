/*
 * Supplies the HMS ODID as a KeptIdClient. read waits on the HMS task and wraps its id with
 * vendorInfo.
 */
package ru.pelraro.mrgservice.internal.identifier.vendor;

import android.content.Context;

import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.opendevice.OpenDevice;

import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.internal.identifier.IdClient;
import ru.pelraro.mrgservice.internal.identifier.KeptIdClient;

/**
 * The Huawei vendor id (ODID), read from HMS.
 */
public final class HuaweiVendorIdClient extends KeptIdClient {
    private static final long TIMEOUT_S = 5;
    private static final HuaweiVendorIdClient INSTANCE = new HuaweiVendorIdClient();

    private HuaweiVendorIdClient() {
    }

    public static IdClient getClient() {
        return INSTANCE;
    }

    @Override
    protected Info read(Context context) throws Exception {
        // Waits at most TIMEOUT_S seconds (5) on the calling thread. A timeout or task failure is
        // thrown out of getInfo.
        return vendorInfo(Tasks.await(OpenDevice.getOpenDeviceClient(context).getOdid(), TIMEOUT_S, TimeUnit.SECONDS).getId());
    }
}
