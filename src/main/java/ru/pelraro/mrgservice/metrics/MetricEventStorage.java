/*
 * Keeps pending metric events as one JSON array string in private SharedPreferences. Every method
 * rereads the whole array, and all of them are synchronized, so an add can't slip between the read
 * and the removal in readAndClear.
 */
package ru.pelraro.mrgservice.metrics;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSLog;

/**
 * Metrics waiting to be sent, kept in prefs so they outlive the process.
 */
final class MetricEventStorage {

    private static final String PREF_NAME = "mrgs.metrics";
    private static final String KEY_EVENTS = "events";

    private final SharedPreferences prefs;

    MetricEventStorage(Context context) {
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    synchronized void addEvent(MetricEvent event) {
        JSONArray events = read();
        events.put(event.toJson());
        // apply() updates the in-memory prefs at once and writes to disk later.
        prefs.edit().putString(KEY_EVENTS, events.toString()).apply();
    }

    synchronized int getCount() {
        return read().length();
    }

    synchronized List<MetricEvent> readAndClear() {
        JSONArray events = read();
        // Cleared before the events are handed back, so afterwards they are held only in the
        // returned list.
        prefs.edit().remove(KEY_EVENTS).apply();
        List<MetricEvent> result = new ArrayList<>(events.length());
        for (int i = 0; i < events.length(); i++) {
            result.add(new MetricEvent(events.optJSONObject(i)));
        }
        return result;
    }

    private JSONArray read() {
        try {
            return new JSONArray(prefs.getString(KEY_EVENTS, "[]"));
        } catch (JSONException e) {
            MRGSLog.error("MetricEventStorage couldn't read events", e);
            // A corrupt stored string reads as empty, and the next addEvent overwrites it.
            return new JSONArray();
        }
    }
}
