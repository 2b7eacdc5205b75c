package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * apps.getFriendsList: the ids of the friends a game request can go to, either friends to invite
 * (not playing yet) or friends who already play.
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
        // "invite" or "request": the same type names RqGameRequest sends for onlyNonUsers.
        addParam("type", type);
    }

    @Override
    public List<Integer> parse(JSONObject response) throws Exception {
        // The items are bare ids, not profiles.
        JSONArray items = response.getJSONObject("response").getJSONArray("items");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            // getInt throws on an item that is not a number, and that fails the whole list.
            ids.add(items.getInt(i));
        }
        return ids;
    }
}
