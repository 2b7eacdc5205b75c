package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONObject;

/**
 * apps.sendRequest: a game request to one friend; for friends who do not play yet it is an invite.
 * The result is the id of the sent request.
 */
public class RqGameRequest extends VKRequest<Integer> {

    public RqGameRequest(int userId, String text, boolean onlyNonUsers) {
        super("apps.sendRequest");
        // Takes an int id, unlike RqUsersInfo, which takes id strings.
        addParam("user_id", userId);
        addParam("text", text);
        // true sends "invite", false sends "request".
        addParam("type", onlyNonUsers ? "invite" : "request");
    }

    @Override
    public Integer parse(JSONObject response) throws Exception {
        return response.getInt("response");
    }
}
