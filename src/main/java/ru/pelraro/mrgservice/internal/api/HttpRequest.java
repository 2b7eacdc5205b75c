/*
 * Describes one HTTP call as values built with a Builder and read through accessors. The method is
 * derived rather than set: a request with a body is a POST, one without is a GET. newBuilder
 * starts a builder from an existing request, so a changed copy can be made without touching the
 * original. Body abstracts what is written to the connection, and create makes a fixed UTF-8
 * payload.
 */
package ru.pelraro.mrgservice.internal.api;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * An immutable request: a GET without a body, a POST with one. A persistent request is queued
 * again by TransferManager when sending fails. The sending params travel with the request to the
 * transfer delegates and are never sent.
 */
public final class HttpRequest {

    private final URL url;
    private final Map<String, String> headers;
    private final Body body;
    private final boolean persistent;
    private final MRGSMap sendingParams;

    private HttpRequest(Builder builder) {
        this.url = builder.url;
        // Copied, so headers added to the builder after build do not reach this request.
        this.headers = new LinkedHashMap<>(builder.headers);
        this.body = builder.body;
        this.persistent = builder.persistent;
        this.sendingParams = builder.sendingParams;
    }

    public URL url() {
        return url;
    }

    public String method() {
        return body == null ? "GET" : "POST";
    }

    public Map<String, String> headers() {
        return headers;
    }

    public Body body() {
        return body;
    }

    public boolean persistent() {
        return persistent;
    }

    public MRGSMap sendingParams() {
        return sendingParams;
    }

    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.url = url;
        builder.headers.putAll(headers);
        builder.body = body;
        builder.persistent = persistent;
        // The body and sendingParams objects are shared with the copy, not duplicated; only the
        // header map is new.
        builder.sendingParams = sendingParams;
        return builder;
    }

    public static final class Builder {
        private URL url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private Body body;
        private boolean persistent;
        private MRGSMap sendingParams;

        /**
         * Throws IllegalArgumentException for text that is not a URL.
         */
        public Builder url(String url) {
            try {
                this.url = new URL(url);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Bad url: " + url, e);
            }
            return this;
        }

        public Builder header(String name, String value) {
            // A second call with the same name replaces the earlier value, and headers keep the
            // order in which they were first added.
            headers.put(name, value);
            return this;
        }

        public Builder post(Body body) {
            // Passing null turns the request back into a GET.
            this.body = body;
            return this;
        }

        public Builder persistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        public Builder sendingParams(MRGSMap sendingParams) {
            this.sendingParams = sendingParams;
            return this;
        }

        public HttpRequest build() {
            // url is the only required field; for example, new Builder().build() throws
            // IllegalStateException.
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new HttpRequest(this);
        }
    }

    public interface Body {
        MediaType contentType();

        void writeTo(OutputStream out) throws IOException;

        /**
         * A body of the text's UTF-8 bytes.
         */
        static Body create(final MediaType contentType, final String content) {
            // Encoded once here, and writeTo writes the same bytes on every call, so the body can
            // be sent again. For example, "hé" becomes three bytes.
            final byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            return new Body() {
                @Override
                public MediaType contentType() {
                    return contentType;
                }

                @Override
                public void writeTo(OutputStream out) throws IOException {
                    out.write(bytes);
                }
            };
        }
    }
}
