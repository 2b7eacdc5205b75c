// Stand-in for the Huawei HMS IAP library (com.huawei.hms.iap.IapClient): the store calls, answered from in-memory state (see Iap for the test controls).
// The pay screen is the Status intent of createPurchaseIntent: handing that intent back as the result data
// confirms the payment (paid only while allowed, else ORDER_STATE_FAILED); no data is the user's cancel.
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IapClient {

    static final Map<String, ProductInfo> CATALOG = new LinkedHashMap<>();
    /** Owned (not consumed) purchases: token to purchase fields. */
    private static final Map<String, Map<String, Object>> OWNED = new LinkedHashMap<>();
    /** Pay requests already paid: request id to purchase JSON, so reading one answer twice pays once. */
    private static final Map<String, String> PAID = new HashMap<>();
    static volatile boolean purchasesAllowed;
    private static int nextRequest;

    private static final String ACTION_PAY = "com.huawei.hms.iap.PAY";
    private static final String EXTRA_REQUEST = "requestId";
    private static final String EXTRA_PRODUCT = "productId";
    private static final String EXTRA_PAYLOAD = "developerPayload";

    IapClient() {
    }

    /** For the stand-in server's receipt check: whether this purchase data is an owned (paid) purchase. */
    public static boolean holdsPaid(String purchaseData) {
        synchronized (Iap.getIapClient(null)) {
            for (Map<String, Object> purchase : OWNED.values()) {
                if (new JSONObject(purchase).toString().equals(purchaseData)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This stub always reports the environment ready, while HMS fails the task when the user is
     * not signed in to a HUAWEI ID or the location does not support payment.
     */
    public Task<IsEnvReadyResult> isEnvReady() {
        return Tasks.fromResult(new IsEnvReadyResult());
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> found = new ArrayList<>();
        for (String id : req.getProductIds()) {
            ProductInfo product = CATALOG.get(id);
            if (product != null && product.getPriceType() == req.getPriceType()) {
                found.add(product);
            }
        }
        return Tasks.fromResult(new ProductInfoResult(found));
    }

    public synchronized Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        ProductInfo product = CATALOG.get(req.getProductId());
        if (product == null || product.getPriceType() != req.getPriceType()) {
            return fail(OrderStatusCode.ORDER_STATE_FAILED, "Unknown product " + req.getProductId());
        }
        for (Map<String, Object> owned : OWNED.values()) {
            if (product.getProductId().equals(owned.get("productId"))) {
                return fail(OrderStatusCode.ORDER_PRODUCT_OWNED, "Product already owned");
            }
        }
        Intent pay = new Intent(ACTION_PAY)
                .putExtra(EXTRA_REQUEST, "pay" + (++nextRequest))
                .putExtra(EXTRA_PRODUCT, product.getProductId())
                .putExtra(EXTRA_PAYLOAD, req.getDeveloperPayload());
        // The Status here carries a plain intent and no resolution, so starting it with
        // startResolutionForResult as in HMS does not apply; the intent itself is handed back as
        // the result data.
        return Tasks.fromResult(new PurchaseIntentResult(new Status(OrderStatusCode.ORDER_STATE_SUCCESS, "success", pay)));
    }

    public synchronized PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        if (data == null) {
            return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_CANCEL, null, null, "Cancelled by the user");
        }
        String request = data.getStringExtra(EXTRA_REQUEST);
        ProductInfo product = CATALOG.get(data.getStringExtra(EXTRA_PRODUCT));
        if (request == null || product == null) {
            return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_FAILED, null, null, "No purchase in the answer");
        }
        String json = PAID.get(request);
        if (json == null) {
            if (!purchasesAllowed) {
                return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_FAILED, null, null, "Payment not made");
            }
            Map<String, Object> purchase = new HashMap<>();
            purchase.put("productId", product.getProductId());
            purchase.put("kind", product.getPriceType());
            purchase.put("orderId", "order." + request);
            purchase.put("purchaseToken", UUID.randomUUID().toString());
            purchase.put("purchaseState", InAppPurchaseData.PurchaseState.PURCHASED);
            purchase.put("purchaseTime", System.currentTimeMillis());
            if (data.getStringExtra(EXTRA_PAYLOAD) != null) {
                purchase.put("developerPayload", data.getStringExtra(EXTRA_PAYLOAD));
            }
            OWNED.put((String) purchase.get("purchaseToken"), purchase);
            json = new JSONObject(purchase).toString();
            PAID.put(request, json);
        }
        return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_SUCCESS, json, sign(json), null);
    }

    public synchronized Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        Map<String, Object> purchase = OWNED.remove(req.getPurchaseToken());
        if (purchase == null) {
            return fail(OrderStatusCode.ORDER_PRODUCT_NOT_OWNED, "Purchase not owned");
        }
        String json = new JSONObject(purchase).toString();
        return Tasks.fromResult(new ConsumeOwnedPurchaseResult(json, sign(json)));
    }

    /**
     * The request's continuation token is ignored and every matching purchase comes in one answer,
     * while HMS may split the list into pages.
     */
    public synchronized Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        List<String> data = new ArrayList<>();
        List<String> signatures = new ArrayList<>();
        for (Map<String, Object> purchase : OWNED.values()) {
            if (purchase.get("kind").equals(req.getPriceType())) {
                String json = new JSONObject(purchase).toString();
                data.add(json);
                signatures.add(sign(json));
            }
        }
        return Tasks.fromResult(new OwnedPurchasesResult(data, signatures));
    }

    private static <T> Task<T> fail(int code, String message) {
        return Tasks.fromException(new IapApiException(new Status(code, message)));
    }

    /** The stand-in's signature: Base64 of the data's SHA-256. */
    private static String sign(String data) {
        try {
            // A plain digest anyone can compute, unlike HMS, whose data is RSA-signed and checked
            // with the app's IAP public key, so such a check fails on these signatures.
            return Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
