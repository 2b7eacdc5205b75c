/*
 * Builds GDPR agreement events, sends them through EventSender and keeps failed ones in
 * EventStorage for later retry. An open event is sent at once. An accept event is only stored
 * while the service is not running; otherwise it is first extended with the advertising id and the
 * open UDID from an async callback, then sent. The result of each send updates storage: success
 * removes that action's entry and failure stores the event. resendUnsentEvents replays stored
 * events through these same paths.
 */
package ru.pelraro.mrgservice.gdpr.statistics;

import android.util.Log;

import java.util.List;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSIDCache;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.gdpr.VersionHandler;
import ru.pelraro.mrgservice.gdpr.statistics.events.AcceptedAgreementEvent;
import ru.pelraro.mrgservice.gdpr.statistics.events.Event;
import ru.pelraro.mrgservice.gdpr.statistics.events.OpenAgreementEvent;
import ru.pelraro.mrgservice.internal.utils.DeviceUtils;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

public class GDPREventManager implements EventManager {

    private static final String TAG = "MRGSGDPR.EventManager";
    private static final String UNKNOWN_APPLICATION = "Unknown MRGS Application";

    private final EventSender eventSender;
    private final EventStorage storage;
    private final VersionHandler versionHandler;

    public GDPREventManager(VersionHandler versionHandler) {
        this(new EventSender(), new EventStorage(MRGService.getAppContext()), versionHandler);
    }

    /**
     * Takes its collaborators directly, so a different sender and storage can be supplied instead
     * of the defaults built by the public constructor.
     */
    GDPREventManager(EventSender eventSender, EventStorage storage, VersionHandler versionHandler) {
        this.eventSender = eventSender;
        this.storage = storage;
        this.versionHandler = versionHandler;
    }

    @Override
    public void sendOpenAgreementEvent(final String appId) {
        final Event event = OpenAgreementEvent.builder()
                .withAppId(appId)
                .withAgreementVersion(versionHandler.getAgreementVersion())
                .withHash(MRGSIDCache.getGDPRHash().orElse(MRGSIDCache.generateGDRPHash()))
                .build();

        Log.v(TAG, "sendOpenAgreement: " + event);

        sendEvent(event);
    }

    @Override
    public void sendAcceptAgreementEvent(final String appId,
                                         final boolean isDialog,
                                         final String countryCode,
                                         final boolean sendEmail) {
        String appName = MRGSApplication.instance().getApplicationBundleName();
        // The user agent falls back to a fixed label when the bundle name is empty, while the
        // appName param always gets the raw bundle name.
        String userAgent = MRGSStringUtils.isEmpty(appName) ? UNKNOWN_APPLICATION : appName;
        final Event event = AcceptedAgreementEvent.builder()
                .withAppId(appId)
                .withAppName(MRGSApplication.instance().getApplicationBundleName())
                .withAppVersion(MRGSApplication.instance().getApplicationVersion())
                .withAgreementVersion(versionHandler.getAgreementVersion())
                .withCounty(countryCode)
                .withDialog(isDialog ? 1 : 0)
                .withHash(MRGSIDCache.getGDPRHash().orElse(MRGSIDCache.generateGDRPHash()))
                .withLanguage(Locale.getDefault().getLanguage())
                .withSendEmail(sendEmail ? 1 : 0)
                .withTime(MRGS.timeUnix())
                .withUserAgent(userAgent)
                .build();

        sendAcceptAgreementEvent(event);
    }

    private void sendAcceptAgreementEvent(final Event event) {
        // Before MRGS runs, the event is only stored; resendUnsentEvents must be called later to
        // deliver it.
        if (!MRGService.getIsRunService()) {
            Log.v(TAG, "sendUserAcceptedAgreement failed, cause MRGS is not initialized so we send the event later.");
            storage.write(event);
            return;
        }

        MRGSDevice.instance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String openUdid) {
                // builder(event) copies the params into a new accept event, so the ids are added
                // without changing the original instance.
                Event newEvent = AcceptedAgreementEvent.builder(event)
                        .withIdfa(DeviceUtils.getAdvertisingId())
                        .withOpenUdid(openUdid)
                        .build();
                Log.v(TAG, "sendUserAcceptedAgreement: " + event);
                sendEvent(newEvent);
            }
        });
    }

    @Override
    public void resendUnsentEvents() {
        List<Event> unsentEvents = storage.read();
        // Only the accept action goes through the path that adds device ids; every other stored
        // action, including the open event, is sent unchanged.
        for (Event unsentEvent : unsentEvents) {
            if (AcceptedAgreementEvent.ACTION.equals(unsentEvent.getAction())) {
                sendAcceptAgreementEvent(unsentEvent);
            } else {
                sendEvent(unsentEvent);
            }
        }
    }

    private void sendEvent(final Event event) {
        eventSender.sendEvent(event, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean isSent) {
                // Storage is keyed by action, so success clears that action's entry and failure
                // replaces it with this event.
                if (isSent) {
                    storage.remove(event);
                } else {
                    storage.write(event);
                }
            }
        });
    }
}
