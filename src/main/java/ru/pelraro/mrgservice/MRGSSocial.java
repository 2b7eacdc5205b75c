package ru.pelraro.mrgservice;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.MediaType;

/**
 * Reports the user's social activity (logins, profiles, friend counts, invites) to the MRGS
 * service through the transfer queue. Before the service has started a report is only logged.
 */
public final class MRGSSocial {

    private MRGSSocial() {
    }

    public static void onLogin(String network) {
        Bundle params = new Bundle();
        params.putString("network", network);
        send("login", params);
    }

    /**
     * @param userInfo the user's MRGSUser.toBundle plus the auth info's toBundle
     */
    public static void setUserInfo(Bundle userInfo) {
        // Keys are sent exactly as they are in the bundle.
        send("user", userInfo);
    }

    public static void setFriends(String network, int count, Bundle extra) {
        // Copies extra, so the caller's bundle is not changed. The network and count keys override
        // the same keys in extra.
        Bundle params = new Bundle(extra);
        params.putString("network", network);
        params.putInt("count", count);
        send("friends", params);
    }

    public static void onInvite(String network, int count) {
        Bundle params = new Bundle();
        params.putString("network", network);
        params.putInt("count", count);
        send("invite", params);
    }

    private static void send(String action, Bundle params) {
        // Reports made before the service starts are dropped, not queued for later.
        if (!MRGService.isInitialized()) {
            MRGSLog.d("MRGSSocial " + action + " is not sent: the service is not started");
            return;
        }
        Map<String, Object> body = new HashMap<>();
        for (String key : params.keySet()) {
            // Bundle values go into the JSON as they are, so only types JSONObject can write
            // serialize cleanly.
            body.put(key, params.get(key));
        }
        TransferManager.addRequestToBuffer(new HttpRequest.Builder()
                .url(MRGService.getMRGSHost().social(MRGSApplication.instance().getAppId(), action))
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, new JSONObject(body).toString()))
                .persistent(true)
                .build());
    }
}
