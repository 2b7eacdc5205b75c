// Stand-in for the Huawei HMS open device client (com.huawei.hms.opendevice).
package com.huawei.hms.opendevice;

import com.huawei.hmf.tasks.Task;

public interface OpenDeviceClient {
    Task<OdidResult> getOdid();
}
