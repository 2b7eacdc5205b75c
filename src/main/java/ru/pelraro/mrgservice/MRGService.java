package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's entry. For now it only holds what the transfer queue, the metrics and the tracker
 * read: the app context, the server address and the started flag.
 */
public class MRGService {

    private static final MRGService INSTANCE = new MRGService();

    private static volatile Context appContext;
    private static volatile MRGSHost mrgsHost = new MRGSHost(null);
    private static volatile boolean initialized;

    boolean _isCrashReports;

    public static MRGService instance() {
        return INSTANCE;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static MRGSHost getMRGSHost() {
        return mrgsHost;
    }

    static void setMRGSHost(MRGSHost host) {
        mrgsHost = host;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    static void setInitialized(boolean value) {
        initialized = value;
    }

    public static SharedPreferences getSharedPreferences(String name) {
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
