package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import ru.pelraro.mrgservice.MRGSUser;

/**
 * friends.get: the signed-in user's friends with their profiles.
 */
public class RqFriends extends VKRequest<List<MRGSUser>> {

    public RqFriends() {
        super("friends.get");
        addParam("fields", RqUsersInfo.FIELDS);
    }

    @Override
    public List<MRGSUser> parse(JSONObject response) throws JSONException {
        return RqUsersInfo.parseUsers(response.getJSONObject("response").getJSONArray("items"));
    }
}
