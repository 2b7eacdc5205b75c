// Stand-in for the Huawei HMS IAP library (com.huawei.hms.support.api.client.Status): a code, a message and the intent of the screen that resolves it.
package com.huawei.hms.support.api.client;

import android.app.PendingIntent;
import android.content.Intent;

public class Status {

    private final int statusCode;
    private final String statusMessage;
    private final Intent intent;

    public Status(int statusCode, String statusMessage) {
        this(statusCode, statusMessage, null);
    }

    public Status(int statusCode, String statusMessage, Intent intent) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.intent = intent;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /** The stand-in resolves through the plain intent only. */
    public PendingIntent getResolution() {
        return null;
    }

    public boolean hasResolution() {
        return intent != null;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }
}
