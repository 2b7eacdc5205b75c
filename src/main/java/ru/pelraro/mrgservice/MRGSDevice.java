/*
 * Answers device questions from the platform: the device id by way of OpenUDID, the active network
 * type, and the default locale and release version. It is a stateless singleton, and every call
 * reads the current value afresh; the id and network calls need MRGService's app context.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Locale;

import ru.pelraro.mrgservice.internal.identifier.OpenUDID;
import ru.pelraro.mrgservice.utils.optional.Consumer;

/**
 * Facts about the device: its id, network, locale and system version.
 */
public final class MRGSDevice {

    /** No network. */
    public static final int NOT_REACHABLE = 0;
    /**
     * getReachability returns 1 for any connected network that is not Wi-Fi.
     */
    public static final int REACHABLE_VIA_MOBILE = 1;
    public static final int REACHABLE_VIA_WIFI = 2;

    private static final MRGSDevice INSTANCE = new MRGSDevice();

    public interface CallbackOpenUDID {
        void result(String openUdid);
    }

    private MRGSDevice() {
    }

    public static MRGSDevice instance() {
        return INSTANCE;
    }

    /**
     * The callback gets the device id, or null when it can't be had yet.
     */
    public void getOpenUDID(final CallbackOpenUDID callback) {
        // The id is produced by OpenUDID with the app context and passed straight through to the
        // caller's callback.
        OpenUDID.getInstance().retrieveOpenUDID(MRGService.getAppContext(), new Consumer<String>() {
            @Override
            public void accept(String openUdid) {
                callback.result(openUdid);
            }
        });
    }

    /**
     * 0 when offline, a positive value when online.
     */
    public int getReachability() {
        ConnectivityManager manager = (ConnectivityManager) MRGService.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NOT_REACHABLE;
        }
        // Ethernet or any other non-Wi-Fi type counts as mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? REACHABLE_VIA_WIFI : REACHABLE_VIA_MOBILE;
    }

    public String getCountry() {
        // Locale.getCountry returns "" when the default locale names no country.
        return Locale.getDefault().getCountry();
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}
