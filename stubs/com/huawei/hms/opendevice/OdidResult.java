// Stand-in for the Huawei HMS open device id result (com.huawei.hms.opendevice).
package com.huawei.hms.opendevice;

public class OdidResult {
    private final String id;

    OdidResult(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
