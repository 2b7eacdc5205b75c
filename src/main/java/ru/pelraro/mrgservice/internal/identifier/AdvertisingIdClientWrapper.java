/*
 * Holds one process-wide IdClient for the advertising id and forwards getId, hasId and getInfo to
 * a delegate picked by init from the "billing" entry of an options Bundle. getClient lazily
 * creates the singleton with double-checked locking. The delegate stays null until init runs, and
 * isInitialized reports exactly that; OpenUDID checks it before asking for an id. init also starts
 * a background getInfo call on the new delegate, and any failure there is only logged.
 */
package ru.pelraro.mrgservice.internal.identifier;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.AnyThread;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.identifier.advertising.GoogleAdvertisingIdClient;
import ru.pelraro.mrgservice.internal.identifier.advertising.HuaweiAdvertisingIdClient;

public final class AdvertisingIdClientWrapper implements IdClient {

    private final static String TAG = AdvertisingIdClientWrapper.class.getSimpleName();

    /**
     * Volatile so that double-checked locking in getClient never hands another thread a reference
     * before the constructor's writes are visible.
     */
    private static volatile AdvertisingIdClientWrapper instance;

    /**
     * Null until init or the injecting constructor sets it; volatile because init may run on one
     * thread while workers read it.
     */
    private volatile IdClient advertisingIdClient;

    AdvertisingIdClientWrapper() {
    }

    /**
     * Injects a delegate directly, skipping init and its option checks.
     */
    AdvertisingIdClientWrapper(IdClient advertisingIdClient) {
        this.advertisingIdClient = advertisingIdClient;
    }

    public static IdClient getClient() {
        AdvertisingIdClientWrapper wrapper = instance;
        if (wrapper == null) {
            synchronized (AdvertisingIdClientWrapper.class) {
                wrapper = instance;
                if (wrapper == null) {
                    instance = wrapper = new AdvertisingIdClientWrapper();
                }
            }
        }
        return wrapper;
    }

    public static boolean isInitialized() {
        // getClient creates the singleton if needed, so the cast target is never null; the result
        // is false only before init.
        AdvertisingIdClientWrapper instance = (AdvertisingIdClientWrapper) getClient();
        return instance.advertisingIdClient != null;
    }

    @AnyThread
    public static void init(@Nullable Bundle options) {
        MRGSLog.function();
        AdvertisingIdClientWrapper instance = (AdvertisingIdClientWrapper) getClient();
        // Any failed option check yields NoneIdClient rather than null, so after init
        // isInitialized is true even for bad options.
        instance.advertisingIdClient = checkOptions(options)
                ? createInstance((String) options.get("billing"))
                : new NoneIdClient();

        instance.update();
    }

    /**
     * "huawei" picks the Huawei client and "facebook-cloud" gets none; any other value, including
     * a null one stored under "billing", falls through to the Google client.
     */
    private static IdClient createInstance(String billingType) {
        if ("huawei".equals(billingType)) {
            return HuaweiAdvertisingIdClient.getClient();
        }
        // fb-cloud does not have such an id
        if ("facebook-cloud".equals(billingType)) {
            return new NoneIdClient();
        }
        return GoogleAdvertisingIdClient.getClient();
    }

    private static boolean checkOptions(@Nullable Bundle options) {
        if (options == null) {
            MRGSLog.error(TAG + " cannot init, cause options is null");
            return false;
        }
        if (options.isEmpty()) {
            MRGSLog.error(TAG + " cannot init, cause options is empty");
            return false;
        }
        if (!options.containsKey("billing")) {
            MRGSLog.error(TAG + " cannot init, cause billing type not found");
            return false;
        }
        return true;
    }

    @Nullable
    @AnyThread
    public String getId() {
        return advertisingIdClient != null ? advertisingIdClient.getId() : null;
    }

    @AnyThread
    public boolean hasId() {
        return advertisingIdClient != null && advertisingIdClient.hasId();
    }

    /**
     * Requires init first, since the delegate is dereferenced without a null check.
     */
    @WorkerThread
    @Override
    public Info getInfo(Context context) throws Exception, NoClassDefFoundError {
        return advertisingIdClient.getInfo(context);
    }

    private void update() {
        // The returned Info is discarded; any Throwable, including the declared
        // NoClassDefFoundError, is caught and logged so the background task never fails.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Context applicationContext = MRGService.getAppContext();
                    getInfo(applicationContext);
                } catch (Throwable e) {
                    MRGSLog.vp(TAG + "couldn't update, cause: " + e.getMessage());
                }
            }
        });
    }
}
