/*
 * Turns an HttpRequest into a nested map for transfer. An action name is taken from the URL path,
 * and the query string is parsed into pairs; both go into the GET map. The JSON body is parsed
 * into the POST map, and an array body is kept only for one action. Non-JSON, empty or unparseable
 * bodies become an empty map.
 */
package ru.pelraro.mrgservice.utils;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.MediaType;

/**
 * Converts an HttpRequest into the nested map form params.GET / params.POST (and
 * params.SENDING_PARAMS when the request carries them).
 */
public final class TransferUtils {

    private static final String KEY_ACTION = "action";
    private static final String KEY_PARAMS = "params";
    private static final String KEY_GET = "GET";
    private static final String KEY_POST = "POST";
    private static final String KEY_SENDING_PARAMS = "SENDING_PARAMS";

    private TransferUtils() {
    }

    public static MRGSMap toMRGSMap(HttpRequest request) {
        // action
        MRGSMap params = new MRGSMap();
        params.put(KEY_ACTION, retrieveAction(request.url()));

        // query
        params.putAll(retrieveQuery(request.url()));

        // body
        MRGSMap body = new MRGSMap();
        // Action and query pairs share one map, and putAll runs after the action is stored, so a
        // query key named "action" replaces the derived action.
        body.put(KEY_GET, params);
        // POST is always present, as an empty map when there is no usable body.
        body.put(KEY_POST, retrieveBody(request));
        if (request.sendingParams() != null) {
            body.put(KEY_SENDING_PARAMS, request.sendingParams());
        }

        return new MRGSMap(KEY_PARAMS, body);
    }

    /*default*/ static String retrieveAction(URL url) {
        // Example: path "/a/b/c/d" splits into ["", "a", "b", "c", "d"]; the first three elements
        // are dropped and "c" and "d" are joined with "_", giving "c_d". Path "/a/b" gives only
        // three elements and so an empty action.
        String[] split = url.getPath().split("/");
        if (split.length <= 3) {
            return "";
        }

        split = Arrays.copyOfRange(split, 3, split.length);
        return MRGSStringUtils.join("_", split);
    }

    private static Map<Object, Object> retrieveQuery(URL url) {
        Map<Object, Object> query = new MRGSMap();
        String queryString = url.getQuery();
        if (MRGSStringUtils.isNotEmpty(queryString)) {
            String[] params = queryString.split("&");
            for (String pair : params) {
                // Pairs are not URL-decoded. A pair with nothing after "=" gets an empty value.
                String[] keyValue = pair.split("=", -1);
                // With a pair like "k=v=w", the key is "k" and the value is "v"; the part after
                // the second "=" is dropped.
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        return query;
    }

    private static MRGSMap retrieveBody(HttpRequest request) {
        HttpRequest.Body body = request.body();
        if (body == null) {
            return new MRGSMap();
        }

        if (body.contentType() != MediaType.APPLICATION_JSON) {
            // TODO support only json yet
            return new MRGSMap();
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            body.writeTo(baos);
            String bodyJson = baos.toString("utf-8");

            if (MRGSStringUtils.isEmpty(bodyJson)) {
                return new MRGSMap();
            }

            // The format is chosen by the first character alone, with no trimming, so a body
            // starting with whitespace yields an empty map.
            if (bodyJson.startsWith("{")) {
                return MRGSJson.mapWithString(bodyJson);
            } else if (bodyJson.startsWith("[")) {
                return parseArray(retrieveAction(request.url()), MRGSJson.listWithString(bodyJson));
            }
        } catch (Exception e) {
            MRGSStreamUtils.closeSilently(baos);
        }

        return new MRGSMap();
    }

    private static MRGSMap parseArray(String action, MRGSList list) {
        // Only this action wraps an array body under "metrics"; an array body sent to any other
        // action yields an empty map.
        if (("event_metrics_add").equals(action)) {
            return new MRGSMap("metrics", list);
        }
        return new MRGSMap();
    }
}
