package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.metrics.MetricEvent;
import ru.pelraro.mrgservice.metrics.MetricsCenter;

/**
 * Counts a metric. The event is enriched and stored, and goes out with the next batch.
 */
public final class MRGSMetrics {

    private MRGSMetrics() {
    }

    public static void addMetric(int metricId, int value, int level, int objectId) {
        // The time is taken when the metric is added, not when its batch goes out.
        MetricsCenter.getInstance().addEvent(new MetricEvent().newBuilder()
                .putOpt("metricId", metricId)
                .putOpt("value", value)
                .putOpt("level", level)
                .putOpt("objectId", objectId)
                .putOpt("time", MRGS.timeUnix())
                .build());
    }
}
