package ru.pelraro.mrgservice.tracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current user's profile. Tracker stamps it with the user id and the update time before it
 * is sent.
 */
public class MRGSTrackerUserProfile {

    private static final String J_USER_ID = "userId";
    private static final String J_UPDATE_TIME = "updateTime";

    private String userId;
    /**
     * Stays 0 until setUpdateTime is called.
     */
    private int updateTime;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }

    public JSONObject toJson() throws JSONException {
        // org.json drops a key put with a null value, so a profile with no user id has no userId
        // field at all.
        return new JSONObject()
                .put(J_USER_ID, userId)
                .put(J_UPDATE_TIME, updateTime);
    }

    @Override
    public String toString() {
        return "MRGSTrackerUserProfile{userId='" + userId + "', updateTime=" + updateTime + '}';
    }
}
