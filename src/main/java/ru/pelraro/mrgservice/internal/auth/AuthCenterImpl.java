package ru.pelraro.mrgservice.internal.auth;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSHost;
import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.api.MediaType;
import ru.pelraro.mrgservice.internal.api.RestClient;

/**
 * Gets the service token with the app's id and secret and keeps it until it expires or the server
 * turns it down.
 */
public final class AuthCenterImpl {

    private static final String J_ACCESS_TOKEN = "access_token";
    private static final String J_EXPIRES_IN = "expires_in";

    private final String appId;
    private final String appSecret;
    private final MRGSHost host;
    /**
     * This client has no interceptors, so fetching a token never asks for a token itself.
     */
    private final RestClient client = new RestClient.Builder().build();

    private String token;
    /**
     * Milliseconds since the epoch, compared against System.currentTimeMillis().
     */
    private long expiresAtMs;

    public AuthCenterImpl(String appId, String appSecret, MRGSHost host) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.host = host;
    }

    /**
     * The kept token, or a new one from the server. A refusal or a bad answer throws like a
     * network error, so the request waits for a later try.
     */
    public synchronized String token() throws IOException {
        // The kept token is reused until its expiry time is reached.
        if (token != null && System.currentTimeMillis() < expiresAtMs) {
            return token;
        }
        // Both values are URL-encoded as form fields.
        String form = "appId=" + URLEncoder.encode(appId, "UTF-8") + "&appSecret=" + URLEncoder.encode(appSecret, "UTF-8");
        HttpResponse response = client.newCall(new HttpRequest.Builder()
                .url(host.authToken())
                .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, form))
                .build()).execute();
        // Only 200 is accepted. Any other code is thrown like a network error.
        if (response.code() != 200) {
            throw new IOException("Auth refused, code: " + response.code() + " message: " + response.message());
        }
        try {
            JSONObject json = new JSONObject(response.body());
            token = json.getString(J_ACCESS_TOKEN);
            // An expires_in of 3600 gives now + 3 600 000 ms.
            expiresAtMs = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(json.getLong(J_EXPIRES_IN));
            return token;
        } catch (JSONException | NullPointerException e) {
            throw new IOException("Bad auth answer: " + response.body(), e);
        }
    }

    /**
     * Drops the token if it is still the kept one, so the next call asks for a new one.
     */
    public synchronized void invalidate(String rejected) {
        // Only the token that was sent is dropped. If a newer token was fetched in the meantime, a
        // late 401 for the old one leaves it in place.
        if (rejected != null && rejected.equals(token)) {
            token = null;
        }
    }
}
