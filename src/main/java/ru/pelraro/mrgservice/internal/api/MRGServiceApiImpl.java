/*
 * Builds HttpRequests against MRGSHost URLs for this app id and hands them to TransferManager.
 * config is a bodyless GET. events and metrics each turn their whole list into one JSON array and
 * buffer it as a POST.
 */
package ru.pelraro.mrgservice.internal.api;

import org.json.JSONArray;

import java.util.List;

import ru.pelraro.mrgservice.MRGSHost;
import ru.pelraro.mrgservice.TransferManager;
import ru.pelraro.mrgservice.metrics.MetricEvent;
import ru.pelraro.mrgservice.tracker.MRGSTrackerEvent;

/**
 * Builds the service's requests and hands them to TransferManager. Config is asked for at once and
 * is not kept on failure; metric and event batches are persistent, so they wait for the server.
 */
public final class MRGServiceApiImpl implements MRGServiceApi {

    private final String appId;
    private final MRGSHost host;

    public MRGServiceApiImpl(String appId, MRGSHost host) {
        this.appId = appId;
        this.host = host;
    }

    @Override
    public void config() {
        TransferManager.sendNow(new HttpRequest.Builder()
                .url(host.config(appId))
                .build());
    }

    @Override
    public void events(String endpoint, List<MRGSTrackerEvent> events) {
        // Makes one request per call: each event's toJson becomes one array element, so an empty
        // list still posts "[]".
        JSONArray batch = new JSONArray();
        for (MRGSTrackerEvent event : events) {
            batch.put(event.toJson());
        }
        TransferManager.addRequestToBuffer(jsonRequest(host.events(appId, endpoint), batch));
    }

    @Override
    public void metrics(List<MetricEvent> events) {
        JSONArray batch = new JSONArray();
        for (MetricEvent event : events) {
            batch.put(event.toJson());
        }
        TransferManager.addRequestToBuffer(jsonRequest(host.metrics(appId), batch));
    }

    private static HttpRequest jsonRequest(String url, JSONArray batch) {
        // Shared by events and metrics: a JSON content type, the batch as the body, and
        // persistent, so TransferManager queues it again when sending fails.
        return new HttpRequest.Builder()
                .url(url)
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, batch.toString()))
                .persistent(true)
                .build();
    }
}
