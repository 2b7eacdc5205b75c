package ru.pelraro.mrgservice;

import android.app.Activity;

/**
 * A module that does not follow the lifecycle: every lifecycle method does nothing.
 */
public abstract class MRGSAdapterModule implements MRGSModule {
    /**
     * A subclass overrides only the hooks it needs; the rest stay empty.
     */
    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onAppStart(Activity activity) {
    }

    @Override
    public void onAppStop(Activity activity) {
    }
}
