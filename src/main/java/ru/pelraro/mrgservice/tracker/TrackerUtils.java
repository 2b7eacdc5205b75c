package ru.pelraro.mrgservice.tracker;

import java.nio.charset.StandardCharsets;

/**
 * Size and endpoint helpers for tracker batches.
 */
final class TrackerUtils {

    private TrackerUtils() {
    }

    /**
     * The event's size in the batch body, in UTF-8 bytes.
     */
    static int getEventSize(MRGSTrackerEvent event) {
        // Counts bytes, not chars: a value "é" adds 2 bytes, not 1.
        return event.toJson().toString().getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * One spelling per endpoint: "event/custom", "/event/custom" and "//event/custom/" all give
     * "/event/custom/".
     */
    static String fixEndpoint(String endpoint) {
        StringBuilder fixed = new StringBuilder("/");
        // The trim runs before the split, and empty parts from leading, doubled or trailing
        // slashes are skipped; an empty or all-slash endpoint gives "/".
        for (String part : endpoint.trim().split("/")) {
            if (!part.isEmpty()) {
                fixed.append(part).append('/');
            }
        }
        return fixed.toString();
    }
}
