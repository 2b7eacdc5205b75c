/*
 * Adds a fixed set of device, user, app and session parameters to a tracker event, then hands the
 * event on. The work is asynchronous: enrich asks for the device id and does all the writing and
 * the hand-off inside that callback, so the consumer is the only point where the event is
 * complete.
 */
package ru.pelraro.mrgservice.tracker;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.internal.mygames.MyGamesUtils;
import ru.pelraro.mrgservice.internal.utils.DeviceUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

final class EventEnrichment {

    /**
     * Parameter names written into each enriched event; each key is set once per enrich call.
     */
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_SESSION_ID = "sessionId";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_MY_GAMES_USER_ID = "mygamesUserId";
    private static final String KEY_IDFA = "idfa";
    private static final String KEY_IDFV = "idfv";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_APP_BUILD = "appBuild";
    private static final String KEY_EVENT_TIME = "eventTime";
    private static final String KEY_SYSTEM_VERSION = "systemVersion";
    private static final String KEY_MRGS_SDK_VERSION = "mrgsSDKVersion";

    public static void enrich(final MRGSTrackerEvent event, final Consumer<MRGSTrackerEvent> consumer) {
        final int eventTime = MRGS.timeUnix();
        // get device id to enrich event
        MRGSDevice.instance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String deviceId) {
                // Apart from the device id passed to the callback and the captured event time,
                // every value is read when the callback runs, not when enrich was called.
                event.putParam(KEY_DEVICE_ID, deviceId);
                event.putParam(KEY_SESSION_ID, MRGS.getSessionId());
                event.putParam(KEY_USER_ID, MRGSUsers.instance().getCurrentUserId());
                event.putParam(KEY_MY_GAMES_USER_ID, MyGamesUtils.retrieveUserId());
                event.putParam(KEY_IDFA, DeviceUtils.getAdvertisingId());
                event.putParam(KEY_IDFV, DeviceUtils.getVendorId());
                event.putParam(KEY_COUNTRY, MRGSDevice.instance().getCountry());
                event.putParam(KEY_LANGUAGE, MRGSDevice.instance().getLanguage());
                event.putParam(KEY_APP_VERSION, MRGSApplication.instance().getApplicationVersion());
                event.putParam(KEY_APP_BUILD, MRGSApplication.instance().getApplicationBuild());
                // The time the event was tracked, however late the device id arrives.
                event.putParam(KEY_EVENT_TIME, eventTime);
                event.putParam(KEY_SYSTEM_VERSION, MRGSDevice.instance().getSystemVersion());
                // A literal SDK version string, the same for every event.
                event.putParam(KEY_MRGS_SDK_VERSION, "4.18.1:11339");

                // The consumer is called only here, so if the device id callback never runs, the
                // event is never passed on. It receives the same event object that was passed in,
                // now carrying the parameters above.
                consumer.accept(event);
            }
        });
    }
}
