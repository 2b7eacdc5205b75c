// Stand-in for the Facebook cloud-gaming session and its Graph data (no SDK class of its own): a
// small in-memory user set with friendships and app installs, the player signed in to the cloud
// session, the tokens issued to them, and Graph-style answers ("me", "<id>", "me/friends", and
// "me/apprequests" and DELETE "<request id>" over the server's request data) worked out from that
// set, for a Graph stand-in server to hand back for graph.fb.gg requests.
package com.facebook.gamingservices.cloudgaming;

import com.facebook.AccessToken;
import com.facebook.FacebookException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class CloudPlayers {
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static final Map<String, String[]> users = new LinkedHashMap<>(); // id -> first, last
    private static final Map<String, Set<String>> friends = new HashMap<>();
    private static final Set<String> appUsers = new LinkedHashSet<>();
    private static final Map<String, String> tokens = new HashMap<>(); // token -> user id
    private static String player = "1001";

    static {
        addUser("1001", "Anna", "Petrova", true);
        addUser("1002", "Boris", "Orlov", true);
        addUser("1003", "Clara", "Nowak", false);
        addUser("1004", "Dmitri", "Volkov", true);
        befriend("1001", "1002");
        befriend("1001", "1003");
        befriend("1002", "1004");
    }

    private CloudPlayers() {
    }

    private static void addUser(String id, String first, String last, boolean playsTheApp) {
        users.put(id, new String[]{first, last});
        friends.put(id, new LinkedHashSet<String>());
        if (playsTheApp) {
            appUsers.add(id);
        }
    }

    private static void befriend(String a, String b) {
        friends.get(a).add(b);
        friends.get(b).add(a);
    }

    /** Test control: the player the cloud session holds (one of 1001..1004), or null for no session. */
    public static synchronized void signIn(String userId) {
        player = userId;
        CloudGameLoginHandler.runningInCloud = false;
        AccessToken.setCurrentAccessToken(null);
    }

    static synchronized AccessToken issueToken() {
        if (player == null) {
            throw new FacebookException("Cloud session is not available: no player signed in");
        }
        String token = "GG" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, player);
        return new AccessToken(token, player, Arrays.asList("public_profile", "user_friends"),
                new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
    }

    /** Friends of the user who play the app, or who don't. */
    public static synchronized List<String> friendsOf(String userId, boolean playingTheApp) {
        List<String> result = new ArrayList<>();
        Set<String> own = friends.get(userId);
        if (own != null) {
            for (String id : own) {
                if (appUsers.contains(id) == playingTheApp) {
                    result.add(id);
                }
            }
        }
        return result;
    }

    public static synchronized boolean isUser(String userId) {
        return users.containsKey(userId);
    }

    /**
     * The Graph answer for a request of the (URL-decoded) path with this token: a user for "me" or
     * "<id>", the friends who play the app for "me/friends", the player's requests for
     * "me/apprequests", and for a DELETE the removal of one of the player's requests, both from the
     * given requests (id -> from, to, message); else {"error": text}.
     */
    public static synchronized JSONObject graph(String accessToken, String method, String path,
                                                Map<String, String[]> requests) {
        try {
            String me = tokens.get(accessToken);
            if (me == null) {
                return new JSONObject().put("error", "Invalid OAuth access token");
            }
            if ("DELETE".equals(method)) {
                String[] request = requests.get(path);
                if (request == null || !(me.equals(request[0]) || me.equals(request[1]))) {
                    return new JSONObject().put("error", "Unknown request: " + path);
                }
                requests.remove(path);
                return new JSONObject().put("success", true);
            }
            if ("me/apprequests".equals(path)) {
                JSONArray data = new JSONArray();
                for (Map.Entry<String, String[]> request : requests.entrySet()) {
                    if (me.equals(request.getValue()[1])) {
                        data.put(new JSONObject().put("id", request.getKey())
                                .put("from", user(request.getValue()[0]))
                                .put("to", user(me))
                                .put("message", request.getValue()[2]));
                    }
                }
                return new JSONObject().put("data", data);
            }
            if ("me/friends".equals(path)) {
                JSONArray data = new JSONArray();
                for (String id : friendsOf(me, true)) {
                    data.put(user(id));
                }
                return new JSONObject().put("data", data)
                        .put("summary", new JSONObject().put("total_count", friends.get(me).size()));
            }
            String id = "me".equals(path) ? me : path;
            if (!users.containsKey(id)) {
                return new JSONObject().put("error", "Unsupported get request: " + path);
            }
            return user(id);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized JSONObject user(String id) throws JSONException {
        String[] name = users.get(id);
        return new JSONObject()
                .put("id", id)
                .put("name", name[0] + " " + name[1])
                .put("first_name", name[0])
                .put("last_name", name[1]);
    }
}
