/*
 * Adapts a Huawei ProductInfo to the shared MRGSPurchaseItem fields at construction and keeps the
 * ProductInfo for later access. The micro price is stored as decimal text, so 990000 becomes
 * "990000".
 */
package ru.pelraro.mrgservice.huawei;

import com.huawei.hms.iap.entity.ProductInfo;

import ru.pelraro.mrgservice.MRGSPurchaseItem;

public class HuaweiPurchaseItem extends MRGSPurchaseItem {

    private final ProductInfo productInfo;

    private HuaweiPurchaseItem(ProductInfo productInfo) {
        this.productInfo = productInfo;
        this.sku = productInfo.getProductId();
        this.title = productInfo.getProductName();
        this.description = productInfo.getProductDesc();
        this.price = productInfo.getPrice();
        this.originalPrice = productInfo.getOriginalLocalPrice();
        this.originalPriceMicros = Long.toString(productInfo.getOriginalMicroPrice());
        this.currency = productInfo.getCurrency();
    }

    public static HuaweiPurchaseItem fromProductInfo(ProductInfo productInfo) {
        return new HuaweiPurchaseItem(productInfo);
    }

    public ProductInfo getProductInfo() {
        return productInfo;
    }
}
