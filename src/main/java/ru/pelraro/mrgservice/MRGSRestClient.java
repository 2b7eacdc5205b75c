/*
 * Sends one HTTP request per Execute call through HttpURLConnection and keeps the outcome in
 * fields that the getters read afterwards. Callers add params and headers, set timeouts and an
 * optional sink, then call Execute; formatParams turns the params into one encoded string, used as
 * the query or as the POST body. A status below 400 reads the normal stream and any other status
 * reads the error stream. Only a socket timeout is caught.
 */
package ru.pelraro.mrgservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

/**
 * A plain blocking HTTP client for one request. Params go into the query for GET and DELETE and
 * into a form body for POST. A timeout is not thrown: it is reported by isTimeout().
 */
public class MRGSRestClient {

    public enum RequestMethod {
        GET, POST, DELETE
    }

    private final String url;
    private final List<MRGSPair<String, String>> params = new ArrayList<>();
    private final List<MRGSPair<String, String>> headers = new ArrayList<>();
    /**
     * Zero, the default, is passed to HttpURLConnection unchanged, and there it means no timeout
     * at all.
     */
    private int connectionTimeout;
    private int socketTimeout;
    private OutputStream outputStream;

    /**
     * Stays -1 until getResponseCode returns, so a timeout before the status line arrives leaves
     * it at -1.
     */
    private int responseCode = -1;
    private String response;
    private String errorMessage;
    private boolean timeout;

    public MRGSRestClient(String url) {
        this.url = url;
    }

    public void AddParam(String name, String value) {
        params.add(new MRGSPair<>(name, value));
    }

    public void AddHeader(String name, String value) {
        headers.add(new MRGSPair<>(name, value));
    }

    public void setConnectionTimeout(int timeoutMs) {
        this.connectionTimeout = timeoutMs;
    }

    public void setSocketTimeout(int timeoutMs) {
        this.socketTimeout = timeoutMs;
    }

    /**
     * When set, a successful body is copied there instead of into getResponse().
     */
    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void Execute(RequestMethod method) throws IOException {
        String form = formatParams();
        String target = url;
        // GET and DELETE append the params to the URL: with url "…/p?x=1" and a=b the target is
        // "…/p?x=1&a=b", and without a "?" the URL gets "?a=b".
        if (method != RequestMethod.POST && !form.isEmpty()) {
            target += (url.contains("?") ? "&" : "?") + form;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(socketTimeout);
            connection.setRequestMethod(method.name());
            for (MRGSPair<String, String> header : headers) {
                connection.setRequestProperty(header.first, header.second);
            }
            if (method == RequestMethod.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            }
            responseCode = connection.getResponseCode();
            errorMessage = connection.getResponseMessage();
            // Codes below 400 count as success; 4xx and 5xx read getErrorStream, so the server's
            // error body still reaches getResponse().
            boolean ok = responseCode < 400;
            InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
            // The sink only takes success bodies and error bodies always go to response, so a
            // streamed success does not set getResponse().
            if (ok && outputStream != null) {
                MRGSStreamUtils.copy(in, outputStream);
            } else {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                MRGSStreamUtils.copy(in, body);
                response = body.toString("UTF-8");
            }
        } catch (SocketTimeoutException e) {
            timeout = true;
            errorMessage = e.getMessage();
        } finally {
            connection.disconnect();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isTimeout() {
        return timeout;
    }

    private String formatParams() {
        StringBuilder builder = new StringBuilder();
        for (MRGSPair<String, String> param : params) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            // Pairs keep insertion order and duplicates are all sent, e.g. a=1 and a=2 give
            // "a=1&a=2".
            builder.append(MRGS.urlEncode(param.first)).append('=').append(MRGS.urlEncode(param.second));
        }
        return builder.toString();
    }
}
