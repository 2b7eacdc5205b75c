/*
 * Sends an HttpRequest and returns an HttpResponse with the status, message and whole body text.
 * newCall wraps a request in a Call, and execute starts a RealChain at index 0. Each chain hands
 * the request to the interceptor at its index, together with a chain one step further on. The
 * chain past the last interceptor calls connect, which opens the HttpURLConnection. Interceptors
 * and timeouts are fixed when build() runs.
 */
package ru.pelraro.mrgservice.internal.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

/**
 * Runs requests over HttpURLConnection. Each call passes through the interceptors in the order
 * they were added; the last step makes the connection.
 */
public final class RestClient {

    /**
     * Used for both timeouts unless the Builder sets them: 10000 ms, or ten seconds.
     */
    private static final int DEFAULT_TIMEOUT_MS = 10000;

    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final List<Interceptor> interceptors;

    private RestClient(Builder builder) {
        this.connectTimeoutMs = builder.connectTimeoutMs;
        this.readTimeoutMs = builder.readTimeoutMs;
        // The list is copied, so interceptors added to the Builder after build() don't reach this
        // client.
        this.interceptors = Collections.unmodifiableList(new ArrayList<>(builder.interceptors));
    }

    public Call newCall(HttpRequest request) {
        return new Call(request);
    }

    public final class Call {
        private final HttpRequest request;

        private Call(HttpRequest request) {
            this.request = request;
        }

        public HttpResponse execute() throws IOException {
            // Each execute builds a fresh chain, so the same Call can be run again.
            return new RealChain(0, request).proceed(request);
        }
    }

    public interface Interceptor {
        HttpResponse intercept(Chain chain) throws IOException;

        interface Chain {
            HttpRequest request();

            HttpResponse proceed(HttpRequest request) throws IOException;
        }
    }

    private final class RealChain implements Interceptor.Chain {
        private final int index;
        private final HttpRequest request;

        RealChain(int index, HttpRequest request) {
            this.index = index;
            this.request = request;
        }

        @Override
        public HttpRequest request() {
            return request;
        }

        @Override
        public HttpResponse proceed(HttpRequest request) throws IOException {
            // Take interceptors A and B as an example. Chain 0 runs A with chain 1, A's proceed
            // runs B with chain 2, and chain 2 is past the end, so it connects. Chains keep no
            // state, so an interceptor may call proceed more than once or pass a changed request.
            if (index < interceptors.size()) {
                return interceptors.get(index).intercept(new RealChain(index + 1, request));
            }
            return connect(request);
        }
    }

    private HttpResponse connect(HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.url().openConnection();
        try {
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestMethod(request.method());
            for (Map.Entry<String, String> header : request.headers().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            HttpRequest.Body body = request.body();
            if (body != null) {
                connection.setDoOutput(true);
                // This is set after the request's own headers, so it replaces any Content-Type
                // header the request carries.
                connection.setRequestProperty("Content-Type", body.contentType().toString());
                OutputStream out = connection.getOutputStream();
                try {
                    body.writeTo(out);
                } finally {
                    out.close();
                }
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream, which can be null when there
            // is no body; readAll then gives a null body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResponse(code, connection.getResponseMessage(), readAll(in));
        } finally {
            // disconnect runs on every path, including when an IOException is thrown.
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MRGSStreamUtils.copy(in, out);
        // The body is decoded as UTF-8 whatever charset the server names.
        return out.toString("UTF-8");
    }

    public static final class Builder {
        private int connectTimeoutMs = DEFAULT_TIMEOUT_MS;
        private int readTimeoutMs = DEFAULT_TIMEOUT_MS;
        private final List<Interceptor> interceptors = new ArrayList<>();

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            // The toMillis result is narrowed to int, so a span over Integer.MAX_VALUE ms wraps.
            // HttpURLConnection treats zero as no timeout.
            connectTimeoutMs = (int) unit.toMillis(timeout);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            readTimeoutMs = (int) unit.toMillis(timeout);
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public RestClient build() {
            return new RestClient(this);
        }
    }
}
