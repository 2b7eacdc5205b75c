// Stand-in for the Huawei HMS IAP library (com.huawei.hms.iap.entity.ProductInfoResult): the products found.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;

import java.util.List;

public class ProductInfoResult extends Result {

    private final List<ProductInfo> productInfoList;

    public ProductInfoResult(List<ProductInfo> productInfoList) {
        this.productInfoList = productInfoList;
    }

    /**
     * Fixed at 0 in this stub, while HMS returns the store's code.
     */
    public int getReturnCode() {
        return OrderStatusCode.ORDER_STATE_SUCCESS;
    }

    public List<ProductInfo> getProductInfoList() {
        return productInfoList;
    }
}
