/*
 * Wraps a store Product as a purchase item, copying its sku, price, micros as a string, currency,
 * title, description, raw JSON and parsed map. The Product is kept so purchase params can be built
 * from it.
 */
package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.mygames.Product;

final class MyGamesPurchaseItem extends MRGSPurchaseItem {
    private final Product product;

    private MyGamesPurchaseItem(Product product) {
        super();
        this.product = product;
        this.rawPurchaseInfo = product.getOriginalJson();
        this.dictionary = MRGSJson.mapWithString(this.rawPurchaseInfo);

        this.sku = product.getSku();
        this.price = product.getPrice();
        this.priceMicros = String.valueOf(product.getPriceAmountMicros());
        this.currency = product.getPriceCurrencyCode();
        this.title = product.getTitle();
        this.description = product.getDescription();
    }

    public static MyGamesPurchaseItem from(Product product) {
        return new MyGamesPurchaseItem(product);
    }

    public Product getProduct() {
        return product;
    }
}
