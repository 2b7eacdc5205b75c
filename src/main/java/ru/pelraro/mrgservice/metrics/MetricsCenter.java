/*
 * Buffers metric events and sends them in batches. addEvent gives each event to a single
 * background thread, which enriches it, stores it in MetricEventStorage and then checks whether to
 * flush. A flush happens when five or more events are stored or when five minutes have passed
 * since the last send, and only once the SDK is initialized. flush drains the storage and passes
 * the batch to the service API.
 */
package ru.pelraro.mrgservice.metrics;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.TransferManager;
import ru.pelraro.mrgservice.utils.optional.Consumer;

public class MetricsCenter {

    private static final int MAX_SIZE_TO_SENDING = 5;

    /**
     * This is five minutes in seconds and is compared with MRGS.timeUnix, so the check assumes
     * that value counts seconds.
     */
    private static final int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(5);

    private static volatile MetricsCenter instance;

    private final MetricEventStorage storage;

    /**
     * Starts at 0, so the first flushIfNeed passes the time test for any timeUnix value T of at
     * least 300, because T >= 0 + 300.
     */
    private volatile long lastSentTime = 0L;

    private final Executor executor;

    /**
     * Uses double-checked locking on the volatile field to create one shared instance lazily,
     * bound to the application context.
     */
    public static MetricsCenter getInstance() {
        MetricsCenter result = instance;
        if (result == null) {
            synchronized (MetricsCenter.class) {
                result = instance;
                if (result == null) {
                    instance = result = new MetricsCenter(MRGService.getAppContext());
                }
            }
        }
        return result;
    }

    MetricsCenter(Context context) {
        // A single thread starts enrichment requests one at a time, in the order addEvent was
        // called.
        this.executor = Executors.newSingleThreadExecutor();
        this.storage = new MetricEventStorage(context);
    }

    public void addEvent(final MetricEvent event) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                MetricEventEnrichment.enrich(event, new Consumer<MetricEvent>() {
                    @Override
                    public void accept(MetricEvent enrichedEvent) {
                        storage.addEvent(enrichedEvent);
                        flushIfNeed();
                    }
                });
            }
        });
    }

    public synchronized void flushIfNeed() {
        boolean isFlushRequired =
                storage.getCount() >= MAX_SIZE_TO_SENDING ||
                MRGS.timeUnix() >= lastSentTime + MAX_TIME_TO_SENDING;

        if (isFlushRequired) {
            flush();
        }
    }

    /**
     * flush is not synchronized itself, so only calls that go through flushIfNeed are serialized.
     */
    public void flush() {
        // only flush if the sdk is initiated.
        if (!MRGService.isInitialized()) {
            return;
        }

        // When the SDK is not initialized, the method returns before this line, so events keep
        // building up and the next check tries again. Because the time is updated before the
        // storage is read, even an empty storage restarts the five-minute window.
        lastSentTime = MRGS.timeUnix();

        List<MetricEvent> events = storage.readAndClear();

        // check if the list of events is not empty.
        if (events.size() > 0) {
            TransferManager.serviceApi().metrics(events);
        }
    }
}
