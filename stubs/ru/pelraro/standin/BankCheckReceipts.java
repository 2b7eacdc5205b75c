/*
 * Stands in for the MRGS server's purchase receipt check (action BankCheckReceipt): checks each
 * receipt the SDK sends against the store data it carries and answers accepted or rejected.
 */
package ru.pelraro.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.android.billingclient.api.BillingClient;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;
import com.huawei.hms.iap.IapClient;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * POST api/&lt;appId&gt;/BankCheckReceipt/ with the receipt's params as a JSON body. Accepted:
 * {action, sq (the SKU), response, status (0 the first time a transaction is checked, else 1),
 * isFirstClientValidation}. Rejected: {action, sq, errorText}.
 */
public final class BankCheckReceipts implements HttpHandler {
    private final StandInServer server;
    private final Set<String> checkedTransactions = ConcurrentHashMap.newKeySet();

    /** Every receipt that arrived. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();

    BankCheckReceipts(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!server.authorized(exchange)) {
            StandInServer.respond(exchange, 401, "{\"errorText\":\"no token\"}");
            return;
        }
        String body = StandInServer.readBody(exchange);
        try {
            StandInServer.respond(exchange, 200, answer(new JSONObject(body), server.action(exchange)).toString());
        } catch (JSONException e) {
            StandInServer.respond(exchange, 400, "{\"errorText\":\"body is not JSON\"}");
        }
    }

    private JSONObject answer(JSONObject receipt, String action) throws JSONException {
        received.add(receipt);
        String sku = receipt.optString("PRODUCT_SKU");
        JSONObject answer = new JSONObject().put("action", action).put("sq", sku);
        String billing = receipt.optString("BILLING");
        JSONObject huawei = receipt.optJSONObject("HUAWEI_ITEM");
        String googleData = receipt.optString("GOOGLE_DATA");
        String huaweiData = huawei != null ? huawei.optString("inAppPurchaseData") : null;
        String error = "google".equals(billing) ? checkSigned(googleData, receipt.optString("GOOGLE_SIGNATURE"), sku, BillingClient.holdsPaid(googleData))
                : "huawei".equals(billing) && huawei != null ? checkSigned(huaweiData, huawei.optString("inAppDataSignature"), sku, IapClient.holdsPaid(huaweiData))
                : "samsung".equals(billing) ? checkSamsung(receipt, sku)
                : "facebook-cloud".equals(billing) ? checkFacebookCloud(receipt, sku) : "unsupported billing";
        if (error != null) {
            return answer.put("errorText", error);
        }
        String transactionId = receipt.optString("TRANSACTION_ID");
        boolean first = checkedTransactions.add(transactionId);
        return answer.put("status", first ? 0 : 1).put("isFirstClientValidation", first)
                .put("response", new JSONObject().put("transactionId", transactionId).put("sku", sku).put("userId", receipt.optString("USER_ID")));
    }

    /**
     * Google and Huawei sign the purchase JSON; their stand-ins' signature is the Base64 SHA-256
     * of that text, which takes the place of the check with the app's public key. Paid means the
     * stand-in store itself holds the purchase as paid (held), so a receipt made by hand is refused.
     */
    private static String checkSigned(String data, String signature, String sku, boolean held) {
        JSONObject purchase;
        try {
            purchase = new JSONObject(data);
        } catch (JSONException e) {
            return "purchase data does not parse";
        }
        if (!sha256(data).equals(signature)) {
            return "signature does not match the purchase data";
        }
        if (!sku.equals(purchase.optString("productId"))) {
            return "purchase is for another product";
        }
        if (purchase.optInt("purchaseState", -1) != 0 || !held) {
            return "purchase is not paid";
        }
        return null;
    }

    /** Samsung receipts carry no signature: the store must hold the purchase id as a paid purchase of this product. */
    private static String checkSamsung(JSONObject receipt, String sku) {
        JSONObject purchase = receipt.optJSONObject("SAMSUNG_ITEM");
        if (purchase == null || !sku.equals(purchase.optString("mItemId"))) {
            return "purchase is for another product";
        }
        String purchaseId = purchase.optString("mPurchaseId");
        if (purchaseId.isEmpty() || !purchaseId.equals(receipt.optString("TRANSACTION_ID"))) {
            return "purchase id does not match the transaction";
        }
        if (!IapHelper.holdsPaid(purchaseId, sku)) {
            return "purchase is not paid";
        }
        return null;
    }

    /**
     * The cloud purchase library signs each purchase: signedRequest is
     * base64url(HMAC-SHA256 of the encoded payload).base64url(payload JSON), keyed with the app's
     * secret, which the library stand-in holds as SIGNING_SECRET.
     */
    private static String checkFacebookCloud(JSONObject receipt, String sku) {
        String[] parts = receipt.optString("TRANSACTION_RECEIPT").split("\\.", -1);
        JSONObject purchase;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(InAppPurchaseLibrary.SIGNING_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            if (parts.length != 2 || !parts[0].equals(Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(mac.doFinal(parts[1].getBytes(StandardCharsets.UTF_8))))) {
                return "signature does not match the purchase";
            }
            purchase = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | IllegalArgumentException | JSONException e) {
            return "signed request does not parse";
        }
        if (!sku.equals(purchase.optString("productID"))) {
            return "purchase is for another product";
        }
        if (!receipt.optString("TRANSACTION_ID").equals(purchase.optString("paymentID"))) {
            return "receipt is for another payment";
        }
        return null;
    }

    private static String sha256(String text) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
