package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * account.getAppPermissions: the names of the access rights the user granted the app.
 */
public class UpdatePermissions extends VKRequest<List<String>> {

    /** VK's bit for each scope, in the order of {@link VKScope}. */
    private static final int[] BITS = {1, 2, 4, 8, 16, 64, 128, 1024, 2048, 4096, 8192, 32768, 65536, 131072,
            262144, 524288, 1048576, 4194304, 134217728};

    public UpdatePermissions(String userId) {
        super("account.getAppPermissions");
        addParam("user_id", userId);
    }

    @Override
    public List<String> parse(JSONObject response) throws JSONException {
        int mask = response.getInt("response");
        List<String> scopes = new ArrayList<>();
        for (VKScope scope : VKScope.values()) {
            if ((mask & BITS[scope.ordinal()]) != 0) {
                scopes.add(scope.name().toLowerCase(Locale.US));
            }
        }
        return scopes;
    }
}
