/*
 * Holds one process-wide IdClient for the vendor id, built like the advertising wrapper: getClient
 * lazily creates the singleton, init picks a delegate from the "billing" option and starts a
 * background getInfo call, and the id methods forward to that delegate. Only "google" and "huawei"
 * get a real delegate; other billing values and invalid options get NoneIdClient. isInitialized is
 * false only before init, which OpenUDID relies on.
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
import ru.pelraro.mrgservice.internal.identifier.vendor.GoogleVendorIdClient;
import ru.pelraro.mrgservice.internal.identifier.vendor.HuaweiVendorIdClient;

public class VendorIdClientWrapper implements IdClient {

    private final static String TAG = VendorIdClientWrapper.class.getSimpleName();

    private static VendorIdClientWrapper instance;

    /**
     * Null until init or the injecting constructor sets it.
     */
    private IdClient vendorIdClient;

    VendorIdClientWrapper() {
    }

    /**
     * Injects a delegate directly, skipping init and its option checks.
     */
    VendorIdClientWrapper(IdClient vendorIdClient) {
        this.vendorIdClient = vendorIdClient;
    }

    public static IdClient getClient() {
        VendorIdClientWrapper wrapper = instance;
        if (wrapper == null) {
            synchronized (VendorIdClientWrapper.class) {
                wrapper = instance;
                if (wrapper == null) {
                    instance = wrapper = new VendorIdClientWrapper();
                }
            }
        }
        return wrapper;
    }

    public static boolean isInitialized() {
        VendorIdClientWrapper instance = (VendorIdClientWrapper) getClient();
        return instance.vendorIdClient != null;
    }

    public static void init(@Nullable Bundle options) {
        MRGSLog.function();
        VendorIdClientWrapper instance = (VendorIdClientWrapper) getClient();
        // A failed check yields NoneIdClient rather than null, so isInitialized turns true either
        // way.
        instance.vendorIdClient = checkOptions(options)
                ? createInstance((String) options.get("billing"))
                : new NoneIdClient();

        instance.update();
    }

    /**
     * Unlike the advertising wrapper, unknown values fall to no id instead of Google:
     * "facebook-cloud" or a null value both give NoneIdClient.
     */
    private static IdClient createInstance(String billingType) {
        if ("google".equals(billingType)) {
            return GoogleVendorIdClient.getClient();
        } else if ("huawei".equals(billingType)) {
            return HuaweiVendorIdClient.getClient();
        }
        // other platforms do not have such an id
        return new NoneIdClient();
    }

    /**
     * Checks run in order: null, empty, then missing key; each logs and returns false. A key
     * present with a null value passes and reaches createInstance as null.
     */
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
        return vendorIdClient != null ? vendorIdClient.getId() : null;
    }

    @AnyThread
    public boolean hasId() {
        return vendorIdClient != null && vendorIdClient.hasId();
    }

    /**
     * Requires init first, since the delegate is dereferenced without a null check.
     */
    @WorkerThread
    @Override
    public Info getInfo(Context context) throws Exception, NoClassDefFoundError {
        return vendorIdClient.getInfo(context);
    }

    private void update() {
        // The Info is discarded; any Throwable is caught and logged so the background task never
        // fails.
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
