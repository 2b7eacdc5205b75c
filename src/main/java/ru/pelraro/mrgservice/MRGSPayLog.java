/*
 * log writes each line to the debug log and to a buffer that keeps only the newest entries, each a
 * JSON object with time, tag and text. sendToServer adds the error as a last line, takes the
 * buffer as a JSON array and clears it, then queues a POST with TransferManager.
 */
package ru.pelraro.mrgservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.MediaType;

/**
 * The payment log: billing steps worth keeping. On a purchase failure the lines gathered so far
 * go to the server with the error, as an event batch.
 */
final class MRGSPayLog {
    private static final MRGSPayLog self = new MRGSPayLog();
    /**
     * The 51st line pushes out the oldest, so at most 50 stay, including the error line added on
     * send.
     */
    private static final int MAX_LINES = 50;

    private final List<JSONObject> lines = new ArrayList<>();

    static MRGSPayLog instance() {
        return self;
    }

    static void log(String tag, String message) {
        MRGSLog.d("MRGSPayLog " + tag + ": " + message);
        self.add(tag, message);
    }

    static void log(String tag, String message, MRGSPurchaseItem item) {
        // Message "buy" with sku "gold" becomes "buy (sku: gold)"; a null item leaves the message
        // unchanged.
        log(tag, message + (item != null ? " (sku: " + item.getSku() + ")" : ""));
    }

    private synchronized void add(String tag, String text) {
        try {
            lines.add(new JSONObject().put("time", MRGS.timeUnix()).put("tag", tag).put("text", text));
        } catch (JSONException e) {
            MRGSLog.error("MRGSPayLog", e);
        }
        if (lines.size() > MAX_LINES) {
            lines.remove(0);
        }
    }

    void sendToServer(String errorText) {
        add("error", errorText);
        JSONArray batch;
        // Copying and clearing in one block means a line logged meanwhile lands in this batch or
        // the next one, never both.
        synchronized (this) {
            batch = new JSONArray(lines);
            lines.clear();
        }
        String appId = MRGSApplication.instance().getAppId();
        TransferManager.addRequestToBuffer(new HttpRequest.Builder()
                .url(MRGService.getMRGSHost().events(appId, "/event/paylog/"))
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, batch.toString()))
                .build());
    }
}
