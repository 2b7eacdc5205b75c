package ru.pelraro.mrgservice;

import android.content.Context;

/**
 * Placeholder until the Samsung store comes in; MRGSBilling.createInstance does not choose it yet.
 */
final class MRGSSamsungIAP {
    private static final MRGSSamsungIAP self = new MRGSSamsungIAP();

    static MRGSSamsungIAP instance() {
        return self;
    }

    void init(Context context, Object operationMode) {
    }
}
