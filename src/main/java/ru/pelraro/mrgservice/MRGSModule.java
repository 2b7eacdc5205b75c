package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

/**
 * A part of the SDK that MRGService starts and keeps informed of the app's lifecycle.
 */
public interface MRGSModule {
    /**
     * onStart and onStop come for every activity, while onAppStart and onAppStop mark foreground
     * switches, so work for the whole app belongs in the latter.
     */
    boolean init(MRGService service, Bundle options, Bundle sdkParams);

    String getName();

    String getVersionString();

    String getVersion();

    String getBuild();

    /** An activity of the app started. */
    void onStart(Activity activity);

    /** An activity of the app stopped. */
    void onStop(Activity activity);

    /** The app came to the foreground. */
    void onAppStart(Activity activity);

    /** The app went to the background. */
    void onAppStop(Activity activity);
}
