package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Community membership of the signed-in user: groups.isMember, groups.join, groups.leave.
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
    public Boolean parse(JSONObject response) throws JSONException {
        return response.getInt("response") == 1;
    }
}
