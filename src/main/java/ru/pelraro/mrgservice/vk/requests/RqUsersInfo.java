/*
 * Builds a VK users.get request for one or more ids and parses the response array into MRGSUser
 * objects; its field list and parsers are package-shared so RqFriends gets identical user objects.
 */
package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;

/**
 * users.get: the profiles of the given VK user ids.
 */
public class RqUsersInfo extends VKRequest<List<MRGSUser>> {
    /**
     * Each name here must match a key parseUser reads, e.g. photo_200 for the avatar.
     */
    static final String USER_FIELDS = "screen_name,sex,bdate,photo_200";

    public RqUsersInfo(String userId) {
        this(Collections.singletonList(userId));
    }

    public RqUsersInfo(List<String> userIds) {
        super("users.get");
        addParam("user_ids", userIds);
        addParam("fields", USER_FIELDS);
    }

    @Override
    public List<MRGSUser> parse(JSONObject response) throws Exception {
        // users.get returns the array directly under response.
        return parseUsers(response.getJSONArray("response"));
    }

    static List<MRGSUser> parseUsers(JSONArray items) throws Exception {
        List<MRGSUser> users = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            users.add(parseUser(items.getJSONObject(i)));
        }
        return users;
    }

    /**
     * VK sex: 1 is female, 2 is male, anything else is not given.
     */
    static MRGSUser parseUser(JSONObject json) throws Exception {
        MRGSUser user = new MRGSUser(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte);
        String firstName = json.optString("first_name");
        String lastName = json.optString("last_name");
        int sex = json.optInt("sex");
        // id is the one required field: getLong throws if it is missing, while the optString calls
        // give "" and optInt gives 0.
        user.setId(String.valueOf(json.getLong("id")));
        // The full name is trimmed so a missing last name gives "Ann" rather than "Ann ".
        user.setName(json.optString("screen_name"), (firstName + " " + lastName).trim(), firstName, lastName, "");
        user.setBirthDate(json.optString("bdate"));
        user.setGender(sex == 1 ? "female" : sex == 2 ? "male" : "");
        user.setAvatar(json.optString("photo_200"));
        return user;
    }
}
