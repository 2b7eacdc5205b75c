// Stand-in for Login with Amazon (com.amazon.identity.auth.device): an error of the sign-in service.
package com.amazon.identity.auth.device;

public class AuthError extends Exception {
    public enum ErrorType {
        ERROR_UNKNOWN(0), ERROR_UNAUTHORIZED(1), ERROR_BAD_PARAM(2);

        private final int value;

        ErrorType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    private final ErrorType type;

    public AuthError(String message, ErrorType type) {
        super(message);
        this.type = type;
    }

    public ErrorType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "AuthError{" + type + ": " + getMessage() + "}";
    }
}
