/*
 * Buffers tracker events per normalized endpoint and sends them in byte-limited batches.
 * trackEvent enriches events asynchronously first, and trackUserProfile builds a profile event
 * directly. Both drop oversized events, append to the endpoint's list under the lock on the events
 * map, then call flushIfNeed. A flush copies and clears every non-empty list and splits each copy
 * into chunks for the service API; nothing is sent until MRGService reports it is initialized.
 */
package ru.pelraro.mrgservice.tracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.TransferManager;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

public final class Tracker {

    protected static final String TAG = "MRGSTracker";

    /**
     * Byte limit for a single event and for one sent chunk: 128 * 1024 - 2 = 131070.
     */
    private static final int MAX_EVENTS_BODY_BYTES_SIZE = 128 * 1024 - 2;
    private static final int MAX_SIZE_TO_SENDING = 20;
    private static final int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(1);

    /**
     * Keyed by the endpoint after TrackerUtils.fixEndpoint. Lists are created on first use and
     * kept after a flush empties them. Guarded by synchronizing on this map.
     */
    private final Map<String, List<MRGSTrackerEvent>> events = new HashMap<String, List<MRGSTrackerEvent>>();
    /**
     * Seconds from MRGS.timeUnix. Starting at 0 makes the first time check true, so the first
     * tracked event triggers a flush.
     */
    private long lastSentTime = 0;

    private static volatile Tracker instance;

    /*default*/ Tracker() {
    }

