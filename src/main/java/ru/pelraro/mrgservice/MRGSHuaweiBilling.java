package ru.pelraro.mrgservice;

import android.content.Context;

/**
 * Placeholder until the Huawei store comes in; MRGSBilling.createInstance does not choose it yet.
 */
final class MRGSHuaweiBilling {
    private static final MRGSHuaweiBilling self = new MRGSHuaweiBilling();

    static MRGSHuaweiBilling instance() {
        return self;
    }

    void init(Context context) {
    }
}
