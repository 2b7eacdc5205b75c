/*
 * Maps a Huawei product type string to its numeric code: "cons" 0, "noncons" 1, "subs" 2; anything
 * else is logged and gives -1, and a null type throws.
 */
package ru.pelraro.mrgservice.huawei;

import ru.pelraro.mrgservice.MRGSLog;

public class HuaweiHelper {

    private static final String TAG = HuaweiHelper.class.getSimpleName();

    public static int productTypeFrom(String type) {
        switch (type) {
            case "cons":
                return 0;
            case "noncons":
                return 1;
            case "subs":
                return 2;
            default:
                MRGSLog.vp(TAG + " unknown product type: " + type);
                return -1;
        }
    }
}
