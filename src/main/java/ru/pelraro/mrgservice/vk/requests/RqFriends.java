/*
 * Builds the VK friends.get request with the shared user fields and parses each friend with
 * RqUsersInfo.
 */
package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONObject;

import java.util.List;

import ru.pelraro.mrgservice.MRGSUser;

/**
 * friends.get: the profiles of the user's friends.
 */
public class RqFriends extends VKRequest<List<MRGSUser>> {

    public RqFriends() {
        super("friends.get");
        addParam("fields", RqUsersInfo.USER_FIELDS);
    }

    @Override
    public List<MRGSUser> parse(JSONObject response) throws Exception {
        // Unlike users.get, the list sits under response.items.
        return RqUsersInfo.parseUsers(response.getJSONObject("response").getJSONArray("items"));
    }
}
