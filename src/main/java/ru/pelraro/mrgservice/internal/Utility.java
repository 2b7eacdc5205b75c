/*
 * Static, stateless helpers for URL and Bundle handling and for Facebook Graph and login URLs.
 * parseResponseUri splits a redirect URL into its query and fragment and runs both through
 * parseUrlQueryString. That method decodes each pair and gathers indexed keys into string lists.
 * The remaining methods build Facebook URLs and users, encode and decode URL text, and check
 * whether any installed browser offers a Custom Tabs service.
 */
package ru.pelraro.mrgservice.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class Utility {

    /**
     * Matches keys like "ids[0]" and "ids[10]", with an index of any number of digits.
     */
    private static final Pattern arrayPattern = Pattern.compile("(\\w+)(\\[\\d+\\])");

    /**
     * Retrieve a bundle from the specified url's query and fragment strings
     */
    public static Bundle parseResponseUri(String url) {
        Uri u = Uri.parse(url);

        Bundle b = parseUrlQueryString(u.getQuery());
        // Fragment values are added last, so they replace query values with the same key;
        // "?a=1#a=2" yields a set to "2".
        b.putAll(parseUrlQueryString(u.getFragment()));
        return b;
    }

    /**
     * Parse a url query string or fragment and return a bundle
     */
    public static Bundle parseUrlQueryString(String query) {
        Bundle b = new Bundle();
        // Null or empty input yields an empty Bundle.
        if (!MRGSStringUtils.isEmpty(query)) {
            String array[] = query.split("&");
            Map<String, ArrayList<String>> temp = new HashMap<>();
            for (String parameter : array) {
                // Each pair is split on every '=', so a value that contains '=' gives more than
                // two parts and the pair is skipped. "flag" or "flag=" gives one part and stores
                // an empty string.
                String v[] = parameter.split("=");
                try {
                    if (v.length == 2) {
                        String key = URLDecoder.decode(v[0], UTF8);
                        String value = URLDecoder.decode(v[1], UTF8);
                        Matcher matcher = arrayPattern.matcher(key);
                        if (matcher.matches()) {
                            // The index is dropped and values keep the order in which they appear;
                            // "ids[1]=b&ids[0]=a" gives ids = [b, a].
                            String arrayKey = matcher.group(1);
                            ArrayList<String> arrayList = temp.get(arrayKey);
                            if (arrayList == null) {
                                arrayList = new ArrayList<String>();
                            }
                            arrayList.add(value);
                            temp.put(arrayKey, arrayList);
                        } else {
                            b.putString(key, value);
                        }
                    } else if (v.length == 1) {
                        b.putString(URLDecoder.decode(v[0], UTF8), "");
                    }
                } catch (UnsupportedEncodingException e) {
                    MRGSLog.error(e);
                }
            }

            // Lists are stored after the scalar keys, so a list replaces a plain value with the
            // same name.
            if (!temp.isEmpty()) {
                for (Map.Entry<String, ArrayList<String>> entry : temp.entrySet()) {
                    b.putStringArrayList(entry.getKey(), entry.getValue());
                }
            }
        }
        return b;
    }

    /**
     * This method tries to find and parse given value from {@link Bundle}
     *
     * @param bundle Bundle with data
     * @param key    key name
     * @return value that attach to the given key or 0L if cannot found
     */
    public static long getBundleLong(Bundle bundle, String key) {
        if (bundle == null) {
            return 0;
        }
        Object v = bundle.get(key);
        // Only Long values and numeric Strings are read; "42" gives 42, while "4x" or an Integer
        // value gives 0.
        if (v instanceof Long) {
            return (Long) v;
        } else if (v instanceof String) {
            try {
                return Long.parseLong((String) v);
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public static MRGSUser parseUserInfo(MRGSMap collection, boolean useAlternateHost) {
        // Builds a Facebook user from Graph-style fields, each one an empty string when missing.
        // The avatar URL is built from user.userId().
        MRGSUser user = new MRGSUser(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkFacebook);

        user.setId((String) collection.get("id", ""));
        user.setName("", (String) collection.get("name", ""), (String) collection.get("first_name", ""), (String) collection.get("last_name", ""), (String) collection.get("middle_name", ""));
        user.setBirthDate((String) collection.get("birthday", ""));
        user.setGender((String) collection.get("gender", ""));
        user.setAvatar(getAvatarUrl(user.userId(), useAlternateHost));

        return user;
    }

    public static String getRedirectUrl(String applicationId) {
        return String.format("fb%s://authorize", applicationId);
    }

    public static String getActionViewUrl(String applicationId) {
        return String.format("fbconnect://cct.%s", applicationId);
    }

    public static String getAvatarUrl(String graphId, boolean useAlternateHost) {
        return getAvatarUrl(graphId, 0, 0, useAlternateHost);
    }

    public static String getAvatarUrl(String graphId, int width, int height, boolean useAlternateHost) {
        String host;
        if (useAlternateHost) {
            host = "https://graph.fb.gg";
        } else {
            host = "https://graph.facebook.com";
        }

        String graphVersion = "v11.0";
        // Size parameters are added only when width or height is non-zero. Id 42 with no size ends
        // in "/v11.0/42/picture", while width 100 and height 0 append "?width=100&height=0".
        // Locale.US keeps the %d digits ASCII in every device locale.
        if (width == 0 && height == 0) {
            return String.format(Locale.US, "%s/%s/%s/picture", host, graphVersion, graphId);
        } else {
            return String.format(Locale.US, "%s/%s/%s/picture?width=%d&height=%d", host, "v11.0", graphId, width, height);
        }
    }

    public static String encodeUrl(String url) {
        try {
            // Uses form encoding, so a space becomes "+"; if the charset is unsupported, the input
            // is returned unchanged.
            return URLEncoder.encode(url, UTF8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    public static String decodeUrl(String url) {
        try {
            // Turns "+" into a space and decodes %XX escapes; on failure it returns the input as
            // given.
            return URLDecoder.decode(url, UTF8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    public static Uri buildUri(String authority, String path, Bundle parameters) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority(authority);
        builder.path(path);
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                // Only String values become query parameters; values of other types are skipped,
                // and a null Bundle gives a URI with no query.
                Object parameter = parameters.get(key);
                if (parameter instanceof String) {
                    builder.appendQueryParameter(key, (String) parameter);
                }
            }
        }
        return builder.build();
    }

    public static boolean isCustomTabSupported(Context context) {
        MRGSLog.function();

        PackageManager packageManager = context.getPackageManager();

        // Lists the activities that can view a browsable http URL, which are the installed
        // browsers, then keeps those whose package also exposes a Custom Tabs service.
        Intent intent = new Intent().setAction(Intent.ACTION_VIEW).addCategory("android.intent.category.BROWSABLE").setData(Uri.fromParts("http", "", null));
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);

        List<ResolveInfo> supportApps = new ArrayList<>();
        for (ResolveInfo info : resolveInfos) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                MRGSLog.vp("MRGSAuthentication found an application supported custom tabs " + info.activityInfo.packageName);
                supportApps.add(info);
            }
        }
        MRGSLog.vp("MRGSAuthentication total found applications: " + supportApps.size());

        // True when at least one browser qualifies; the matching list itself is only logged.
        return !supportApps.isEmpty();
    }

    private static final String UTF8 = "UTF-8";

    private static final String[] CHROME_PACKAGES = {"com.android.chrome", "com.chrome.beta", "com.chrome.dev"};
}
