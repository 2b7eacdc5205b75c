package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONObject;

/**
 * apps.deleteAppRequests: deletes every game request the user has received.
 */
public class RqDeleteGameRequest extends VKRequest<Integer> {

    public RqDeleteGameRequest() {
        super("apps.deleteAppRequests");
    }

    @Override
    public Integer parse(JSONObject response) throws Exception {
        // The count VK returns as "response"; a missing or non-number value throws out of parse.
        return response.getInt("response");
    }
}
