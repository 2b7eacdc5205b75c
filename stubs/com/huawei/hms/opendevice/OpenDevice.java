// Stand-in for the Huawei HMS open device id (ODID) library (com.huawei.hms.opendevice): the ODID is a random UUID
// made once on the device and kept in the context's shared preferences, read on a background thread.
package com.huawei.hms.opendevice;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.hmf.tasks.Tasks;

import java.util.UUID;

public final class OpenDevice {
    private static final String PREFS = "hms_opendevice";

    private OpenDevice() {
    }

    public static OpenDeviceClient getOpenDeviceClient(final Context context) {
        return () -> Tasks.callInBackground(() -> new OdidResult(storedId(context)));
    }

    /**
     * Kept per app here; HMS gives one ODID to all apps of a developer.
     */
    private static synchronized String storedId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("odid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("odid", id).commit();
        }
        return id;
    }
}
