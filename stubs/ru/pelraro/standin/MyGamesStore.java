/*
 * Stands in for the MY.GAMES web store: the product list the SDK loads (POST
 * api/<appId>/mygames/products/) and the payment page each product's linkToMarket opens. The page
 * answers UNPAID (failedPurchase) unless a run calls allowPayments(true).
 */
package ru.pelraro.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.mrgservice.MRGSDefine;

/**
 * The page checks the link's signature (md5 of "query&amp;serverKey&amp;appSecret"), the app, the
 * user and the product; a bad link is redirected to the store's 400 page. A good one holds the
 * payment result in a script block "result" and hands it to window.MRGSBilling.mrgsMarketPaymentCallback.
 */
public final class MyGamesStore {
    /** Where the store sends a payment page opened with invalid params. */
    public static final String INVALID_PARAMS_PAGE = "https://mrgs.my.games/pub/400.html";

    private final StandInServer server;
    private final String appSecret;
    private final Map<String, JSONObject> catalog = new ConcurrentHashMap<>();
    private final AtomicInteger orders = new AtomicInteger();
    private volatile boolean paymentsAllowed;

    MyGamesStore(StandInServer server, String appSecret) {
        this.server = server;
        this.appSecret = appSecret;
    }

    /** Run control: puts a product on sale; priceAmount is a plain amount such as "0.99". */
    public void addProduct(String productId, String title, String description, String priceAmount, String currency) {
        catalog.put(productId, new JSONObject(Map.of("productId", productId, "title", title,
                "description", description, "priceAmount", Double.parseDouble(priceAmount),
                "priceCurrency", currency, "localizedPrice", priceAmount + " " + currency,
                "linkToMarket", server.baseUrl() + "mygames/pay/?product=" + productId)));
    }

    /** Run control: takes a product off sale. */
    public void removeProduct(String productId) {
        catalog.remove(productId);
    }

    /** Run control: lets the payment page take payments. */
    public void allowPayments(boolean allow) {
        paymentsAllowed = allow;
    }

    /** POST form productIds[]=&lt;id&gt;...: the requested products on sale. */
    void products(HttpExchange exchange) throws IOException {
        if (!server.authorized(exchange)) {
            StandInServer.respond(exchange, 401, new JSONObject(Map.of("errorText", "no token")).toString());
            return;
        }
        JSONArray products = new JSONArray();
        for (String pair : StandInServer.readBody(exchange).split("&")) {
            JSONObject product = pair.startsWith("productIds[]=") ? catalog.get(pair.substring(13)) : null;
            if (product != null) {
                products.put(product);
            }
        }
        StandInServer.respond(exchange, 200, new JSONObject(Map.of("response", new JSONObject(Map.of("products", products)))).toString());
    }

    /** GET the payment page of a product link signed by the SDK. */
    void page(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        int hashAt = query == null ? -1 : query.lastIndexOf("&hash=");
        Map<String, String> params = StandInServer.parseForm(hashAt < 0 ? null : query.substring(0, hashAt));
        boolean valid = hashAt >= 0
                && md5(query.substring(0, hashAt) + "&" + MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT) + "&" + appSecret)
                .equals(query.substring(hashAt + 6))
                && server.appId.equals(params.get("appId")) && !params.getOrDefault("userId", "").isEmpty()
                && catalog.containsKey(params.getOrDefault("product", ""));
        if (!valid) {
            exchange.getResponseHeaders().set("Location", INVALID_PARAMS_PAGE);
            exchange.sendResponseHeaders(302, -1);
            return;
        }
        String orderId = "mg-" + orders.incrementAndGet();
        JSONObject result = new JSONObject(paymentsAllowed
                ? Map.of("orderId", orderId, "status", "successfulPurchase")
                : Map.of("orderId", orderId, "status", "failedPurchase", "detail", "Payment declined"));
        byte[] page = ("<html><body><script id=\"result\" type=\"application/json\">" + result + "</script>\n"
                + "<script>window.MRGSBilling.mrgsMarketPaymentCallback(document.getElementById('result').textContent);</script>"
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
