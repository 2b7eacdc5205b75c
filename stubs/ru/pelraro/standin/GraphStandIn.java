/*
 * Stands in for the Facebook Graph API (graph.facebook.com and graph.fb.gg, v11.0) and its web
 * dialogs (m.facebook.com/dialog/oauth and /dialog/apprequests), served by StandInServer, which
 * points those hosts at itself through HostRedirect. Users and friendships are CloudPlayers' set
 * (1001-1004); the browser's user is 1001. Tokens, granted scopes and app requests live in memory
 * and start afresh with each server. Cloud tokens ("GG...") are answered by CloudPlayers.graph,
 * app requests from the requests here. Test control: failNextUserRequest() makes the next "me"
 * request fail, as when the account can not be read.
 */
package ru.pelraro.standin;

import com.facebook.gamingservices.cloudgaming.CloudPlayers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class GraphStandIn implements HttpHandler {
    private static final String BROWSER_USER = "1001";
    private static final long LONG_LIFETIME = 60L * 24 * 60 * 60;

    private static final class Session {
        final String userId;
        final Set<String> scopes;
        final long expiresAt;

        Session(String userId, Set<String> scopes, long lifetime) {
            this.userId = userId;
            this.scopes = scopes;
            this.expiresAt = now() + lifetime;
        }
    }

    private static final Map<String, Session> tokens = new HashMap<>();
    private static final Map<String, String[]> requests = new LinkedHashMap<>(); // id -> from, to, message
    private static long loginLifetime;
    private static int requestCount;
    private static boolean failNextUser;

    /** Registers the Graph and dialog routes on server and points the Facebook hosts at it. */
    public static synchronized void serve(StandInServer server) {
        tokens.clear();
        requests.clear();
        requestCount = 1;
        failNextUser = false;
        requests.put("1_1001", new String[]{"1002", "1001", "Come and help me build the tower"});
        loginLifetime = LONG_LIFETIME;
        GraphStandIn handler = new GraphStandIn();
        server.route("/v11.0/", handler);
        server.route("/dialog/", handler);
        for (String host : new String[]{"graph.facebook.com", "graph.fb.gg", "m.facebook.com"}) {
            HostRedirect.redirect(host, server.baseUrl());
        }
    }

    /** Test control: lifetime in seconds of the tokens the login dialog gives (60 days by default). */
    public static synchronized void setLoginLifetime(long seconds) {
        loginLifetime = seconds;
    }

    /** Test control: the next "me" request answers 500, as when the account can not be read. */
    public static synchronized void failNextUserRequest() {
        failNextUser = true;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // An encoded slash stays inside its path segment, as on the real host.
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath().replaceAll("(?i)%2F", "%252F"), StandardCharsets.UTF_8);
        Map<String, String> params = StandInServer.parseForm(exchange.getRequestURI().getRawQuery());
        try {
            synchronized (GraphStandIn.class) {
                if (path.startsWith("/dialog/")) {
                    dialog(exchange, path.substring("/dialog/".length()), params);
                } else {
                    graph(exchange, exchange.getRequestMethod(), path.substring("/v11.0/".length()), params);
                }
            }
        } catch (JSONException e) {
            StandInServer.respond(exchange, 500, error(e.toString()));
        }
    }

    /**
     * Errors come back as {"error": text} with a bare string in this stub, unlike the Graph API,
     * where "error" is an object carrying fields such as message, type and code.
     */
    private static String error(String text) {
        return new JSONObject(Map.of("error", text)).toString();
    }

    private static String issue(String userId, Set<String> scopes, long lifetime) {
        String token = "EAA" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Session(userId, scopes, lifetime));
        return token;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** The browser's part ends in a redirect to redirect_uri carrying the dialog's answer. */
    private static void dialog(HttpExchange exchange, String name, Map<String, String> params) throws IOException, JSONException {
        String redirectUri = params.get("redirect_uri");
        if (redirectUri == null || redirectUri.isEmpty()) {
            StandInServer.respond(exchange, 400, error("redirect_uri is required"));
            return;
        }
        if ("oauth".equals(name)) {
            Set<String> scopes = new LinkedHashSet<>(List.of("public_profile"));
            String scope = params.get("scope");
            if (scope != null && !scope.isEmpty()) {
                scopes.addAll(Arrays.asList(scope.split(",")));
            }
            // The oauth dialog at once grants user 1001 every scope it was asked for in this stub,
            // with no login page and no consent step, unlike Facebook, where the user signs in and
            // may decline some of the permissions asked for.
            String token = issue(BROWSER_USER, scopes, loginLifetime);
            String state = params.containsKey("state") ? "&state=" + enc(params.get("state")) : "";
            redirect(exchange, redirectUri + "#access_token=" + token + "&expires_in=" + loginLifetime
                    + "&granted_scope=" + enc(String.join(",", scopes)) + state);
        } else if ("apprequests".equals(name)) {
            List<String> to = new ArrayList<>();
            String given = params.get("to");
            if (given != null && !given.isEmpty()) {
                to.addAll(Arrays.asList(given.split(",")));
            } else {
                to.addAll(CloudPlayers.friendsOf(BROWSER_USER, false));
                if (!"app_non_users".equals(params.get("filters"))) {
                    to.addAll(CloudPlayers.friendsOf(BROWSER_USER, true));
                }
            }
            String message = params.get("message");
            String fault = message == null || message.isEmpty() ? "A message is required"
                    : to.isEmpty() ? "No one to send the request to" : null;
            for (String id : to) {
                if (!CloudPlayers.isUser(id)) {
                    fault = "Unknown recipient: " + id;
                }
            }
            if (fault != null) {
                redirect(exchange, redirectUri + "?error_code=4201&error_message=" + enc(fault));
                return;
            }
            String requestId = String.valueOf(++requestCount);
            StringBuilder answer = new StringBuilder("?request=" + requestId);
            for (int i = 0; i < to.size(); i++) {
                requests.put(requestId + "_" + to.get(i), new String[]{BROWSER_USER, to.get(i), message});
                answer.append('&').append(enc("to[" + i + "]")).append('=').append(to.get(i));
            }
            redirect(exchange, redirectUri + answer);
        } else {
            StandInServer.respond(exchange, 404, error("Unknown dialog: " + name));
        }
    }

    private static void graph(HttpExchange exchange, String method, String path, Map<String, String> params) throws IOException, JSONException {
        if (path.endsWith("/picture")) {
            picture(exchange, path.substring(0, path.length() - "/picture".length()), params);
            return;
        }
        String token = params.getOrDefault("access_token", "");
        if (token.startsWith("GG")) {
            StandInServer.respond(exchange, 200, CloudPlayers.graph(token, method, path, requests).toString());
            return;
        }
        Session session = tokens.get(token);
        if (session == null || session.expiresAt <= now()) {
            StandInServer.respond(exchange, 401, error("Invalid OAuth access token"));
            return;
        }
        String me = session.userId;
        JSONObject answer = new JSONObject();
        JSONArray data = new JSONArray();
        if ("DELETE".equals(method)) {
            String[] request = requests.get(path);
            if (request == null || !(me.equals(request[0]) || me.equals(request[1]))) {
                StandInServer.respond(exchange, 404, error("Unknown request: " + path));
                return;
            }
            requests.remove(path);
            answer.put("success", true);
        } else if ("oauth/access_token".equals(path)) {
            if (!"fb_extend_sso_token".equals(params.get("grant_type")) || !params.containsKey("client_id")) {
                StandInServer.respond(exchange, 400, error("grant_type and client_id are required"));
                return;
            }
            String fresh = issue(me, session.scopes, LONG_LIFETIME);
            answer.put("access_token", fresh).put("token_type", "bearer").put("expires_at", tokens.get(fresh).expiresAt);
        } else if ("me/permissions".equals(path)) {
            for (String scope : session.scopes) {
                data.put(new JSONObject().put("permission", scope).put("status", "granted"));
            }
            answer.put("data", data);
        } else if ("me/friends".equals(path)) {
            if (!session.scopes.contains("user_friends")) {
                StandInServer.respond(exchange, 403, error("user_friends permission is required"));
                return;
            }
            for (String id : CloudPlayers.friendsOf(me, true)) {
                data.put(CloudPlayers.user(id));
            }
            answer.put("data", data);
        } else if ("me/apprequests".equals(path)) {
            for (Map.Entry<String, String[]> request : requests.entrySet()) {
                if (me.equals(request.getValue()[1])) {
                    data.put(new JSONObject().put("id", request.getKey())
                            .put("from", CloudPlayers.user(request.getValue()[0]))
                            .put("to", CloudPlayers.user(me))
                            .put("message", request.getValue()[2]));
                }
            }
            answer.put("data", data);
        } else if ("me".equals(path) && failNextUser) {
            failNextUser = false;
            StandInServer.respond(exchange, 500, error("An unknown error has occurred"));
            return;
        } else {
            String id = "me".equals(path) ? me : path;
            if (!CloudPlayers.isUser(id)) {
                StandInServer.respond(exchange, 404, error("Unsupported get request: " + path));
                return;
            }
            answer = CloudPlayers.user(id);
        }
        StandInServer.respond(exchange, 200, answer.toString());
    }

    /** A plain one-colour PNG of the asked size (50x50 by default). */
    private static void picture(HttpExchange exchange, String id, Map<String, String> params) throws IOException {
        if (!CloudPlayers.isUser(id)) {
            StandInServer.respond(exchange, 404, error("Unknown user: " + id));
            return;
        }
        int width = Math.max(1, Integer.parseInt(params.getOrDefault("width", "50")));
        int height = Math.max(1, Integer.parseInt(params.getOrDefault("height", "50")));
        // This stub answers the picture request with the image bytes themselves. The Graph API,
        // unlike this stub, by default answers a picture request with a redirect to the image.
        StandInServer.respondPng(exchange, width, height, 0x3b5998);
    }
}
