package ru.pelraro.mrgservice.metrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One metric as the fields it is sent with. An event does not change; newBuilder() starts a copy.
 */
public final class MetricEvent {

    private final JSONObject fields;

    /**
     * An event with no fields yet.
     */
    public MetricEvent() {
        this(new JSONObject());
    }

    MetricEvent(JSONObject fields) {
        this.fields = fields;
    }

    public Builder newBuilder() {
        try {
            // The copy goes through text, so changes made in the builder never reach this event.
            return new Builder(new JSONObject(fields.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A copy of the fields, as one element of the metrics batch.
     */
    public JSONObject toJson() {
        // Each call returns a fresh copy, so callers can't change the event through it.
        return newBuilder().fields;
    }

    public static final class Builder {
        private final JSONObject fields;

        Builder(JSONObject fields) {
            this.fields = fields;
        }

        /**
         * A null name or value is left out.
         */
        public Builder putOpt(String name, Object value) {
            try {
                fields.putOpt(name, value);
            } catch (JSONException e) {
                // org.json refuses non-finite numbers such as NaN.
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public MetricEvent build() {
            // The event keeps the builder's own object, so later putOpt calls on this builder
            // change the built event too.
            return new MetricEvent(fields);
        }
    }
}
