/*
 * Holds one Google order id with its user and a stored time, and converts it to and from a JSON
 * object. The public constructor stamps the current Unix time, while fromJson restores the saved
 * one.
 */
package ru.pelraro.mrgservice.billing.internal.google;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGS;

/**
 * A Google order already checked by the server for a user, stamped with the time it was stored
 * (Unix seconds).
 */
public class GoogleTransaction {
    /**
     * Keys shared by toJson and fromJson; renaming one stops earlier saved data from being read.
     */
    private static final String J_TRANSACTION_ID = "transactionId";
    private static final String J_USER_ID = "userId";
    private static final String J_TIME = "time";

    private final String transactionId;
    private final String userId;
    private final long transactionTime;

    public GoogleTransaction(String transactionId, String userId) {
        this(transactionId, userId, MRGS.timeUnix());
    }

    private GoogleTransaction(String transactionId, String userId, long transactionTime) {
        this.transactionId = transactionId;
        this.userId = userId;
        this.transactionTime = transactionTime;
    }

    public static GoogleTransaction fromJson(JSONObject json) throws JSONException {
        // Throws JSONException when any of the three keys is missing or has the wrong type.
        return new GoogleTransaction(json.getString(J_TRANSACTION_ID), json.getString(J_USER_ID), json.getLong(J_TIME));
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put(J_TRANSACTION_ID, transactionId).put(J_USER_ID, userId).put(J_TIME, transactionTime);
        } catch (JSONException e) {
            // Constant keys and a long time cannot make put fail, so the checked exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getUserId() {
        return userId;
    }

    public long getTransactionTime() {
        return transactionTime;
    }
}
