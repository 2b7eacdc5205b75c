package ru.pelraro.mrgservice.internal.api;

/**
 * Status and body text of a finished request.
 */
public final class HttpResponse {

    private final int code;
    private final String message;
    private final String body;

    HttpResponse(int code, String message, String body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public String body() {
        return body;
    }

    /**
     * True for any 2xx status.
     */
    public boolean isSuccessful() {
        // 200 to 299 only; 204 is success, while 304 and other 3xx codes are not.
        return code >= 200 && code < 300;
    }
}
