/*
 * Sends one event to the GDPR endpoint as an HTTP POST and reports success back to the caller.
 * sendEvent does the network work on a background thread, then onServerResponse switches to the UI
 * thread to run the callback. Callers such as the storage update in the event manager therefore
 * run on the UI thread and never on the network thread.
 */
package ru.pelraro.mrgservice.gdpr.statistics;

import android.util.Log;

import java.util.Map;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.gdpr.statistics.events.Event;
import ru.pelraro.mrgservice.utils.optional.Consumer;

final class EventSender {

    private static final String TAG = "MRGSGDPR.EventSender";

    void sendEvent(final Event event, final Consumer<Boolean> callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                boolean isSent = false;
                int reachability = MRGSDevice.instance().getReachability();
                // When the device reports no connectivity, no request is made and isSent stays
                // false, so the caller treats the event as unsent and keeps it.
                if (reachability > MRGSDevice.NOT_REACHABLE) {
                    try {
                        String params = MRGS.formatForHTTP(event.getGetParams(), null);
                        String url = MRGService.getMRGSHost().getGDPR() + "?" + params;
                        MRGSRestClient restClient = new MRGSRestClient(url);
                        for (final Map.Entry<Object, Object> postParam : event.getPostParams().entrySet()) {
                            // The casts expect string keys and values. Any other type throws, and
                            // the catch below turns that into a failed send.
                            restClient.AddParam((String) postParam.getKey(), (String) postParam.getValue());
                        }
                        for (final Map.Entry<Object, Object> headerParam : event.getHeaderParams().entrySet()) {
                            restClient.AddHeader((String) headerParam.getKey(), (String) headerParam.getValue());
                        }
                        restClient.Execute(MRGSRestClient.RequestMethod.POST);
                        // Only status 200 counts as delivered; any other code, such as 204 or 500,
                        // reports false.
                        isSent = restClient.getResponseCode() == 200;
                    } catch (Throwable ex) {
                        Log.e(TAG, "Could not send event, cause: " + ex);
                    }
                }
                onServerResponse(isSent, callback);
            }
        });
    }

    private void onServerResponse(final boolean isSent, final Consumer<Boolean> callback) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                // A null callback is allowed and just skips the notification.
                if (callback != null) {
                    callback.accept(isSent);
                }
            }
        });
    }
}
