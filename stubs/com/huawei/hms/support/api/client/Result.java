// Stand-in for the Huawei HMS IAP library (com.huawei.hms.support.api.client.Result): base of the results, holding a Status.
package com.huawei.hms.support.api.client;

public class Result {

    private Status status;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