    /**
     * Double-checked locking: the volatile field publishes a fully built instance to other
     * threads, and the local copy saves a second volatile read on the common path.
     */
    public static Tracker getInstance() {
        Tracker localInstance = instance;
        if (localInstance == null) {
            synchronized (Tracker.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new Tracker();
                }
            }
        }
        return localInstance;
    }

    /**
     * @hide
     */
    public void trackEvent(MRGSTrackerEvent event) {
        MRGSLog.vp(TAG + " trackEvent: " + event);
        if (event == null) {
            MRGSLog.vp(TAG + " trackEvent, failed: event cannot be null");
            return;
        }

        if (MRGSStringUtils.isEmpty(event.endpoint)) {
            MRGSLog.vp(TAG + " trackEvent, failed: event's endpoint cannot be null or empty");
            return;
        }

        // Enrichment runs before the size check, so the added parameters count toward the
        // 131070-byte limit. The code in accept runs whenever the device id callback does.
        EventEnrichment.enrich(event, new Consumer<MRGSTrackerEvent>() {
            @Override
            public void accept(MRGSTrackerEvent event) {
                if (!canSendEvent(event)) {
                    return;
                }

                synchronized (events) {
                    String fixedEndpoint = TrackerUtils.fixEndpoint(event.endpoint);

                    List<MRGSTrackerEvent> currentEvents = events.get(fixedEndpoint);
                    if (currentEvents == null) {
                        currentEvents = new ArrayList<MRGSTrackerEvent>();
                        events.put(fixedEndpoint, currentEvents);
                    }
                    currentEvents.add(event);

                    flushIfNeed(currentEvents);
                }
            }
        });
    }

    /**
     * @hide
     */
    public void trackUserProfile(MRGSTrackerUserProfile profile) {
        MRGSLog.vp(TAG + " trackUserProfile: " + profile);

        if (profile == null) {
            MRGSLog.vp(TAG + " trackUserProfile, failed: profile cannot be null");
            return;
        }

        String currentUserId = MRGSUsers.instance().getCurrentUserId();
        if (MRGSStringUtils.isEmpty(currentUserId)) {
            MRGSLog.vp(TAG + " trackUserProfile, failed: user id wasn't set with MRGSUsers");
            return;
        }

        profile.setUserId(currentUserId);
        profile.setUpdateTime(MRGS.timeUnix());

        try {
            String fulParams = profile.toJson().toString();
            // No enrichment happens here; the event carries only the profile JSON with the user id
            // and update time set just above.
            MRGSTrackerEvent event = new MRGSTrackerEvent("/event/custom/profile/", fulParams);
            if (!canSendEvent(event)) {
                return;
            }
            synchronized (events) {
                String endpoint = TrackerUtils.fixEndpoint(event.endpoint);
                List<MRGSTrackerEvent> currentEvents = events.get(endpoint);
                if (currentEvents == null) {
                    currentEvents = new ArrayList<MRGSTrackerEvent>();
                    events.put(endpoint, currentEvents);
                }

                currentEvents.add(event);

                flushIfNeed(currentEvents);
            }
        } catch (Exception e) {
            // Covers failures building the JSON as well as anything thrown while queueing; the
            // profile is then dropped.
            MRGSLog.vp(TAG + " trackUserProfile, failed: " + e);
        }
    }

    private boolean canSendEvent(MRGSTrackerEvent event) {
        try {
            if (TrackerUtils.getEventSize(event) > MAX_EVENTS_BODY_BYTES_SIZE) {
                MRGSLog.vp(TAG + " trackEvent, couldn't send event, case event size over 128kb");
                MRGSLog.vp(TAG + " trackEvent, didn't send event: " + event.toJson());
                return false;
            }
        } catch (Throwable throwable) {
            MRGSLog.vp(TAG + " trackEvent, couldn't send event, cause: " + throwable);
            return false;
        }

        return true;
    }

    /**
     * @hide
     */
    public void flushIfNeed() {
        flushIfNeed(null);
    }

    private void flushIfNeed(List<MRGSTrackerEvent> events) {
        // Locks the map, as trackEvent and flush do, so every path takes the one lock.
        synchronized (this.events) {
            // Example: with 19 events in this list and 30 seconds since the last flush, nothing
            // happens. The 20th event, or any call once 60 seconds have passed, flushes every
            // endpoint, not just this one. The public no-argument form checks only the time.
            if ((events != null && events.size() >= MAX_SIZE_TO_SENDING)
                    || MRGS.timeUnix() >= lastSentTime + MAX_TIME_TO_SENDING) {
                flush();
            }
        }
    }

    /**
     * @hide
     */
    public void flush() {
        // Returning here leaves events buffered and lastSentTime unchanged, so each later track
        // call tries the flush again.
        if (!MRGService.isInitialized()) {
            return;
        }

        synchronized (events) {
            // Set before the empty check, so an attempt with nothing to send still restarts the
            // one-minute window.
            lastSentTime = MRGS.timeUnix();

            Collection<List<MRGSTrackerEvent>> events = this.events.values();
            if (events.isEmpty()) {
                return;
            }

            for (Map.Entry<String, List<MRGSTrackerEvent>> entry : this.events.entrySet()) {
                List<MRGSTrackerEvent> currentEvents = entry.getValue();
                if (currentEvents.isEmpty()) {
                    continue;
                }
                // A copy is sent so that clearing the buffered list right after cannot affect the
                // list handed to the API. Sending happens while the lock is held.
                sendSafety(entry.getKey(), new ArrayList<MRGSTrackerEvent>(currentEvents));
                currentEvents.clear();
            }
        }
    }

    private void sendSafety(String endpoint, List<MRGSTrackerEvent> events) {
        List<List<MRGSTrackerEvent>> separatedEvents = separateEventsByBytes(events, MAX_EVENTS_BODY_BYTES_SIZE);
        for (List<MRGSTrackerEvent> separatedEvent : separatedEvents) {
            TransferManager.serviceApi().events(endpoint, separatedEvent);
        }
    }

    /*default*/ List<List<MRGSTrackerEvent>> separateEventsByBytes(List<MRGSTrackerEvent> events, int maxEventsBodySize) {
        // Splits greedily in input order: a new chunk starts when the running byte total plus the
        // current chunk's event count would exceed the limit. Example with limit 100 and sizes 40,
        // 40, 40: 0+40 and 1+80 fit, but 2+120 does not, giving [[e1, e2], [e3]], and the running
        // total restarts at 40.
        int eventBytesSize = 0;
        int bodyBytesSize = 0;

        List<List<MRGSTrackerEvent>> parts = new ArrayList<List<MRGSTrackerEvent>>();

        List<MRGSTrackerEvent> part = new ArrayList<MRGSTrackerEvent>();
        parts.add(part);

        for (MRGSTrackerEvent event : events) {
            try {
                eventBytesSize = TrackerUtils.getEventSize(event);

                int partSize = part.size();
                bodyBytesSize += eventBytesSize;
                if (partSize + bodyBytesSize > maxEventsBodySize) {
                    bodyBytesSize = eventBytesSize;
                    part = new ArrayList<MRGSTrackerEvent>();
                    parts.add(part);
                }

                part.add(event);
            } catch (Throwable throwable) {
                MRGSLog.vp(TAG + " sendSafety, separate event by limit exception: " + throwable);
            }
        }

        return parts;
    }
}
