package ru.pelraro.mrgservice.internal.auth;

import java.io.IOException;

import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.api.RestClient;

/**
 * Adds the service token to each request. When the server turns the token down (401), it asks for
 * a new one and tries once more.
 */
public final class AuthHeaderProvider implements RestClient.Interceptor {

    private static final String HEADER = "Authorization";

    private final AuthCenterImpl authCenter;

    public AuthHeaderProvider(AuthCenterImpl authCenter) {
        this.authCenter = authCenter;
    }

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        String token = authCenter.token();
        HttpResponse response = proceed(chain, token);
        // Only one new try is made. A second 401 is handed back as it is.
        if (response.code() == 401) {
            authCenter.invalidate(token);
            response = proceed(chain, authCenter.token());
        }
        return response;
    }

    private static HttpResponse proceed(Chain chain, String token) throws IOException {
        // Built from chain.request() each time, so the second try starts from the same request as
        // the first.
        return chain.proceed(chain.request().newBuilder().header(HEADER, "Bearer " + token).build());
    }
}
