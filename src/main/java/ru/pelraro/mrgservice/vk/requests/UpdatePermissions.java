/*
 * Builds an account.getAppPermissions request for one user and turns the returned integer mask
 * into scope names by testing it against a fixed name-to-bit table.
 */
package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSLog;

/**
 * account.getAppPermissions: the access rights the user granted to the app, turned from VK's bit
 * mask into scope names.
 */
public class UpdatePermissions extends VKRequest<List<String>> {
    /**
     * LinkedHashMap keeps table order, so parsed names come out in that order.
     */
    private static final Map<String, Integer> SCOPE_BITS = new LinkedHashMap<>();

    static {
        // names and bits are parallel arrays and must stay the same length, paired by index.
        String[] names = {"notify", "friends", "photos", "audio", "video", "stories", "pages", "status", "notes",
                "messages", "wall", "ads", "offline", "docs", "groups", "notifications", "stats", "email", "market"};
        int[] bits = {1, 2, 4, 8, 16, 64, 128, 1024, 2048, 4096, 8192, 32768, 65536, 131072, 262144, 524288,
                1048576, 4194304, 134217728};
        for (int i = 0; i < names.length; i++) {
            SCOPE_BITS.put(names[i], bits[i]);
        }
    }

    public UpdatePermissions(String userId) {
        super("account.getAppPermissions");
        addParam("user_id", userId);
    }

    @Override
    public List<String> parse(JSONObject response) throws Exception {
        int mask = response.getInt("response");
        List<String> scopes = new ArrayList<>();
        for (Map.Entry<String, Integer> scope : SCOPE_BITS.entrySet()) {
            // Each set bit with a table entry adds its name, e.g. mask 6 = 2 | 4 gives [friends,
            // photos]; bits with no entry add nothing.
            if ((mask & scope.getValue()) != 0) {
                scopes.add(scope.getKey());
            }
        }
        MRGSLog.vp("VK, permissions granted: " + scopes);
        return scopes;
    }
}
