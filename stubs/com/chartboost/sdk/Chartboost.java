// Stand-in for the Chartboost SDK (com.chartboost.sdk): keeps the last CCPA data-use consent it was given.
package com.chartboost.sdk;

import android.content.Context;

import com.chartboost.sdk.Privacy.model.CCPA;

public class Chartboost {
    /** Last consent passed to addDataUseConsent; null until it is called. */
    public static CCPA dataUseConsent;

    public static void addDataUseConsent(Context context, CCPA consent) {
        dataUseConsent = consent;
    }
}
