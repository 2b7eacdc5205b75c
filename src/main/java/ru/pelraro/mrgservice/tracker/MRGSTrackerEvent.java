package ru.pelraro.mrgservice.tracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tracker event: the endpoint it is sent to and its params.
 */
public class MRGSTrackerEvent {

    public final String endpoint;
    /**
     * Also the lock for every read and write of the params, so putParam and toJson can run on
     * different threads.
     */
    private final JSONObject params;

    /**
     * @param paramsJson the params as a JSON object text; null for none. Other text throws
     *                   IllegalArgumentException.
     */
    public MRGSTrackerEvent(String endpoint, String paramsJson) {
        this.endpoint = endpoint;
        try {
            this.params = paramsJson == null ? new JSONObject() : new JSONObject(paramsJson);
        } catch (JSONException e) {
            // Bad text fails here, when the event is built, rather than later when it is sent.
            throw new IllegalArgumentException("Params are not a JSON object: " + paramsJson, e);
        }
    }

    /**
     * A null value removes the param.
     */
    public void putParam(String name, Object value) {
        synchronized (params) {
            if (value == null) {
                params.remove(name);
            } else {
                try {
                    params.put(name, value);
                } catch (JSONException e) {
                    // JSONObject.put rejects values such as NaN or infinite numbers; that is
                    // rethrown unchecked.
                    throw new IllegalArgumentException(e);
                }
            }
        }
    }

    public JSONObject toJson() {
        synchronized (params) {
            try {
                // Copies through the text form, so the caller gets an object that later putParam
                // calls do not change.
                return new JSONObject(params.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public String toString() {
        // Goes through toJson, so it takes the params lock too.
        return "MRGSTrackerEvent{endpoint='" + endpoint + "', params=" + toJson() + '}';
    }
}
