package ru.pelraro.mrgservice.coppa.internal;

import ru.pelraro.mrgservice.MRGS;

/**
 * A parent's address sent for approval, the token the server gave for it and when it was sent
 * (Unix seconds).
 */
public class Email {
    private final String email;
    private final String token;
    private final long timestamp;

    /**
     * Package-private: storage rebuilds entries with their saved timestamp, while create stamps
     * the current time.
     */
    Email(String email, String token, long timestamp) {
        this.email = email;
        this.token = token;
        this.timestamp = timestamp;
    }

    /**
     * The timestamp is taken now, when the address was sent.
     */
    public static Email create(String email, String token) {
        return new Email(email, token, MRGS.timeUnix());
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
