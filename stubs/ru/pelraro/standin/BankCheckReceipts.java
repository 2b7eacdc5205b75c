/*
 * Stands in for the MRGS server's purchase receipt check (action BankCheckReceipt): checks each
 * receipt the SDK sends against the store data it carries and answers accepted or rejected.
 */
package ru.pelraro.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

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

    /** A run sets it to play a server that can't be reached: connections drop with no answer. */
    public volatile boolean unreachable;

    BankCheckReceipts(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (unreachable) {
            throw new IOException("unreachable");
        }
        if (!server.authorized(exchange)) {
            StandInServer.respond(exchange, 401, new JSONObject().put("errorText", "no token").toString());
            return;
        }
        JSONObject receipt;
        try {
            receipt = new JSONObject(StandInServer.readBody(exchange));
        } catch (JSONException e) {
            StandInServer.respond(exchange, 400, new JSONObject().put("errorText", "body is not JSON").toString());
            return;
        }
        received.add(receipt);
        String sku = receipt.optString("PRODUCT_SKU");
        JSONObject answer = new JSONObject().put("action", server.action(exchange)).put("sq", sku);
        String error = "google".equals(receipt.optString("BILLING")) ? checkGoogle(receipt, sku) : "unsupported billing";
        if (error != null) {
            answer.put("errorText", error);
        } else {
            boolean first = checkedTransactions.add(receipt.optString("TRANSACTION_ID"));
            answer.put("status", first ? 0 : 1).put("isFirstClientValidation", first)
                    .put("response", new JSONObject().put("transactionId", receipt.optString("TRANSACTION_ID"))
                            .put("sku", sku).put("userId", receipt.optString("USER_ID")));
        }
        StandInServer.respond(exchange, 200, answer.toString());
    }

    /**
     * Google signs the purchase JSON; the Play Billing stand-in's signature is the Base64 SHA-256
     * of that text, which takes the place of the check with the app's public key.
     */
    private static String checkGoogle(JSONObject receipt, String sku) {
        String data = receipt.optString("GOOGLE_DATA");
        JSONObject purchase;
        try {
            purchase = new JSONObject(data);
        } catch (JSONException e) {
            return "purchase data does not parse";
        }
        if (!sha256(data).equals(receipt.optString("GOOGLE_SIGNATURE"))) {
            return "signature does not match the purchase data";
        }
        if (!sku.equals(purchase.optString("productId"))) {
            return "purchase is for another product";
        }
        if (purchase.optInt("purchaseState", -1) != 0) {
            return "purchase is not paid";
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
