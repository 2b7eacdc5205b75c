// Stand-in for the Huawei HMS IAP library (com.huawei.hms.iap.util.IapClientHelper): return code of the pay screen's answer.
package com.huawei.hms.iap.util;

import android.content.Intent;

import com.huawei.hms.iap.Iap;

public final class IapClientHelper {

    private IapClientHelper() {
    }

    public static int parseRespCodeFromIntent(Intent data) {
        // Unlike the library, which only reads the code, this runs the full parse and so may
        // record the payment.
        return Iap.getIapClient(null).parsePurchaseResultInfoFromIntent(data).getReturnCode();
    }
}
