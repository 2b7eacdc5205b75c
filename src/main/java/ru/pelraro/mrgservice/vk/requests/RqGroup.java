package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONObject;

/**
 * groups.isMember, groups.join and groups.leave for one community: true when the user is a member,
 * or when joining or leaving succeeded.
 */
public class RqGroup extends VKRequest<Boolean> {

    public static RqGroup isGroupMember(String groupId) {
        return new RqGroup("groups.isMember", groupId);
    }

    public static RqGroup joinGroup(String groupId) {
        return new RqGroup("groups.join", groupId);
    }

    public static RqGroup leaveGroup(String groupId) {
        return new RqGroup("groups.leave", groupId);
    }

    private RqGroup(String method, String groupId) {
        super(method);
        addParam("group_id", groupId);
    }

    @Override
    public Boolean parse(JSONObject response) throws Exception {
        // Only 1 means true; any other number gives false, and a missing value throws.
        return response.getInt("response") == 1;
    }
}
