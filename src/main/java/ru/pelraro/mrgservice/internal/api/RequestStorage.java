/*
 * Turns a list of HttpRequest into one JSON array in the app's private files directory and back.
 * write converts every request with toJson before writing the whole array; read rebuilds each
 * element with fromJson, then removes the file. Both methods lock the instance, so on one
 * RequestStorage a read never overlaps a write.
 */
package ru.pelraro.mrgservice.internal.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.pelraro.mrgservice.MRGSFileManager;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;

/**
 * Keeps unsent requests in one file across restarts. read() takes them out of the file, so a
 * request is loaded by one start only.
 */
public final class RequestStorage {

    private static final String FILE_NAME = "mrgs_requests.json";

    /**
     * These are the keys of each stored object. Files already on disk are read with these same
     * names, so renaming one drops that field from older entries, and a missing url makes fromJson
     * throw.
     */
    private static final String J_URL = "url";
    private static final String J_HEADERS = "headers";
    private static final String J_CONTENT_TYPE = "contentType";
    private static final String J_BODY = "body";
    private static final String J_PERSISTENT = "persistent";
    private static final String J_SENDING_PARAMS = "sendingParams";

    private File file() {
        return new File(MRGService.getAppContext().getFilesDir(), FILE_NAME);
    }

    /**
     * Never null: a missing or unreadable file gives an empty list.
     */
    public synchronized List<HttpRequest> read() {
        List<HttpRequest> result = new ArrayList<>();
        File file = file();
        byte[] data = MRGSFileManager.readFile(file);
        // A null from readFile counts as nothing stored, and the file is left alone.
        if (data == null) {
            return result;
        }
        // An element that fails to parse ends the loop. Requests already rebuilt are kept and the
        // rest are dropped, since the file is removed below either way.
        try {
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                result.add(fromJson(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            MRGSLog.error("RequestStorage couldn't read requests", e);
        }
        file.delete();
        return result;
    }

    public synchronized void write(List<HttpRequest> requests) throws IOException {
        JSONArray array = new JSONArray();
        // Every request is converted before anything is written, so a conversion failure leaves
        // the old file as it was. An empty list writes "[]".
        try {
            for (HttpRequest request : requests) {
                array.put(toJson(request));
            }
        } catch (Exception e) {
            throw new IOException("Couldn't convert requests", e);
        }
        MRGSFileManager.writeFile(array.toString().getBytes(StandardCharsets.UTF_8), file());
    }

    private static JSONObject toJson(HttpRequest request) throws Exception {
        JSONObject json = new JSONObject();
        json.put(J_URL, request.url().toString());
        json.put(J_HEADERS, new JSONObject(request.headers()));
        json.put(J_PERSISTENT, request.persistent());
        // The body is drained into memory and kept as UTF-8 text next to its content type.
        if (request.body() != null) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            request.body().writeTo(body);
            json.put(J_CONTENT_TYPE, request.body().contentType().toString());
            json.put(J_BODY, body.toString("UTF-8"));
        }
        if (request.sendingParams() != null) {
            json.put(J_SENDING_PARAMS, request.sendingParams().asJsonString());
        }
        return json;
    }

    private static HttpRequest fromJson(JSONObject json) throws Exception {
        // getString throws if url is absent, and a missing persistent flag reads as false.
        HttpRequest.Builder builder = new HttpRequest.Builder()
                .url(json.getString(J_URL))
                .persistent(json.optBoolean(J_PERSISTENT));
        JSONObject headers = json.optJSONObject(J_HEADERS);
        if (headers != null) {
            // Each header value must be a string, or getString throws and this element fails.
            for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                String key = keys.next();
                builder.header(key, headers.getString(key));
            }
        }
        // A body key needs the contentType key as well, and the body is restored through post().
        if (json.has(J_BODY)) {
            builder.post(HttpRequest.Body.create(MediaType.parse(json.getString(J_CONTENT_TYPE)), json.getString(J_BODY)));
        }
        if (json.has(J_SENDING_PARAMS)) {
            MRGSMap sendingParams = MRGSJson.mapWithString(json.getString(J_SENDING_PARAMS));
            builder.sendingParams(sendingParams);
        }
        return builder.build();
    }
}
