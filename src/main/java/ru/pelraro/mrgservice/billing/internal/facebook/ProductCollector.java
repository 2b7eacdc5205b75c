/*
 * Loads the store catalog through the cloud gaming in-app purchase library and returns the
 * products, each tagged with the type requested for its SKU. The constructor turns the request's
 * SKU/type pairs into a lookup map. collect(callback) stores the callback and starts the
 * asynchronous catalog call, whose completion goes to onFailure or onSuccess. Catalog entries that
 * fail to parse are logged and skipped.
 */
package ru.pelraro.mrgservice.billing.internal.facebook;

import android.content.Context;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;

import ru.pelraro.mrgservice.MRGSBillingEntities;
import ru.pelraro.mrgservice.MRGSBillingError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.billing.internal.Collector;
import ru.pelraro.mrgservice.utils.MRGSPair;

public final class ProductCollector implements Collector<List<Product>> {

    private static final String TAG = "MRGSFacebookCloudBilling.ProductCollector";
    private final Context context;
    /**
     * Keyed by SKU. If the request lists the same SKU twice, the type from the later pair is kept.
     */
    private final Map<String, String> skusWithTypes = new TreeMap<>();
    private final List<Product> validItems;

    private ResultCallback<List<Product>> resultCallback;

    public ProductCollector(Context context, MRGSBillingEntities.MRGSBankProductsRequest request) {
        this.context = context;
        // Sized for the number of requested SKUs. The catalog may return more or fewer products.
        this.validItems = new ArrayList<>(request.getItems().size());
        for (MRGSPair<String, String> bankProduct : request.getItems()) {
            skusWithTypes.put(bankProduct.first, bankProduct.second);
        }
    }

    public void collect(ResultCallback<List<Product>> resultCallback) {
        this.resultCallback = resultCallback;
        collect();
    }

    void collect() {
        InAppPurchaseLibrary.getCatalog(context, null, new DaemonRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null) {
                    onFailure(response.getError());
                } else {
                    onSuccess(response.getJSONArray());
                }
            }
        });
    }

    /**
     * A response with no array still succeeds and reports the list as it stands, which is empty on
     * a first call.
     */
    private void onSuccess(JSONArray skuDetailsList) {
        if (skuDetailsList != null) {
            fillResult(skuDetailsList);
        }
        this.resultCallback.onSuccess(validItems);
    }

    private void fillResult(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                Product p = Product.from(array.getJSONObject(i));
                // A catalog product that was not in the request gets a null type but is still
                // added, unlike in OwnedPurchasesCollector, where an unknown SKU drops the entry.
                p.type = skusWithTypes.get(p.getSku());
                validItems.add(p);
            } catch (Throwable e) {
                MRGSLog.error(TAG + " error parse skuDetails: " + e);
            }
        }
    }

    private void onFailure(FacebookRequestError error) {
        MRGSLog.error(TAG + " error loading skuDetails. Response message: " + error);
        // Turns the Graph error's code and message into a billing error for the caller.
        this.resultCallback.onFailed(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()));
    }
}
