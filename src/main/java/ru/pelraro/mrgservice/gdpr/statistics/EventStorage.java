/*
 * Persists unsent events in private SharedPreferences as a string set of their JSON, holding at
 * most one event per action. Each change reads the whole set, edits the list in memory and
 * rewrites it, so write and remove replace entries rather than append to them.
 */
package ru.pelraro.mrgservice.gdpr.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mrgservice.gdpr.statistics.events.Event;

class EventStorage {

    static final String PREF_NAME = "mrgs.gdpr";
    static final String KEY_UNSENT_EVENTS = "unsent_events";


    private final Context context;

    EventStorage(Context context) {
        this.context = context;
    }

    private SharedPreferences getPref() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    void write(Event event) {
        List<Event> events = read();
        // Dropping any stored event with the same action before adding means the newest event
        // replaces the old one; for example, a second failed accept overwrites the first.
        events = removeEventFromList(events, event);
        events.add(event);
        write(events);
    }

    private void write(List<Event> events) {
        Set<String> set = new HashSet<>();
        for (Event event : events) {
            set.add(event.toJson());
        }

        // apply() writes to disk asynchronously, but the in-memory preferences already hold the
        // new set for the next read().
        getPref().edit().putStringSet(KEY_UNSENT_EVENTS, set).apply();
    }

    List<Event> read() {
        List<Event> events = new ArrayList<>();
        // A missing key yields an empty list.
        Set<String> set = getPref().getStringSet(KEY_UNSENT_EVENTS, new HashSet<>());
        for (String json : set) {
            events.add(Event.fromJson(json));
        }
        return events;
    }

    void remove(Event event) {
        List<Event> events = read();
        events = removeEventFromList(events, event);
        write(events);
    }

    private List<Event> removeEventFromList(List<Event> events, Event event) {
        List<Event> removeEvents = new ArrayList<>();
        for (Event e : events) {
            // Matching is by action only, not by content, so remove() also drops a stored event of
            // that action whose params differ.
            if (e.getAction().equals(event.getAction())) {
                removeEvents.add(e);
            }
        }
        events.removeAll(removeEvents);

        return events;
    }

    void clear() {
        getPref().edit().remove(KEY_UNSENT_EVENTS).apply();
    }
}
