/*
 * Turns the raw results of the billing flow into OperationResult and Purchase objects.
 * retrieveResult and retrievePurchases read the extras of a purchase-update intent, taking the
 * code, the message and the purchase from the inapp_purchase_data JSON. purchaseOperationResult
 * and createPurchaseResultJson work on a purchase result JSON that carries a status field:
 * successfulPurchase maps to 0, failedPurchase maps to 5 with its detail, and anything else maps
 * to 6.
 */
package ru.pelraro.mrgservice.mygames;

import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSLog;

final class BillingHelper {

    static final String EXTRA_RESPONSE_MESSAGE = "response_message";
    static final String EXTRA_RESPONSE_CODE = "response_code";
    static final String EXTRA_INAPP_PURCHASE_DATA = "inapp_purchase_data";

    private static final String J_STATUS = "status";
    private static final String J_DETAIL = "detail";

    private static final String STATUS_SUCCESS = "successfulPurchase";
    private static final String STATUS_FAILED = "failedPurchase";

    private BillingHelper() {

    }

    /**
     * A null intent gives code 6. Otherwise the code and the message are read separately, so a
     * bundle that has only a message still gets code 0.
     */
    public static OperationResult retrieveResult(Intent data) {
        if (data == null) {
            return OperationResult.newBuilder()
                    .setResponseCode(6)
                    .setResponseMessage("An internal error occurred.")
                    .build();
        }

        return OperationResult.newBuilder()
                .setResponseCode(retrieveResultCode(data.getExtras()))
                .setResponseMessage(retrieveResultMessage(data.getExtras()))
                .build();
    }

    private static int retrieveResultCode(Bundle bundle) {
        if (bundle == null) {
            MRGSLog.d("BillingHelper#retrieveResultCode: bundle is null.");
            return 6;
        }

        Object code = bundle.get(EXTRA_RESPONSE_CODE);

        // A missing code is read as 0, the same code that purchaseOperationResult pairs with "OK".
        if (code == null) {
            return 0;
        }
        // Only a boxed Integer is accepted, so a Long or String code is logged and mapped to 6.
        if (code instanceof Integer) {
            return (int) code;
        } else {
            String error = "Unexpected type for bundle response code: "
                    + code.getClass().getName();
            MRGSLog.d("BillingHelper#retrieveResultCode: " + error);
            return 6;
        }
    }

    /**
     * Never returns null: a missing bundle, a missing message or a value that is not a String all
     * give an empty string.
     */
    public static String retrieveResultMessage(Bundle bundle) {
        if (bundle == null) {
            MRGSLog.d("BillingHelper#retrieveResultMessage: bundle is null.");
            return "";
        }

        Object message = bundle.get(EXTRA_RESPONSE_MESSAGE);

        if (message == null) {
            return "";
        }
        if (message instanceof String) {
            return (String)message;
        } else {
            String error = "Unexpected type for message: " + message.getClass().getName();
            MRGSLog.d("BillingHelper#retrieveResultMessage: " + error);
            return "";
        }
    }

    /**
     * Returns null rather than an empty list when the bundle or its purchase data is missing or
     * cannot be parsed, so listeners must check for null. A valid purchase gives an immutable list
     * with one element.
     */
    public static List<Purchase> retrievePurchases(Bundle bundle) {
        if (bundle == null) {
            return null;
        }

        Purchase purchase = toPurchase(bundle.getString(EXTRA_INAPP_PURCHASE_DATA));
        if (purchase == null) {
            MRGSLog.d("BillingHelper#retrievePurchases: couldn't retrieve purchase");
            return null;
        }

        return Collections.singletonList(purchase);
    }

    /**
     * Only a JSONException from the Purchase constructor is caught here, and any other exception
     * reaches the caller.
     */
    private static Purchase toPurchase(String purchaseData) {
        if (purchaseData == null || purchaseData.length() == 0) {
            MRGSLog.d("BillingHelper#toPurchase: Received a bad purchase data.");
            return null;
        }

        try {
            return new Purchase(purchaseData);
        } catch (JSONException exception) {
            MRGSLog.d("BillingHelper#toPurchase: Received an invalid purchase data: " + purchaseData);
            return null;
        }
    }

    /**
     * For example, {"status":"failedPurchase","detail":"Declined"} gives code 5 with "Declined",
     * and {"status":"failedPurchase"} gives code 5 with "An internal error occurred.". An unknown
     * or missing status gives 6, and text that is not JSON also gives 6.
     */
    public static OperationResult purchaseOperationResult(String purchaseResult) {
        if (purchaseResult == null || purchaseResult.length() == 0) {
            return OperationResult.newBuilder()
                    .setResponseCode(6)
                    .setResponseMessage("Purchase result is empty.")
                    .build();
        }

        try {
            JSONObject object = new JSONObject(purchaseResult);
            if (STATUS_SUCCESS.equals(object.optString(J_STATUS))) {
                return OperationResult.newBuilder()
                        .setResponseCode(0)
                        .setResponseMessage("OK")
                        .build();
            } else if (STATUS_FAILED.equals(object.optString(J_STATUS))) {

                String message = object.optString(J_DETAIL);
                if (message == null || message.length() == 0) {
                    message = "An internal error occurred.";
                }

                return OperationResult.newBuilder()
                        .setResponseCode(5)
                        .setResponseMessage(message)
                        .build();
            }

            return OperationResult.newBuilder()
                    .setResponseCode(6)
                    .setResponseMessage("An internal error occurred.")
                    .build();

        } catch (JSONException ex) {
            MRGSLog.d("BillingHelper#purchaseResult: Received an invalid purchase data: " + purchaseResult);
            return OperationResult.newBuilder()
                    .setResponseCode(6)
                    .setResponseMessage("Received an invalid purchase data.")
                    .build();
        }
    }

    /**
     * Rewrites a purchase result into a purchase record. purchaseState is 1 only for
     * successfulPurchase and 0 otherwise, productId and developerPayload come from the product
     * bundle, and status is removed. Empty inputs or malformed JSON give null.
     */
    public static String createPurchaseResultJson(Bundle productData, String purchaseResult) {
        if (productData == null || productData.isEmpty()) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: productData is empty");
            return null;
        }

        if (purchaseResult == null || purchaseResult.length() == 0) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: purchaseResult is empty");
            return null;
        }

        try {
            JSONObject result = new JSONObject(purchaseResult);
            result.put("purchaseState",
                    STATUS_SUCCESS.equals(result.optString(J_STATUS)) ?
                            1 :
                            0);
            // Bundle.getString returns null for a missing key, and Android's JSONObject.put
            // removes the key when given null, so a missing product_id leaves productId out of the
            // JSON.
            result.put("productId", productData.getString("product_id"));
            result.put("developerPayload", productData.getString("developer_payload"));
            result.remove(J_STATUS);
            return result.toString();

        } catch (JSONException ex) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: Received an invalid purchase data: " + purchaseResult);
            return null;
        }
    }
}
