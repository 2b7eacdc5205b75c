package ru.pelraro.mrgservice.mygames;

import java.util.List;

/**
 * Callback interface for list of products.
 */
public interface OnProductResponseListener {
    /**
     * Called after list of products was received from server.
     * @param operationResult Description of request result.
     * @param products List of products or null if request was failed.
     */
    void onProductsResponse(OperationResult operationResult, List<Product> products);
}
