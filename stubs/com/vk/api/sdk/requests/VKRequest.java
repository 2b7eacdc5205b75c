// Stand-in for the VK Android SDK (com.vk.api.sdk.requests): base of a VK API call. A subclass names
// the method, adds parameters and parses the whole answer object {"response": ...} itself.
package com.vk.api.sdk.requests;

import org.json.JSONObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class VKRequest<T> {
    private final String method;
    private final Map<String, String> params = new LinkedHashMap<>();

    public VKRequest(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public VKRequest<T> addParam(String name, String value) {
        if (value != null) {
            params.put(name, value);
        }
        return this;
    }

    public VKRequest<T> addParam(String name, long value) {
        return addParam(name, String.valueOf(value));
    }

    public VKRequest<T> addParam(String name, boolean value) {
        return addParam(name, value ? "1" : "0");
    }

    public VKRequest<T> addParam(String name, Collection<?> values) {
        StringBuilder joined = new StringBuilder();
        for (Object value : values) {
            joined.append(joined.length() == 0 ? "" : ",").append(value);
        }
        return addParam(name, joined.toString());
    }

    public abstract T parse(JSONObject response) throws Exception;
}
