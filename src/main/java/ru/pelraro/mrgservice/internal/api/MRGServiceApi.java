package ru.pelraro.mrgservice.internal.api;

import java.util.List;

import ru.pelraro.mrgservice.metrics.MetricEvent;
import ru.pelraro.mrgservice.tracker.MRGSTrackerEvent;

/**
 * The service's calls. Each one only queues its request; answers come back through the delegate
 * given to TransferManager.run.
 */
public interface MRGServiceApi {

    void config();

    void events(String endpoint, List<MRGSTrackerEvent> events);

    /**
     * The whole list goes in one request; an empty list sends "[]".
     */
    void metrics(List<MetricEvent> events);
}
