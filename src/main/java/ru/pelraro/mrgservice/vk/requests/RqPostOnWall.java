package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.vk.MRGSVK;

/**
 * wall.post: a post on the given user's wall (the signed-in user's when none is given) with the
 * photos as attachments; gives the post id.
 */
public class RqPostOnWall extends VKRequest<Integer> {

    public RqPostOnWall(MRGSVK.MRGSVKPostOnWall post) {
        super("wall.post");
        addParam("owner_id", post.getUserId());
        addParam("message", post.getMessage());
        if (post.getPhotoUris() != null && !post.getPhotoUris().isEmpty()) {
            addParam("attachments", post.getPhotoUris());
        }
        addParam("friends_only", post.isFriendsOnly());
    }

    @Override
    public Integer parse(JSONObject response) throws JSONException {
        return response.getJSONObject("response").getInt("post_id");
    }
}
