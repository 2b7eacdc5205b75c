package ru.pelraro.mrgservice.mygames;

/**
 * Class represents an operation result with code {@link OperationResult#getResponseCode()} and a
 * message {@link OperationResult#getResponseMessage()}.
 */
public final class OperationResult {

    private final int responseCode;
    private final String responseMessage;

    /**
     * A builder with nothing set gives code 0 and message "".
     */
    private OperationResult(Builder builder) {
        responseCode = builder.code;
        responseMessage = builder.message;
    }

    /**
     * @return Response code of operation.
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * @return Message with response description.
     */
    public String getResponseMessage() {
        return responseMessage;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Builder for operation result.
     */
    public static class Builder {
        private int code;
        private String message = "";

        private Builder() {
        }

        public Builder setResponseCode(int code) {
            this.code = code;
            return this;
        }

        public Builder setResponseMessage(String message) {
            this.message = message;
            return this;
        }

        public OperationResult build() {
            return new OperationResult(this);
        }
    }
}
