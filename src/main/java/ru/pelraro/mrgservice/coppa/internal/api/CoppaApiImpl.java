/*
 * Sends the two COPPA email requests, registering a parent email and checking the status of stored
 * tokens, and reports each outcome through a Callback. Both use one RestClient that is built on
 * first use from the app id and secret providers. That client wraps requests with a retry
 * interceptor and an auth header interceptor backed by AuthCenterImpl. Each request method calls
 * execute() and passes the result to the callback before it returns. Any HTTP error, empty body,
 * missing "response" key or JSON error becomes onFailure, and onSuccess is called only after the
 * try block has finished.
 */
package ru.pelraro.mrgservice.coppa.internal.api;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSHost;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.api.MediaType;
import ru.pelraro.mrgservice.internal.api.RestClient;
import ru.pelraro.mrgservice.internal.api.RetryRequestInterceptor;
import ru.pelraro.mrgservice.internal.auth.AuthCenterImpl;
import ru.pelraro.mrgservice.internal.auth.AuthHeaderProvider;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Provider;

public class CoppaApiImpl implements CoppaApi {

    private static final String PARAM_TOKEN = "token";
    private static final String PARAM_EMAIL = "email";
    private static final String J_RESPONSE = "response";

    private final MRGSHost host;
    private final Provider<String> appIdProvider;
    private final Provider<String> appSecretProvider;
    /**
     * Not final because getRestClient assigns it on first use, and it stays null until a build
     * succeeds.
     */
    private RestClient restClient;

    public CoppaApiImpl(Provider<String> appIdProvider, Provider<String> appSecretProvider) {
        this.appIdProvider = appIdProvider;
        this.appSecretProvider = appSecretProvider;
        this.host = MRGService.getMRGSHost();
    }

    /**
     * Double-checked creation: only when the field reads null does it lock on this and re-read it,
     * so two threads racing on first use build a single client. If createRestClient throws, the
     * field stays null and the next request tries the build again.
     */
    private RestClient getRestClient() throws IllegalArgumentException {
        RestClient result = restClient;
        if (result == null) {
            synchronized (this) {
                result = restClient;
                if (result == null) {
                    restClient = result = createRestClient();
                }
            }
        }
        return result;
    }

    /**
     * Both providers are read here, at build time. An empty or null id or secret throws
     * IllegalArgumentException, which the request methods catch and pass to onFailure, so the
     * caller only ever sees that failure through the callback.
     */
    private RestClient createRestClient() throws IllegalArgumentException {
        String appId = appIdProvider.get();
        if (MRGSStringUtils.isEmpty(appId)) throw new IllegalArgumentException("App id cannot be null or empty");

        String appSecret = appSecretProvider.get();
        if (MRGSStringUtils.isEmpty(appSecret)) throw new IllegalArgumentException("App secret cannot be null or empty");

        AuthCenterImpl authCenter = new AuthCenterImpl(appId, appSecret, host);

        return new RestClient.Builder()
                .addInterceptor(new RetryRequestInterceptor())
                .addInterceptor(new AuthHeaderProvider(authCenter))
                .build();
    }

    /**
     * The email is URL-encoded into the form body, so "+" and "&" reach the server as written.
     */
    @Override
    public void createEmail(String email, final Callback<JSONObject> callback) {
        // Declared outside the try so the success callback can run after the catch block.
        final JSONObject result;
        try {
            final RestClient client = getRestClient();
            // The URL reads the app id from its provider again at call time rather than reusing
            // the value captured when the client was built.
            final HttpResponse response = client.newCall(new HttpRequest.Builder()
                    .url(host.createEmail(appIdProvider.get()))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM,
                            PARAM_EMAIL + '=' + URLEncoder.encode(email, "UTF-8"))
                    )
                    .build()
            ).execute();

            // An unsuccessful status is turned into an exception carrying the code and message, so
            // that the single catch below reports it like every other failure.
            if (!response.isSuccessful()) {
                throw new IllegalArgumentException("Http request failed, code: " + response.code() + " message: " + response.message());
            }

            final String body = response.body();
            if (MRGSStringUtils.isEmpty(body)) throw new IllegalArgumentException("Http body is empty");

            final JSONObject jResult = new JSONObject(body);
            if (!jResult.has(J_RESPONSE)) throw new IllegalArgumentException("Response is null");

            result = jResult.getJSONObject(J_RESPONSE);
        } catch (Throwable e) {
            // Any Throwable is caught here, including one from URL encoding or JSON parsing, and
            // is wrapped in a new Exception that keeps the original message and cause.
            callback.onFailure(new Exception(e.getMessage(), e));
            return;
        }
        // Outside the try, so an exception thrown by onSuccess does not also reach onFailure.
        callback.onSuccess(result);
    }

    /**
     * The tokens go into a JSON object serialized as the request body, e.g. ["a","b"] becomes
     * {"token":["a","b"]} and an empty list becomes {"token":[]}. A null list throws inside the
     * loop and ends up in onFailure.
     */
    @Override
    public void checkEmail(List<String> tokens, final Callback<JSONArray> callback) {
        final JSONArray result;
        try {
            final JSONObject params = new JSONObject();
            final JSONArray tokensArray = new JSONArray();
            for (String token : tokens) tokensArray.put(token);
            params.putOpt(PARAM_TOKEN, tokensArray);

            final RestClient client = getRestClient();
            final HttpResponse response = client.newCall(new HttpRequest.Builder()
                    .url(host.checkEmail(appIdProvider.get()))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM,
                            params.toString()
                    ))
                    .build()
            ).execute();

            if (!response.isSuccessful()) {
                throw new IllegalArgumentException("Http request failed, code: " + response.code() + " message: " + response.message());
            }

            final String body = response.body();
            if (MRGSStringUtils.isEmpty(body)) throw new IllegalArgumentException("Http body is empty");

            final JSONObject jResult = new JSONObject(body);
            if (!jResult.has(J_RESPONSE)) throw new IllegalArgumentException("Response is null");

            // The response value must be an array here; any other type makes getJSONArray throw,
            // and that goes to onFailure.
            result = jResult.getJSONArray(J_RESPONSE);
        } catch (Throwable e) {
            callback.onFailure(new Exception(e.getMessage(), e));
            return;
        }
        callback.onSuccess(result);
    }
}
