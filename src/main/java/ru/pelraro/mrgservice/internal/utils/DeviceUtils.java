/*
 * Wraps the advertising and vendor identifier clients so that callers get either a usable id or
 * null, and reports whether the network is reachable according to MRGSDevice. Each getter and each
 * has-check asks its client again and caches nothing, so a has-check followed by a get can see
 * different values.
 */
package ru.pelraro.mrgservice.internal.utils;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.internal.identifier.AdvertisingIdClientWrapper;
import ru.pelraro.mrgservice.internal.identifier.VendorIdClientWrapper;

public final class DeviceUtils {

    private DeviceUtils() {}

    public static String getAdvertisingId() {
        final String identifier = AdvertisingIdClientWrapper.getClient().getId();
        // An all-zero identifier is treated the same as a missing one, so callers only need a null
        // check.
        return identifier == null || identifier.equals("00000000-0000-0000-0000-000000000000") ? null : identifier;
    }

    public static boolean hasAdvertisingId() {
        final String identifier = AdvertisingIdClientWrapper.getClient().getId();
        return identifier != null && !identifier.equals("00000000-0000-0000-0000-000000000000");
    }

    public static String getVendorId() {
        final String identifier = VendorIdClientWrapper.getClient().getId();
        return identifier == null || identifier.equals("00000000-0000-0000-0000-000000000000") ? null : identifier;
    }

    public static boolean hasVendorId() {
        final String identifier = VendorIdClientWrapper.getClient().getId();
        return identifier != null && !identifier.equals("00000000-0000-0000-0000-000000000000");
    }

    public static boolean isNetworkAvailable() {
        boolean ret;
        try {
            // reachability 0 means the network is not reachable
            ret = MRGSDevice.instance().getReachability() != MRGSDevice.NOT_REACHABLE;
        } catch (Exception ex) {
            // Any exception from the reachability query is reported as no network, so this method
            // never throws.
            ret = false;
        }
        return ret;
    }

}
