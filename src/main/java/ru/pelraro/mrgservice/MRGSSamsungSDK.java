package ru.pelraro.mrgservice;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;

import java.util.HashMap;
import java.util.Map;

/**
 * Samsung IAP settings from the game's sdkParams bundle "Samsung": "enable" ("true" turns the
 * store on) and "operationMode" (a HelperDefine.OperationMode name; production when missing).
 */
class MRGSSamsungSDK {
    private static final String SDK_NAME = "Samsung";

    private final Map<String, String> params = new HashMap<>();

    String getSdkName() {
        return SDK_NAME;
    }

    void setParam(String key, String value) {
        params.put(key, value);
    }

    boolean isEnable() {
        // Case-insensitive "true". A missing value or any other value means off.
        return Boolean.parseBoolean(params.get("enable"));
    }

    HelperDefine.OperationMode getOperationMode() {
        String mode = params.get("operationMode");
        // Needs the exact, case-sensitive enum name. A missing or unknown name falls back to
        // production.
        for (HelperDefine.OperationMode value : HelperDefine.OperationMode.values()) {
            if (value.name().equals(mode)) {
                return value;
            }
        }
        return HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
    }
}
