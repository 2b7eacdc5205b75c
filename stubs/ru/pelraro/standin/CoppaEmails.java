/*
 * Stands in for the MRGS service server's COPPA e-mail endpoints (MRGSHost.createEmail and
 * checkEmail): keeps the parents' addresses and the tokens it gave for them. The parent's side,
 * which on the real service is a link in the e-mail, is played by a call to approve.
 */
package ru.pelraro.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * POST api/&lt;appId&gt;/coppa/email/create/ (form email) answers {"response":{"email","token"}};
 * POST api/&lt;appId&gt;/coppa/email/check/ (JSON {"token":[...]}) answers
 * {"response":[{"token","isValid","proceeded"}]}, a token being valid when this server gave it.
 */
public final class CoppaEmails implements HttpHandler {
    private final StandInServer server;
    /** Token to address. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> approved = ConcurrentHashMap.newKeySet();
    /** The addresses as they arrived, in order. */
    public final List<String> emails = new CopyOnWriteArrayList<>();

    CoppaEmails(StandInServer server) {
        this.server = server;
    }

    /** The parent approves the request sent to this address. */
    public void approve(String email) {
        approved.add(email);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !server.authorized(exchange)) {
            StandInServer.respond(exchange, 401, "{\"errorText\":\"POST with a token only\"}");
            return;
        }
        String action = server.action(exchange);
        String body = StandInServer.readBody(exchange);
        try {
            if ("coppa_email_create".equals(action)) {
                create(exchange, StandInServer.parseForm(body).get("email"));
            } else if ("coppa_email_check".equals(action)) {
                check(exchange, new JSONObject(body).getJSONArray("token"));
            } else {
                StandInServer.respond(exchange, 404, "{\"errorText\":\"unknown action\"}");
            }
        } catch (JSONException e) {
            StandInServer.respond(exchange, 400, "{\"errorText\":\"body is not {\\\"token\\\":[...]}\"}");
        }
    }

    private void create(HttpExchange exchange, String email) throws IOException, JSONException {
        if (email == null || !email.contains("@")) {
            StandInServer.respond(exchange, 400, "{\"errorText\":\"no email\"}");
            return;
        }
        emails.add(email);
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        StandInServer.respond(exchange, 200, new JSONObject()
                .put("response", new JSONObject().put("email", email).put("token", token)).toString());
    }

    private void check(HttpExchange exchange, JSONArray asked) throws IOException, JSONException {
        JSONArray answer = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            String token = asked.getString(i);
            String email = tokens.get(token);
            answer.put(new JSONObject()
                    .put("token", token)
                    .put("isValid", email != null ? 1 : 0)
                    .put("proceeded", email != null && approved.contains(email) ? 1 : 0));
        }
        StandInServer.respond(exchange, 200, new JSONObject().put("response", answer).toString());
    }
}
