/*
 * Starts the SDK when the host's first screen is created and keeps two results the SDK hands back:
 * the latest remote config and the device id. onCreate builds the start options, registers for
 * config updates, starts the service, sets up COPPA with the same app id and secret and the names
 * of its four files, then asks for the device id. Both results arrive through callbacks and land
 * in volatile fields, so another thread reading them sees the latest write.
 */
package net.ralnolin.trashtruck;

import android.app.Activity;
import android.os.Bundle;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.config.MRGSConfig;
import ru.pelraro.mrgservice.coppa.MRGSCOPPA;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAParameters;
import ru.pelraro.mrgservice.config.MRGSRemoteConfig;

/**
 * The host game's first screen: it starts the SDK and keeps what the SDK gives back.
 */
public class GameActivity extends Activity implements MRGSRemoteConfig.OnUpdateConfigListener {
    /** The service server's base URL; the real server when absent. */
    public static final String EXTRA_SERVER = "server";
    /**
     * The same id and secret go to MRGService.service and to the COPPA set-up below.
     */
    public static final String APP_ID = "trashtruck";
    public static final String APP_SECRET = "trashtruck-secret";

    /**
     * Written by onConfigUpdated; null until the first update arrives.
     */
    public volatile MRGSConfig config;
    /**
     * Written by the device id callback; null until it answers.
     */
    public volatile String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle options = new Bundle();
        options.putString("billing", "google");
        // getStringExtra gives null when the launching intent carries no server extra.
        options.putString(MRGService.OPTION_SERVER, getIntent().getStringExtra(EXTRA_SERVER));
        // Registered before the service starts, so the listener is already in place when the
        // service begins its work.
        MRGSRemoteConfig.getInstance().addOnUpdateConfigListener(this);
        MRGService.service(this, APP_ID, APP_SECRET, options, new Bundle());
        MRGSCOPPA.getInstance().setUp(APP_ID, APP_SECRET);
        MRGSCOPPAParameters coppa = MRGSCOPPA.getInstance().getParameters();
        coppa.setBirthdayFile("coppa_birthday.txt");
        coppa.setEmailFile("coppa_email.txt");
        coppa.setCheckFile("coppa_check.txt");
        coppa.setRestrictFile("coppa_restrict.txt");
        MRGSDevice.instance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String openUdid) {
                deviceId = openUdid;
            }
        });
    }

    @Override
    public void onConfigUpdated(MRGSConfig config) {
        // Each update replaces the previous config; nothing older is kept.
        this.config = config;
    }
}
