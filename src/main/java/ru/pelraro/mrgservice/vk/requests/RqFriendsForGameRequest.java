package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * apps.getFriendsList: ids of the friends to invite (not playing) or to send a request to
 * (playing).
 */
public class RqFriendsForGameRequest extends VKRequest<List<Integer>> {

    public static RqFriendsForGameRequest forInvite() {
        return new RqFriendsForGameRequest("invite");
    }

    public static RqFriendsForGameRequest forRequest() {
        return new RqFriendsForGameRequest("request");
    }

    private RqFriendsForGameRequest(String type) {
        super("apps.getFriendsList");
        addParam("type", type);
        addParam("extended", false);
    }

    @Override
    public List<Integer> parse(JSONObject response) throws JSONException {
        JSONArray items = response.getJSONObject("response").getJSONArray("items");
        List<Integer> ids = new ArrayList<>(items.length());
        for (int i = 0; i < items.length(); i++) {
            ids.add(items.getInt(i));
        }
        return ids;
    }
}
