/*
 * Produces one device identifier, hands it to a callback and keeps it in memory for later calls.
 * On a first request a single-thread executor tries, in order, the id saved by OpenUDIDStorage,
 * the advertising id, the vendor id and finally an id generated from the android id or a random
 * UUID; the first usable value wins. Advertising and vendor ids are also written to storage. Both
 * id wrappers must have run init, otherwise the callback receives null. When the request came from
 * the main thread, the result is posted back to it.
 */
package ru.pelraro.mrgservice.internal.identifier;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

public final class OpenUDID {

    private final static String TAG = OpenUDID.class.getSimpleName();

    private final static String FACEBOOK_ID_KEY = "fbid";

    private final static int MAX_TRIES = 3;
    private final static long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3L);

    private final OpenUDIDStorage storage;
    /**
     * One worker thread runs queued requests one after another, so a later request sees the id set
     * by an earlier one and returns early.
     */
    @NonNull
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Volatile because the executor thread writes it while retrieveOpenUDID reads it on the
     * caller's thread.
     */
    private volatile String openUDID;
    /**
     * Only the value "facebook-cloud" changes behaviour, in generateDeviceId.
     */
    private String platform;

    private static OpenUDID instance = null;

    private OpenUDID() {
        this.storage = new OpenUDIDStorage();
    }

    @VisibleForTesting
    OpenUDID(@NonNull OpenUDIDStorage storage) {
        this.storage = storage;
    }

    @NonNull
    @AnyThread
    public static OpenUDID getInstance() {
        OpenUDID openUDID = instance;
        if (openUDID == null) {
            synchronized (OpenUDID.class) {
                openUDID = instance;
                if (openUDID == null) {
                    instance = openUDID = new OpenUDID();
                }
            }
        }

        return openUDID;
    }

    /**
     * Set current platform
     *
     * @param platform current platform
     */
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    @VisibleForTesting
    void setUDID(@Nullable String UDID) {
        openUDID = UDID;
    }

    /**
     * Get unique device id
     *
     * @param context     - using context
     * @param udidCatcher - callback with udid
     */
    @MainThread
    public void retrieveOpenUDID(@NonNull Context context, @NonNull Consumer<String> udidCatcher) {
        // Cached path calls the callback synchronously on the caller's thread.
        if (openUDID != null) {
            udidCatcher.accept(openUDID);
        } else {
            retrieveOpenUDIDInternal(context, udidCatcher);
        }
    }

    /**
     * Get unique device id
     *
     * @param context used context
     * @param udidCatcher callback with udid
     */
    private void retrieveOpenUDIDInternal(@NonNull Context context, @NonNull final Consumer<String> udidCatcher) {
        // Captured before submitting, because inside the task the current thread is always the
        // executor's.
        final boolean isUiThread = MRGSThreadUtil.isMainThread();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Checked again because a request queued earlier may have set the id meanwhile.
                if (openUDID != null) {
                    delegateResult(udidCatcher, openUDID, isUiThread);
                    return;
                }

                String systemUDID = storage.getOpenUDID();

                // A stored value equal to the all-zero literal is treated as absent, and lookup
                // moves on.
                if (systemUDID != null && !systemUDID.equals("00000000-0000-0000-0000-000000000000")) {
                    openUDID = systemUDID;
                    MRGSLog.vp(TAG + "#retrieveOpenUDID, was restored from storage: " + openUDID);
                    delegateResult(udidCatcher, openUDID, isUiThread);
                    return;
                }

                // isInitialized is true after any init, even with a NoneIdClient delegate, so this
                // only stops calls made before init.
                if (!AdvertisingIdClientWrapper.isInitialized() || !VendorIdClientWrapper.isInitialized()) {
                    MRGSLog.error(TAG + "#retrieveOpenUDID, return null, because MRGService wasn't initialized");
                    delegateResult(udidCatcher, null, isUiThread);
                    return;
                }

                IdClient advertisingIdClient = AdvertisingIdClientWrapper.getClient();
                String advertisingId = tryRetrieveInfo(context, advertisingIdClient, 0);
                if (MRGSStringUtils.isNotEmpty(advertisingId) && !advertisingId.equals("00000000-0000-0000-0000-000000000000")) {
                    openUDID = advertisingId;
                    MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from advertising id: " + openUDID);
                    storage.setOpenUDID(openUDID);
                    delegateResult(udidCatcher, openUDID, isUiThread);
                    return;
                }

                IdClient vendorIdClient = VendorIdClientWrapper.getClient();
                String vendorId = tryRetrieveInfo(context, vendorIdClient, 0);
                if (MRGSStringUtils.isNotEmpty(vendorId) && !vendorId.equals("00000000-0000-0000-0000-000000000000")) {
                    openUDID = vendorId;
                    MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from vendor id: " + openUDID);
                    storage.setOpenUDID(openUDID);
                    delegateResult(udidCatcher, openUDID, isUiThread);
                    return;
                }

                // This id is not written to OpenUDIDStorage; the generate methods keep it in MRGS
                // user defaults, so a later run finding storage empty again asks the advertising
                // and vendor clients first.
                openUDID = generateDeviceId(context);
                MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from device id: " + openUDID);
                delegateResult(udidCatcher, openUDID, isUiThread);
            }
        });
    }

    @VisibleForTesting
    @Nullable
    String tryRetrieveInfo(Context context, @NonNull IdClient idClient, int cnt) {
        String tag = idClient.getClass().getSimpleName();
        try {
            return idClient.getInfo(context).getId();
        } catch (TimeoutException e) {
            if (cnt < MAX_TRIES) {
                cnt++;
                MRGSThreadUtil.sleepSilently(RETRY_DELAY * cnt);
                return tryRetrieveInfo(context, idClient, cnt);
            } else {
                MRGSLog.error(tag + " Couldn't retrieve id, because of timeout", e);
            }
        } catch (Exception e) {
            MRGSLog.error(tag + " Couldn't retrieve id", e);
        } catch (NoClassDefFoundError e) {
            MRGSLog.error(tag + " didn't have dependencies", e);
        }
        return null;
    }

    /**
     * Main-thread callers get the callback posted to the UI thread; otherwise it runs on the
     * executor thread.
     */
    private void delegateResult(@NonNull final Consumer<String> catcher, final String UDID, final boolean isUiThread) {
        if (isUiThread) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    catcher.accept(UDID);
                }
            });
        } else {
            catcher.accept(UDID);
        }
    }

    public String generateDeviceId(Context context) {
        if ("facebook-cloud".equals(platform)) {
            return generateDeviceIdFacebookCloud();
        } else {
            return generateDeviceIdDefault(context);
        }
    }

    public String generateDeviceIdDefault(Context context) {
        String id = MRGS.getUserDefaults("OpenUdid", null);
        if (id == null) {
            id = getAndroidId(context);

            // Ids shorter than 15 characters, including the empty string from getAndroidId, or
            // equal to this one value are replaced by a random UUID. Saving under "OpenUdid" keeps
            // the choice stable across calls.
            if (id.equals("9774d56d682e549c") || id.length() < 15) {
                id = UUID.randomUUID().toString();
            }

            MRGS.setUserDefaults("OpenUdid", id);
        }

        return id;
    }

    /**
     * Ignores the android id entirely; a random UUID is made once and reused from user defaults
     * under FACEBOOK_ID_KEY.
     */
    private String generateDeviceIdFacebookCloud() {
        String id = MRGS.getUserDefaults(FACEBOOK_ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();

            MRGS.setUserDefaults(FACEBOOK_ID_KEY, id);
        }

        return id;
    }

    /**
     * Returns the cached or stored id if present; otherwise hashes the android id joined with
     * Build.SERIAL and saves it both in memory and in storage.
     */
    public String generateDeviceIdOld(Context context) {
        if (openUDID == null) {
            openUDID = storage.getOpenUDID();
            // Nothing stored: derive one from the android id and serial
            if (openUDID == null) {
                openUDID = MRGS.md5(getAndroidId(context) + Build.SERIAL);
                storage.setOpenUDID(openUDID);
            }
        }
        return openUDID;
    }

    private String getAndroidId(Context context) {
        String result;
        ContentResolver cr = context.getContentResolver();
        result = Settings.Secure.getString(cr,
                Settings.Secure.ANDROID_ID);
        // A null android id becomes "" so callers can use equals and length without a null check.
        if (result == null) {
            result = "";
        }
        return result;
    }
}
