/*
 * Stands in for the MRGS service server (https://mrgs.my.games/), which can't be had: a plain HTTP
 * server on 127.0.0.1 that answers the SDK's calls at the addresses MRGSHost builds. Each answer
 * is worked out from the request; what the SDK sent is kept in public lists a run can read.
 */
package ru.pelraro.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Routes: POST api/auth/token/ (form appId, appSecret), api/&lt;appId&gt;/config/,
 * POST api/&lt;appId&gt;/event/... (metrics and tracker batches), GET api/geo/ and
 * POST gdpr/statistics/. The app's own routes need the token from the auth route.
 * Further endpoints are added with {@link #route(String, HttpHandler)} in the constructor.
 */
public final class StandInServer {

    /** One request as it arrived. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Received(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "") + " " + body;
        }
    }

    public final String appId;
    private final String appSecret;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** The MY.GAMES web store: its products (api/&lt;appId&gt;/mygames/products/) and payment page (mygames/pay/). */
    public final MyGamesStore myGames;

    /** Metric batches (POST api/&lt;appId&gt;/event/metrics/add/). */
    public final List<Received> metrics = new CopyOnWriteArrayList<>();
    /** Tracker batches (every other POST under api/&lt;appId&gt;/event/). */
    public final List<Received> events = new CopyOnWriteArrayList<>();
    /** GDPR statistics events. */
    public final List<Received> gdpr = new CopyOnWriteArrayList<>();
    /** The config the config route answers with; a run may change it. */
    public final Map<String, Object> config = new ConcurrentHashMap<>();
    /** Purchase receipt checks (POST api/&lt;appId&gt;/BankCheckReceipt/). */
    public final BankCheckReceipts receipts = new BankCheckReceipts(this);
    /** The COPPA e-mail routes: the addresses sent, and the parent's approval. */
    public final CoppaEmails coppa = new CoppaEmails(this);

    /** The social reports and the MyGames session routes (api/&lt;appId&gt;/social/). */
    public final SocialHandler social = new SocialHandler(this);

    private volatile String country = "RU";
    private volatile String region = "Moscow";

    public StandInServer(String appId, String appSecret) throws IOException {
        this(appId, appSecret, 0);
    }

    /** On a given port, e.g. to come back where a stopped server was; 0 picks a free one. */
    public StandInServer(String appId, String appSecret, int port) throws IOException {
        this.appId = appId;
        this.appSecret = appSecret;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        config.put("gdprVersion", 1);
        config.put("gdprDate", 0);
        config.put("mygamesLocale", 0);
        config.put("platformNum", 1);
        config.put("platformTitle", "android");
        config.put("testProject", true);

        myGames = new MyGamesStore(this, appSecret);
        route("/api/" + appId + "/mygames/products/", myGames::products);
        route("/mygames/pay/", myGames::page);
        route("/api/auth/token/", this::token);
        route("/api/" + appId + "/config/", this::config);
        route("/api/" + appId + "/event/", this::event);
        route("/api/geo/", this::geo);
        route("/gdpr/statistics/", this::gdpr);
        route("/api/" + appId + "/social/", social);
        route("/api/" + appId + "/BankCheckReceipt/", receipts);
        route("/api/" + appId + "/coppa/email/", coppa);
        GraphStandIn.serve(this);
        VkPhotos.serve(this);
    }

    /** Adds a handler for every path that starts with pathPrefix. */
    public void route(String pathPrefix, HttpHandler handler) {
        server.createContext(pathPrefix, exchange -> {
            try {
                handler.handle(exchange);
            } finally {
                exchange.close();
            }
        });
    }

    public StandInServer start() {
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address to give MRGSHost, e.g. "http://127.0.0.1:40123/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void setGeo(String country, String region) {
        this.country = country;
        this.region = region;
    }

    /** True when the request carries a token this server gave out. */
    public boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7));
    }

    /** The last path segments after "api/&lt;appId&gt;/", joined with "_", as the SDK names them. */
    public String action(HttpExchange exchange) {
        String rest = exchange.getRequestURI().getPath().substring(("/api/" + appId + "/").length());
        return String.join("_", rest.replaceAll("^/+|/+$", "").split("/+"));
    }

    public static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }

    /** Parses "a=1&b=2" (form body or query), URL-decoded. */
    public static Map<String, String> parseForm(String text) {
        Map<String, String> result = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return result;
        }
        for (String pair : text.split("&")) {
            String[] keyValue = pair.split("=", 2);
            result.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    public static void respond(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Answers with a plain one-colour PNG of the given size. */
    public static void respondPng(HttpExchange exchange, int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        exchange.getResponseBody().write(png.toByteArray());
    }

    private static String error(String text) {
        return new JSONObject(Map.of("errorText", text)).toString();
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(readBody(exchange));
        if (!appId.equals(form.get("appId")) || !appSecret.equals(form.get("appSecret"))) {
            respond(exchange, 401, error("wrong app id or secret"));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        respond(exchange, 200, new JSONObject(Map.of("access_token", token, "expires_in", 3600)).toString());
    }

    private void config(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            respond(exchange, 401, error("no token"));
            return;
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("action", action(exchange));
        answer.put("appId", appId);
        answer.put("response", new JSONObject(config));
        respond(exchange, 200, new JSONObject(answer).toString());
    }

    private void event(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            respond(exchange, 405, error("POST only"));
            return;
        }
        if (!authorized(exchange)) {
            respond(exchange, 401, error("no token"));
            return;
        }
        String action = action(exchange);
        String body = readBody(exchange);
        int count;
        try {
            count = new org.json.JSONArray(body).length();
        } catch (org.json.JSONException e) {
            respond(exchange, 400, error("body is not a JSON array"));
            return;
        }
        Received received = new Received("POST", exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), body);
        ("event_metrics_add".equals(action) ? metrics : events).add(received);
        Map<String, Object> answer = new HashMap<>();
        answer.put("action", action);
        answer.put("response", new JSONObject(Map.of("received", count)));
        respond(exchange, 200, new JSONObject(answer).toString());
    }

    private void geo(HttpExchange exchange) throws IOException {
        respond(exchange, 200, new JSONObject(Map.of("country", country, "region", region)).toString());
    }

    private void gdpr(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parseForm(query);
        if (!params.containsKey("action") || !params.containsKey("appId")) {
            respond(exchange, 400, error("action and appId are required"));
            return;
        }
        gdpr.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query, readBody(exchange)));
        respond(exchange, 200, new JSONObject(Map.of("action", params.get("action"), "response", "ok")).toString());
    }
}
