package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONObject;

import ru.pelraro.mrgservice.vk.MRGSVK;

/**
 * wall.post: a post on the wall of the given user (the signed-in user's own wall without one), with
 * the photo links as attachments. The result is the post id.
 */
public class RqPostOnWall extends VKRequest<Integer> {

    public RqPostOnWall(MRGSVK.MRGSVKPostOnWall post) {
        super("wall.post");
        addParam("owner_id", post.getUserId());
        addParam("message", post.getMessage());
        // Attachments are added only for a non-empty list; a null or empty list sends none.
        if (post.getPhotoUris() != null && !post.getPhotoUris().isEmpty()) {
            addParam("attachments", post.getPhotoUris());
        }
        addParam("friends_only", post.isFriendsOnly());
    }

    @Override
    public Integer parse(JSONObject response) throws Exception {
        // The post id is nested under response.post_id.
        return response.getJSONObject("response").getInt("post_id");
    }
}
