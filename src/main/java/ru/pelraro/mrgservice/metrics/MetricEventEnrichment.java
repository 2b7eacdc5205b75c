/*
 * Adds device, user, locale and app details to a metric event before it is stored. enrich asks
 * MRGSDevice for the open UDID through a callback, and only when that callback runs does it build
 * the enriched event and pass it to the consumer. The consumer therefore runs on whatever thread
 * delivers the callback, and it is never called if the callback never fires.
 */
package ru.pelraro.mrgservice.metrics;

import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.internal.mygames.MyGamesUtils;
import ru.pelraro.mrgservice.internal.utils.DeviceUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

final class MetricEventEnrichment {

    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_MY_GAMES_USER_ID = "mygamesUserId";
    private static final String KEY_IDFA = "idfa";
    private static final String KEY_IDFV = "idfv";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_APP_BUILD = "appBuild";

    /**
     * Every value except the UDID is read inside the callback, at the time the callback runs
     * rather than when enrich is called, so a user switch in between is reflected in the event.
     */
    public static void enrich(final MetricEvent event, final Consumer<MetricEvent> consumer) {
        MRGSDevice.instance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String openUdid) {
                // MyGamesUtils.retrieveUserId reads and decodes a file on each call, so every
                // enriched event costs one file read.
                MetricEvent.Builder builder = event.newBuilder()
                        .putOpt(KEY_DEVICE_ID, openUdid)
                        .putOpt(KEY_USER_ID, MRGSUsers.instance().getCurrentUserId())
                        .putOpt(KEY_MY_GAMES_USER_ID, MyGamesUtils.retrieveUserId())
                        .putOpt(KEY_IDFA, DeviceUtils.getAdvertisingId())
                        .putOpt(KEY_IDFV, DeviceUtils.getVendorId())
                        .putOpt(KEY_COUNTRY, MRGSDevice.instance().getCountry())
                        .putOpt(KEY_LANGUAGE, MRGSDevice.instance().getLanguage())
                        .putOpt(KEY_APP_VERSION, MRGSApplication.instance().getApplicationVersion())
                        .putOpt(KEY_APP_BUILD, MRGSApplication.instance().getApplicationBuild());
                consumer.accept(builder.build());
            }
        });
    }
}
