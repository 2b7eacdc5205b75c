// Stand-in for the Samsung IAP library (com.samsung.android.sdk.iap.lib.listener): answer of startPayment.
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

public interface OnPaymentListener {
    /** purchase is null unless the error code is IAP_ERROR_NONE. */
    void onPayment(ErrorVo error, PurchaseVo purchase);
}
