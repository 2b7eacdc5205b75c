package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * apps.deleteAppRequests: removes every app request the signed-in user received.
 */
public class RqDeleteGameRequest extends VKRequest<Integer> {

    public RqDeleteGameRequest() {
        super("apps.deleteAppRequests");
    }

    @Override
    public Integer parse(JSONObject response) throws JSONException {
        return response.getInt("response");
    }
}
