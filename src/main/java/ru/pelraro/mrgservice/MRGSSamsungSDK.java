package ru.pelraro.mrgservice;

import java.util.HashMap;
import java.util.Map;

/**
 * Placeholder until the Samsung store comes in: keeps the Samsung SDK params and stays disabled.
 */
class MRGSSamsungSDK {
    private final Map<String, String> params = new HashMap<>();

    String getSdkName() {
        return "Samsung";
    }

    void setParam(String key, String value) {
        params.put(key, value);
    }

    boolean isEnable() {
        return false;
    }

    Object getOperationMode() {
        return params.get("operationMode");
    }
}
