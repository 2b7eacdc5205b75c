package ru.pelraro.mrgservice;

import android.content.Context;

/**
 * The SDK service. Only the application context holder so far.
 */
public class MRGService {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }
}
