/*
 * Base for Graph API calls. It builds a URL from path segments and query parameters, sends it with
 * MRGSRestClient on a background thread, and passes a parsed JSON map or list, or an MRGSError, to
 * a callback. The constructor adds the access token and the first path, and subclasses may add
 * more through addPath and addParam before execute. The token also picks the host, game or
 * default. Callbacks run on the background thread, and subclasses that need the UI thread post to
 * it themselves.
 */
package ru.pelraro.mrgservice.facebook.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.facebook.mobile.data.Token;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class GraphRequest {

    public interface RequestListCallback {
        void onSuccess(MRGSList data);
        void onError(MRGSError error);
    }

    public interface RequestMapCallback {
        void onSuccess(MRGSMap data);
        void onError(MRGSError error);
    }

    public static final int ERROR_API = 4;

    public static final String DEFAULT_URL = "https://graph.facebook.com";
    public static final String GAME_URL = "https://graph.fb.gg";

    public static final String GRAPH_API_VERSION = "v11.0";

    /**
     * Kept in insertion order; each entry is already URL-encoded when it is added.
     */
    private final LinkedList<String> pathComponents = new LinkedList<>();
    /**
     * Pairs of key and value, both URL-encoded; duplicates are kept and written out in order.
     */
    private final LinkedList<MRGSPair<String, String>> params = new LinkedList<>();

    protected final Token token;

    public GraphRequest(Token token, String path) {
        this.token = token;
        // The token is URL-encoded like every other parameter, so characters such as '+' or '/' in
        // it cannot split the query string.
        addParam("access_token", token.getAccessToken());
        addPath(path);
    }

    protected void addPath(String path) {
        try {
            // Each segment of a path is encoded and its "/" separators are kept, so "me/friends"
            // stays "me/friends".
            pathComponents.add(URLEncoder.encode(path, "UTF-8").replace("%2F", "/"));
        } catch (UnsupportedEncodingException e) {
            // On an encoding failure the segment is logged and dropped; Java guarantees the UTF-8
            // charset, so this branch is not expected to run.
            MRGSLog.error(e);
        }
    }

    protected void addParam(String key, String value) {
        try {
            params.add(new MRGSPair<>(
                URLEncoder.encode(key, "UTF-8"),
                URLEncoder.encode(value, "UTF-8")
            ));
        } catch (UnsupportedEncodingException e) {
            MRGSLog.error(e);
        }
    }

    /**
     * Example: a game-login token with path 'me/friends' yields GAME_URL +
     * '/v11.0/me/friends?access_token=' + token; any other token puts DEFAULT_URL first instead.
     */
    private String createGraphPath() {
        List<String> strings = new ArrayList<>(pathComponents.size() + 1);
        strings.add(token.isGameLogin() ? GAME_URL : DEFAULT_URL);
        strings.add(GRAPH_API_VERSION);
        strings.addAll(pathComponents);

        return MRGSStringUtils.join(strings, "/") + joinParams();
    }

    private String joinParams() {
        // With no parameters the URL gets no '?' at all.
        if (params.isEmpty()) return "";

        StringBuilder url = new StringBuilder("?");

        for (Iterator<MRGSPair<String, String>> iterator = params.iterator(); iterator.hasNext(); ) {
            MRGSPair<String, String> pair = iterator.next();
            // Locale.US keeps the output independent of the device locale, and '&' goes only
            // between pairs, giving for example '?a=1&b=2'.
            url.append(String.format(Locale.US,"%s=%s", pair.first, pair.second));
            if (iterator.hasNext()) url.append("&");
        }

        return url.toString();
    }

    private MRGSRestClient createRequest() {
        MRGSRestClient http = new MRGSRestClient(createGraphPath());

        http.setConnectionTimeout(5000);
        http.setSocketTimeout(5000);

        return http;
    }

    // Execute map
    public void execute(final RequestMapCallback callback, final MRGSRestClient.RequestMethod requestMethod) {
        // The network call, the parsing and the callback all run on this background thread.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                final MRGSPair<String, MRGSError> pair = executeRequest(requestMethod);

                if (pair.second != null) {
                    callback.onError(pair.second);
                } else {
                    // A body that MRGSJson cannot read as a map is reported as 'Can not decode
                    // response'.
                    final Optional<MRGSMap> result = parseObjectResponse(pair.first);

                    if (result.isPresent()) {
                        callback.onSuccess(result.get());
                    } else {
                        callback.onError(new MRGSError(-1, "Can not decode response"));
                    }
                }
            }
        });
    }

    // Execute list
    public void execute(final RequestListCallback callback, final MRGSRestClient.RequestMethod requestMethod) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                final MRGSPair<String, MRGSError> pair = executeRequest(requestMethod);

                if (pair.second != null) {
                    callback.onError(pair.second);
                } else {
                    final Optional<MRGSList> result = parseListResponse(pair.first);

                    if (result.isPresent()) {
                        callback.onSuccess(result.get());
                    } else {
                        callback.onError(new MRGSError(-1, "Can not decode response"));
                    }
                }
            }
        });
    }

    // Execute
    private MRGSPair<String, MRGSError> executeRequest(MRGSRestClient.RequestMethod requestMethod) {
        int reachability = MRGSDevice.instance().getReachability();

        // An offline device fails at once with ERROR_NO_CONNECTION, without opening a connection.
        if (reachability > MRGSDevice.NOT_REACHABLE) {
            try {

                MRGSRestClient http = createRequest();
                http.Execute(requestMethod);

                if (http.getResponseCode() == 200) {
                    final String response = http.getResponse();

                    // A 200 response with an empty body counts as an error, not as an empty
                    // result.
                    if (MRGSStringUtils.isEmpty(response)) {
                        return new MRGSPair<>(null, new MRGSError(-1, "Data is empty"));
                    } else {
                        // A 200 body can still carry a Graph error, so it is checked for an
                        // 'error' key before it is returned as data.
                        final Optional<MRGSError> error = tryParseAsError(response);

                        if (error.isPresent()) {
                            return new MRGSPair<>(null, error.get());
                        } else {
                            return new MRGSPair<>(response, null);
                        }
                    }
                } else {
                    // A non-200 result caused by a timeout is reported the same way as having no
                    // network; any other status, for example 500, becomes an error whose code is
                    // that status.
                    if (http.isTimeout()) {
                        return new MRGSPair<>(null, new MRGSError(MRGSAuthenticationModule.ERROR_NO_CONNECTION, "No connection"));
                    } else {
                        return new MRGSPair<>(null, new MRGSError(http.getResponseCode(), "HTTP Response error"));
                    }
                }

            } catch (Throwable e) {
                // Every exception, including one thrown while parsing, becomes a -1 error carrying
                // its message.
                return new MRGSPair<>(null, new MRGSError(-1, e.getMessage()));
            }
        } else {
            return new MRGSPair<>(null, new MRGSError(MRGSAuthenticationModule.ERROR_NO_CONNECTION, "No connection"));
        }
    }

    // Parsing
    private Optional<MRGSError> tryParseAsError(String rawResponse) {
        MRGSMap data = MRGSJson.mapWithString(rawResponse);

        // A body that does not parse as a map, or that has no 'error' key, is not treated as an
        // error.
        if (data != null && data.containsKey("error")) {
            return Optional.of(new MRGSError(MRGSAuthenticationModule.ERROR_API, (String)data.get("error")));
        } else {
            return Optional.empty();
        }
    }

    private Optional<MRGSMap> parseObjectResponse(String rawResponse) {
        return Optional.ofNullable(MRGSJson.mapWithString(rawResponse));
    }

    private Optional<MRGSList> parseListResponse(String rawResponse) {
        return Optional.ofNullable(MRGSJson.listWithString(rawResponse));
    }

}
