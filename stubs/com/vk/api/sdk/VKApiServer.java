// Stand-in for the VK API servers behind the VK Android SDK: one small in-memory VK world (the signed-in
// account, its friends, who plays the app, app requests, wall posts, community memberships) that answers
// API methods with VK-shaped JSON, {"response": ...} or {"error": {"error_code", "error_msg"}}.
package com.vk.api.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKScope;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class VKApiServer {
    static final int ACCOUNT_ID = 1001;
    // Access-right bits as account.getAppPermissions reports them.
    private static final Map<String, Integer> SCOPE_BITS = new HashMap<>();
    static {
        int[] bits = {1, 2, 4, 8, 16, 64, 128, 1024, 2048, 4096, 8192, 32768, 65536, 131072, 262144, 524288,
                1048576, 4194304, 134217728};
        VKScope[] scopes = VKScope.values();
        for (int i = 0; i < scopes.length; i++) {
            SCOPE_BITS.put(scopes[i].name().toLowerCase(Locale.US), bits[i]);
        }
    }

    private static final Map<Integer, String[]> users = new LinkedHashMap<>(); // first, last, screen name, sex, bdate
    private static final Map<Integer, List<Integer>> friends = new HashMap<>();
    private static final Set<Integer> appUsers = new HashSet<>();
    private static final Map<Integer, Set<String>> memberships = new HashMap<>();
    private static final List<Object[]> appRequests = new ArrayList<>(); // id, from, to, type, text
    private static final List<Object[]> wall = new ArrayList<>(); // id, owner, from, message, attachments, friendsOnly
    private static int lastId;
    private static final String PHOTO_SERVER = "https://vk.com/images";

    private VKApiServer() {
    }

    /**
     * The VK world lives only in memory, so posts, requests and group joins are lost each time
     * reset runs. That happens when VK.initialize sees a new application context, which is not so
     * on VK's servers.
     */
    static synchronized void reset() {
        users.clear();
        friends.clear();
        appUsers.clear();
        memberships.clear();
        appRequests.clear();
        wall.clear();
        lastId = 0;
        addUser(ACCOUNT_ID, "Ivan", "Petrov", "ivan.petrov", 2, "12.4.1990", true);
        addUser(1002, "Anna", "Smirnova", "anna_sm", 1, "3.9.1994", true);
        addUser(1003, "Oleg", "Ivanov", "id1003", 2, "21.1", true);
        addUser(1004, "Maria", "Kuznetsova", "mkuz", 1, "", false);
        addUser(1005, "Pavel", "Sokolov", "id1005", 2, "", false);
        friends.put(ACCOUNT_ID, new ArrayList<>(Arrays.asList(1002, 1003, 1004)));
        friends.put(1002, new ArrayList<>(Arrays.asList(ACCOUNT_ID, 1005)));
        friends.put(1003, new ArrayList<>(Arrays.asList(ACCOUNT_ID)));
        friends.put(1004, new ArrayList<>(Arrays.asList(ACCOUNT_ID)));
        appRequests.add(new Object[]{++lastId, 1002, ACCOUNT_ID, "request", "Help me with the truck!"});
    }

    private static void addUser(int id, String first, String last, String screenName, int sex, String bdate, boolean app) {
        users.put(id, new String[]{first, last, screenName, String.valueOf(sex), bdate});
        if (app) {
            appUsers.add(id);
        }
    }

    /** The OAuth answer of a login to the account with the given comma list of access rights. */
    static synchronized Map<String, String> signIn(String scope) {
        if (users.isEmpty()) {
            reset();
        }
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format(Locale.US, "%02x", b));
        }
        Map<String, String> answer = new HashMap<>();
        answer.put("access_token", token.toString());
        answer.put("user_id", String.valueOf(ACCOUNT_ID));
        answer.put("expires_in", Arrays.asList(scope.split(",")).contains("offline") ? "0" : "86400");
        answer.put("created", String.valueOf(System.currentTimeMillis()));
        answer.put("scope", scope);
        return answer;
    }

    /**
     * Unlike VK's servers, this never checks the access_token string against the tokens that
     * signIn issued. The caller is identified only by the token's user id, and access rights come
     * only from its scope list.
     */
    static synchronized JSONObject call(String method, Map<String, String> params, VKAccessToken token) {
        if (users.isEmpty()) {
            reset();
        }
        int me = token.getUserId();
        try {
            switch (method) {
                case "users.get": {
                    JSONArray result = new JSONArray();
                    String ids = params.containsKey("user_ids") ? params.get("user_ids") : String.valueOf(me);
                    for (String id : ids.split(",")) {
                        Integer uid = findUser(id.trim());
                        if (uid == null) {
                            return error(113, "Invalid user id");
                        }
                        result.put(user(uid, params.get("fields")));
                    }
                    return response(result);
                }
                case "friends.get": {
                    Integer uid = params.containsKey("user_id") ? findUser(params.get("user_id")) : Integer.valueOf(me);
                    if (uid == null) {
                        return error(113, "Invalid user id");
                    }
                    return response(list(friendsOf(uid), params.get("fields") != null, params.get("fields")));
                }
                case "friends.getAppUsers":
                    return response(new JSONArray(friendsPlaying(me, true)));
                case "apps.getFriendsList": {
                    if (!token.getScopes().contains("friends")) {
                        return error(7, "Permission to perform this action is denied");
                    }
                    List<Integer> ids = friendsPlaying(me, "request".equals(params.get("type")));
                    if (params.containsKey("count")) {
                        ids = ids.subList(0, Math.min(ids.size(), Integer.parseInt(params.get("count"))));
                    }
                    return response(list(ids, "1".equals(params.get("extended")), params.get("fields")));
                }
                case "apps.sendRequest": {
                    Integer to = params.containsKey("user_id") ? findUser(params.get("user_id")) : null;
                    if (to == null) {
                        return error(100, "One of the parameters specified was missing or invalid: user_id is undefined");
                    }
                    if (!friendsOf(me).contains(to)) {
                        return error(15, "Access denied: user is not a friend");
                    }
                    String type = params.containsKey("type") ? params.get("type") : "request";
                    // The single lastId counter numbers both app requests and wall posts, across
                    // every wall. VK numbers posts per wall.
                    appRequests.add(new Object[]{++lastId, me, to, type, params.get("text")});
                    return response(lastId);
                }
                case "apps.deleteAppRequests": {
                    for (Iterator<Object[]> it = appRequests.iterator(); it.hasNext(); ) {
                        if (it.next()[2].equals(me)) {
                            it.remove();
                        }
                    }
                    return response(1);
                }
                case "wall.post": {
                    if (!token.getScopes().contains("wall")) {
                        return error(15, "Access denied: no access to call this method");
                    }
                    Integer owner = params.containsKey("owner_id") ? findUser(params.get("owner_id")) : Integer.valueOf(me);
                    if (owner == null || (owner != me && !friendsOf(me).contains(owner))) {
                        return error(214, "Access to adding post denied");
                    }
                    if (isEmpty(params.get("message")) && isEmpty(params.get("attachments"))) {
                        return error(100, "One of the parameters specified was missing or invalid: message is undefined");
                    }
                    wall.add(new Object[]{++lastId, owner, me, params.get("message"), params.get("attachments"),
                            "1".equals(params.get("friends_only"))});
                    return response(new JSONObject().put("post_id", lastId));
                }
                case "groups.isMember": {
                    String group = groupId(params.get("group_id"));
                    Integer uid = params.containsKey("user_id") ? findUser(params.get("user_id")) : Integer.valueOf(me);
                    if (group == null || uid == null) {
                        return error(group == null ? 125 : 113, group == null ? "Invalid group id" : "Invalid user id");
                    }
                    return response(groupsOf(uid).contains(group) ? 1 : 0);
                }
                case "groups.join":
                case "groups.leave": {
                    if (!token.getScopes().contains("groups")) {
                        return error(15, "Access denied: no access to call this method");
                    }
                    String group = groupId(params.get("group_id"));
                    if (group == null) {
                        return error(125, "Invalid group id");
                    }
                    if (method.equals("groups.join")) {
                        groupsOf(me).add(group);
                    } else {
                        groupsOf(me).remove(group);
                    }
                    return response(1);
                }
                case "account.getAppPermissions": {
                    Integer uid = params.containsKey("user_id") ? findUser(params.get("user_id")) : Integer.valueOf(me);
                    if (uid == null || uid != me) {
                        return error(15, "Access denied: no access to call this method");
                    }
                    int mask = 0;
                    for (String scope : token.getScopes()) {
                        Integer bit = SCOPE_BITS.get(scope);
                        mask |= bit == null ? 0 : bit;
                    }
                    return response(mask);
                }
                default:
                    // Any method not listed in this switch, even one that VK offers, gets error 3.
                    return error(3, "Unknown method passed");
            }
        } catch (NumberFormatException | JSONException e) {
            return error(100, "One of the parameters specified was missing or invalid: " + e.getMessage());
        }
    }

    private static Integer findUser(String idOrScreenName) {
        for (Map.Entry<Integer, String[]> user : users.entrySet()) {
            if (String.valueOf(user.getKey()).equals(idOrScreenName) || user.getValue()[2].equals(idOrScreenName)) {
                return user.getKey();
            }
        }
        return null;
    }

    private static List<Integer> friendsOf(int uid) {
        List<Integer> list = friends.get(uid);
        return list == null ? new ArrayList<Integer>() : list;
    }

    private static List<Integer> friendsPlaying(int uid, boolean playing) {
        List<Integer> result = new ArrayList<>();
        for (Integer friend : friendsOf(uid)) {
            if (appUsers.contains(friend) == playing) {
                result.add(friend);
            }
        }
        return result;
    }

    private static Set<String> groupsOf(int uid) {
        if (!memberships.containsKey(uid)) {
            memberships.put(uid, new HashSet<String>());
        }
        return memberships.get(uid);
    }

    /** Any positive community id (a leading minus, as in owner ids, is accepted) names an open group. */
    private static String groupId(String value) {
        if (value == null) {
            return null;
        }
        String id = value.startsWith("-") ? value.substring(1) : value;
        return id.matches("[1-9][0-9]*") ? id : null;
    }

    private static JSONObject list(List<Integer> ids, boolean asUsers, String fields) throws JSONException {
        JSONArray items = new JSONArray();
        for (Integer id : ids) {
            items.put(asUsers ? user(id, fields) : id);
        }
        return new JSONObject().put("count", ids.size()).put("items", items);
    }

    private static JSONObject user(int id, String fields) throws JSONException {
        String[] profile = users.get(id);
        JSONObject json = new JSONObject().put("id", id).put("first_name", profile[0]).put("last_name", profile[1]);
        if (fields == null) {
            return json;
        }
        // Only photo_*, screen_name, domain, sex and bdate are filled in. Any other field VK would
        // return is left out, and any name starting with photo_ gets a URL, even one VK does not
        // know.
        for (String field : fields.split(",")) {
            field = field.trim();
            if (field.startsWith("photo_")) {
                json.put(field, PHOTO_SERVER + "/u" + id + "_" + field.substring(6) + ".jpg");
            } else if (field.equals("screen_name") || field.equals("domain")) {
                json.put(field, profile[2]);
            } else if (field.equals("sex")) {
                json.put(field, Integer.parseInt(profile[3]));
            } else if (field.equals("bdate") && !profile[4].isEmpty()) {
                json.put(field, profile[4]);
            }
        }
        return json;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static JSONObject response(Object value) {
        try {
            return new JSONObject().put("response", value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
