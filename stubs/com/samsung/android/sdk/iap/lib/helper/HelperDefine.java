// Stand-in for the Samsung IAP library (com.samsung.android.sdk.iap.lib.helper.HelperDefine): operation modes, error codes and product types.
package com.samsung.android.sdk.iap.lib.helper;

public final class HelperDefine {

    /** TEST_FAILURE makes every payment fail; the other modes pay only while allowed. */
    public enum OperationMode {
        OPERATION_MODE_PRODUCTION,
        OPERATION_MODE_TEST,
        OPERATION_MODE_TEST_FAILURE
    }

    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_ERROR_COMMON = -1002;
    public static final int IAP_ERROR_ALREADY_PURCHASED = -1003;
    public static final int IAP_ERROR_PRODUCT_DOES_NOT_EXIST = -1005;

    public static final String PRODUCT_TYPE_ITEM = "item";
    public static final String PRODUCT_TYPE_SUBSCRIPTION = "subscription";
    public static final String PRODUCT_TYPE_ALL = "all";

    private HelperDefine() {
    }
}
