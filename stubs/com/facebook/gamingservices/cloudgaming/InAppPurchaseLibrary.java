// Stand-in for the Facebook cloud-gaming purchase library
// (com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary): an in-memory catalog and the
// player's purchases. Purchases are UNPAID (answered as a user cancel, code 2581004) unless a
// test calls allowPurchases(true). Answers go to the callback on the calling thread.
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each call answers from static in-memory state and ignores its Context, whereas the real library
 * passes each call with its parameters to the cloud daemon; onReady here ignores its parameters
 * and answers an empty success at once. getCatalog and getPurchases hand out copies made by a JSON
 * round trip. A purchase first needs a known productID (else code 100), then permission (else code
 * 2581004); it gets paymentID fbpay1, fbpay2 and so on from a counter that reset leaves alone, a
 * random purchaseToken, and a signedRequest over its own fields plus algorithm and issued_at.
 * consumePurchase removes the first purchase with the given token, else answers code 100.
 */
public final class InAppPurchaseLibrary {
    /** Key of the HMAC-SHA256 signature in each purchase's signedRequest ("<sig>.<payload>", base64url). */
    public static final String SIGNING_SECRET = "stand-in-cloud-app-secret";

    private static final int CODE_USER_CANCEL = 2581004;
    private static final int CODE_INVALID_PARAM = 100;

    private static final Map<String, JSONObject> catalog = new LinkedHashMap<>();
    private static final List<JSONObject> purchases = new ArrayList<>();
    private static boolean purchasesAllowed;
    private static int paymentCount;

    private InAppPurchaseLibrary() {
    }

    /** Test control: lets purchases be paid. */
    public static synchronized void allowPurchases(boolean allow) {
        purchasesAllowed = allow;
    }

    /** Test control: puts a product in the catalog; price is a plain amount such as "0.99". */
    public static synchronized void addProduct(String productID, String title, String description, String price, String currency) {
        try {
            catalog.put(productID, new JSONObject()
                    .put("productID", productID)
                    .put("title", title)
                    .put("description", description)
                    .put("price", price)
                    .put("priceCurrencyCode", currency));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Test control: empties the catalog and the purchases and disallows purchases. */
    public static synchronized void reset() {
        catalog.clear();
        purchases.clear();
        purchasesAllowed = false;
    }

    public static void onReady(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        callback.onCompleted(new GraphResponse(new JSONObject(), null, null));
    }

    public static void getCatalog(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        JSONArray result;
        synchronized (InAppPurchaseLibrary.class) {
            result = copies(catalog.values());
        }
        callback.onCompleted(new GraphResponse(null, result, null));
    }

    public static void getPurchases(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        JSONArray result;
        synchronized (InAppPurchaseLibrary.class) {
            result = copies(purchases);
        }
        callback.onCompleted(new GraphResponse(null, result, null));
    }

    public static void purchase(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        GraphResponse response;
        synchronized (InAppPurchaseLibrary.class) {
            response = buy(parameters);
        }
        callback.onCompleted(response);
    }

    public static void consumePurchase(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        GraphResponse response = error(CODE_INVALID_PARAM, "Unknown purchaseToken");
        String token = parameters == null ? "" : parameters.optString("purchaseToken");
        synchronized (InAppPurchaseLibrary.class) {
            for (Iterator<JSONObject> it = purchases.iterator(); it.hasNext(); ) {
                if (it.next().optString("purchaseToken").equals(token)) {
                    it.remove();
                    response = new GraphResponse(new JSONObject(), null, null);
                    break;
                }
            }
        }
        callback.onCompleted(response);
    }

    private static GraphResponse buy(JSONObject parameters) {
        String productID = parameters == null ? "" : parameters.optString("productID");
        JSONObject product = catalog.get(productID);
        if (product == null) {
            return error(CODE_INVALID_PARAM, "Unknown productID: " + productID);
        }
        if (!purchasesAllowed) {
            return error(CODE_USER_CANCEL, "User canceled the purchase");
        }
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject purchase = new JSONObject()
                    .put("productID", productID)
                    .put("paymentID", "fbpay" + (++paymentCount))
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseTime", now)
                    .put("purchasePrice", new JSONObject()
                            .put("amount", product.getString("price"))
                            .put("currency", product.getString("priceCurrencyCode")));
            if (parameters.has("developerPayload")) {
                purchase.put("developerPayload", parameters.getString("developerPayload"));
            }
            JSONObject payload = new JSONObject(purchase.toString())
                    .put("algorithm", "HMAC-SHA256")
                    .put("issued_at", now);
            purchase.put("signedRequest", sign(payload.toString())).put("isConsumed", false);
            purchases.add(purchase);
            return new GraphResponse(new JSONObject(purchase.toString()), null, null);
        } catch (Exception e) {
            return error(CODE_INVALID_PARAM, e.toString());
        }
    }

    private static String sign(String payload) throws Exception {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String body = base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SIGNING_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] signature = mac.doFinal(body.getBytes(StandardCharsets.UTF_8));
        return base64.encodeToString(signature) + "." + body;
    }

    private static GraphResponse error(int code, String message) {
        return new GraphResponse(null, null, new FacebookRequestError(code, message));
    }

    private static JSONArray copies(Iterable<JSONObject> items) {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            try {
                array.put(new JSONObject(item.toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return array;
    }
}
