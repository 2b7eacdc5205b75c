package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * apps.sendRequest: an invite (flag set) or a request to play, to one friend; gives the request id.
 */
public class RqGameRequest extends VKRequest<Integer> {

    public RqGameRequest(int userId, String text, boolean invite) {
        super("apps.sendRequest");
        addParam("user_id", userId);
        addParam("text", text);
        addParam("type", invite ? "invite" : "request");
    }

    @Override
    public Integer parse(JSONObject response) throws JSONException {
        return response.getInt("response");
    }
}
