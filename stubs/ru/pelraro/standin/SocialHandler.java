/*
 * Stands in for the MRGS server's social routes (api/<appId>/social/...), which can't be had: the
 * reports MRGSSocial sends (login, user, friends, invite) and the MyGames session calls that follow
 * a MyGames login (mygames/token, mygames/user). Behind them is one MyGames account; the sessions
 * it gives out are kept in memory.
 */
package ru.pelraro.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SocialHandler implements HttpHandler {

    private final StandInServer server;
    /** Access token to the time (ms) it expires. */
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    /** The reports received, in order. */
    public final List<StandInServer.Received> reports = new CopyOnWriteArrayList<>();
    /** The lifetime (s) of the sessions the token route gives out. */
    public volatile int lifetime = 3600;
    /** The gender code of the account's profile ("m", "f", "u", or "" when not given). */
    public volatile String gender = "m";

    SocialHandler(StandInServer server) {
        this.server = server;
    }

    /**
     * What the server's login page puts in the success redirect once the account server has
     * signed the user in: "access_token=..&refresh_token=..&expires_in=.." (no state).
     */
    public String signIn(int expiresIn) {
        JSONObject session = issue(expiresIn);
        return "access_token=" + session.optString("access_token")
                + "&refresh_token=" + session.optString("refresh_token")
                + "&expires_in=" + expiresIn;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!server.authorized(exchange)) {
            StandInServer.respond(exchange, 401, error("no token"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String action = path.substring(("/api/" + server.appId + "/social/").length()).replaceAll("/+$", "");
        String body = StandInServer.readBody(exchange);
        switch (action) {
            case "mygames/token": {
                String refreshToken = StandInServer.parseForm(body).get("refresh_token");
                if (refreshToken == null || !refreshTokens.remove(refreshToken)) {
                    StandInServer.respond(exchange, 401, error("invalid refresh token"));
                } else {
                    StandInServer.respond(exchange, 200, issue(lifetime).toString());
                }
                return;
            }
            case "mygames/user": {
                Long expires = accessTokens.get(String.valueOf(StandInServer.parseForm(body).get("access_token")));
                if (expires == null || expires <= System.currentTimeMillis()) {
                    StandInServer.respond(exchange, 401, error("invalid access token"));
                } else {
                    StandInServer.respond(exchange, 200, account());
                }
                return;
            }
            default:
                try {
                    new JSONObject(body);
                } catch (JSONException e) {
                    StandInServer.respond(exchange, 400, error("body is not a JSON object"));
                    return;
                }
                reports.add(new StandInServer.Received("POST", path, null, body));
                StandInServer.respond(exchange, 200, new JSONObject(Map.of("action", "social_" + action, "response", "ok")).toString());
        }
    }

    private JSONObject issue(int expiresIn) {
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, System.currentTimeMillis() + expiresIn * 1000L);
        refreshTokens.add(refreshToken);
        return new JSONObject(Map.of("access_token", accessToken, "refresh_token", refreshToken, "expires_in", expiresIn));
    }

    private String account() {
        Map<String, Object> profile = Map.of("nickname", "truckdriver", "first_name", "Alexey",
                "last_name", "Volkov", "birthday", "1992-05-17", "gender", gender);
        return new JSONObject(Map.of("user_id", 17402983, "profile_fields", new JSONObject(profile))).toString();
    }

    private static String error(String text) {
        return new JSONObject(Map.of("errorText", text)).toString();
    }
}
