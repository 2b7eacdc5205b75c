package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;

/**
 * users.get: the profiles of the given VK users.
 */
public class RqUsersInfo extends VKRequest<List<MRGSUser>> {

    static final String FIELDS = "screen_name,sex,bdate,photo_200";

    public RqUsersInfo(String userId) {
        this(Collections.singletonList(userId));
    }

    public RqUsersInfo(List<String> userIds) {
        super("users.get");
        addParam("user_ids", userIds);
        addParam("fields", FIELDS);
    }

    @Override
    public List<MRGSUser> parse(JSONObject response) throws JSONException {
        return parseUsers(response.getJSONArray("response"));
    }

    static List<MRGSUser> parseUsers(JSONArray items) throws JSONException {
        List<MRGSUser> users = new ArrayList<>(items.length());
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            MRGSUser user = new MRGSUser(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte);
            String firstName = item.optString("first_name");
            String lastName = item.optString("last_name");
            user.setId(String.valueOf(item.getLong("id")));
            user.setName(item.optString("screen_name"), (firstName + " " + lastName).trim(), firstName, lastName, "");
            user.setBirthDate(item.optString("bdate"));
            // VK's sex: 1 female, 2 male, 0 not given.
            int sex = item.optInt("sex");
            user.setGender(sex == 1 ? "female" : sex == 2 ? "male" : "");
            user.setAvatar(item.optString("photo_200"));
            users.add(user);
        }
        return users;
    }
}
