/*
 * Supports the MyGames purchase flow in two ways. retrieveMyGamesAuthToken finds the MyGames token
 * through a credentials provider that is loaded by reflection, so the code still runs when that
 * class is absent. makeMarketLink builds a signed market URL: it merges the original URL's query
 * parameters with the app, user and platform fields, the optional device, locale and version
 * fields, and a timestamp, then formats them as a query and appends an md5 hash.
 */
package ru.pelraro.mrgservice.mygames;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSDefine;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSReflection;
import ru.pelraro.mrgservice.internal.functions.Provider;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public final class BillingUtils {

    private static final String NETWORK_MY_GAMES = "mygames";

    private static final String SOCIALS_PROVIDER = "ru.pelraro.mrgservice.internal.CredentialsProvider";

    private static final String J_NETWORK = "network";
    private static final String J_TOKEN = "token";

    /**
     * Returns the token of the first account whose network is "mygames". It returns null when the
     * class is missing, when the provider is null, when no such account exists, or when any step
     * throws, such as a ClassCastException from the unchecked casts.
     */
    public static String retrieveMyGamesAuthToken() {
        try {
            // the mygames environment not available
            if (!MRGSReflection.isClassExists(SOCIALS_PROVIDER)) {
                return null;
            }

            // get the credentials provider instance
            Provider provider = (Provider) MRGSReflection.createDeclaredInstance(SOCIALS_PROVIDER).getOriginalInstance();

            if (provider == null) {
                return null;
            }

            // get all the social accounts
            List<Map<String, String>> accounts = (List<Map<String, String>>) provider.get();

            // need to check if we have the connected mygames account
            for (Map<String, String> account : accounts) {
                if (NETWORK_MY_GAMES.equals(account.get(J_NETWORK))) {
                    return account.get(J_TOKEN);
                }
            }

        }
        catch (Throwable th) {}

        return null;
    }

    static String makeMarketLink(Bundle data) {
        // extract data from the intent
        String marketUrl = data.getString("market_url");
        // All fields come from the bundle as strings, and a missing key gives null.
        String appId = data.getString("app_id");
        String userId = data.getString("user_id");
        String developerPayload = data.getString("developer_payload");
        String accessToken = data.getString("mygames_auth_token");
        String deviceId = data.getString("device_id");
        String country = data.getString("country");
        String language = data.getString("language");
        String appVersion = data.getString("app_version_name");
        String appBuild = data.getString("app_version_code");

        // parse original market url
        Uri uri = Uri.parse(marketUrl);
        MRGSMap params = new MRGSMap();

        // add all previous market parameters
        for (String key : uri.getQueryParameterNames()) {
            // Copies the original URL's query parameters first, so the parameters put afterwards
            // are added after them.
            params.put(key, uri.getQueryParameter(key));
        }

        // add custom parameters
        params.put("appId", appId);
        // appId, userId and platform are put without any check, while the later fields are added
        // only when they are not empty.
        params.put("userId", userId);
        params.put("platform", "Android");

        if (MRGSStringUtils.isNotEmpty(developerPayload)) {
            params.put("developerPayload", developerPayload);
        }

        if (MRGSStringUtils.isNotEmpty(accessToken)) {
            params.put("mygamesAccessToken", accessToken);
        }

        if (MRGSStringUtils.isNotEmpty(deviceId)) {
            params.put("deviceId", deviceId);
        }

        if (MRGSStringUtils.isNotEmpty(country)) {
            params.put("country", country);
        }

        if (MRGSStringUtils.isNotEmpty(language)) {
            params.put("language", language);
        }

        if (MRGSStringUtils.isNotEmpty(appVersion)) {
            params.put("appVersion", appVersion);
        }

        if (MRGSStringUtils.isNotEmpty(appBuild)) {
            params.put("appBuild", appBuild);
        }

        // The timestamp changes the query on every call, so every link and its hash differ.
        // Everything after the first '?' of the original URL is replaced by the rebuilt query, so
        // for example "base?a=1" becomes "base?<query>&hash=<md5>".
        params.put("t", MRGS.timeUnix());

        // convert all params to url string
        String query = MRGS.formatForHTTP(params, null);

        // create the sign
        String hash = getHash(query);

        // create the url
        return marketUrl.split("\\?")[0] + "?" + query + "&" + "hash" + "=" + hash;
    }

    /**
     * Joins the query, a defined server string and the app secret with '&' and returns the md5 of
     * the result. The hash covers the query exactly as it is sent, so the query must not change
     * after hashing.
     */
    private static String getHash(String query) {
        return MRGS.md5(String.format("%s&%s&%s",
                query,
                MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT),
                MRGSApplication.instance().getAppSecret()));
    }
}
