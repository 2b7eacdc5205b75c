/*
 * Asks the cloud gaming in-app purchase library for the player's owned purchases and passes them
 * to a caller's callback as Purchase objects. collect(callback) stores the callback and starts the
 * asynchronous request. Its completion handler sends an error to onFailure and a JSON array to
 * parsing. Each parsed purchase takes its type from the product map given at construction.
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

import org.json.JSONArray;

import ru.pelraro.mrgservice.MRGSBillingError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.billing.internal.Collector;

/**
 * Retrieves the list of player purchases, owned by user.
 */
public final class OwnedPurchasesCollector implements Collector<List<Purchase>> {

    private static final String TAG = "MRGSFacebookCloudBilling.OwnedPurchasesCollector";

    private final Context context;
    private final Map<String, Product> availableProducts;
    /**
     * Overwritten by every collect call, so a completion reports to whichever callback was set
     * last.
     */
    private Collector.ResultCallback<List<Purchase>> resultCallback;

    public OwnedPurchasesCollector(Context context, Map<String, Product> availableProducts) {
        this.context = context;
        this.availableProducts = availableProducts;
    }

    public void collect(Collector.ResultCallback<List<Purchase>> resultCallback) {
        this.resultCallback = resultCallback;
        this.collect();
    }

    private void collect() {
        InAppPurchaseLibrary.getPurchases(context, null, new DaemonRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // An error wins even if the response also holds data, and the caller receives
                // onFailed instead of a list.
                if (response.getError() != null) {
                    onFailure(response.getError());
                } else {
                    onSuccess(response.getJSONArray());
                }
            }
        });
    }

    private void onSuccess(JSONArray array) {
        if (array != null) {
            resultCallback.onSuccess(parseResponse(array));
        } else {
            // No array in the response: report no owned purchases
            resultCallback.onSuccess(new ArrayList<Purchase>());
        }
    }

    private List<Purchase> parseResponse(JSONArray array) {
        List<Purchase> resultList = new ArrayList<>();

        // Each entry is parsed on its own. An entry with an empty productID, or with a SKU that is
        // not a key of availableProducts (get returns null, so getType throws), is logged and left
        // out. For example, three entries of which one has an unknown SKU yield two purchases.
        for (int i = 0; i < array.length(); i++) {
            try {
                Purchase purchase = Purchase.from(array.getJSONObject(i));
                purchase.setType(availableProducts.get(purchase.getSku()).getType());
                resultList.add(purchase);
            } catch (Throwable e) {
                MRGSLog.error(TAG + " error parse skuDetails: " + e);
            }
        }
        return resultList;
    }

    private void onFailure(FacebookRequestError error) {
        MRGSLog.error(TAG + " error loading transactions. Response message: " + error);
        // Turns the Graph error's code and message into a billing error for the caller.
        this.resultCallback.onFailed(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()));
    }
}
