/*
 * Checks the GDPR agreement flow against the shared local server. Accepting stores the agreed
 * version and sends one mrgsgdpr request. An acceptance made before the SDK starts waits in the
 * "unsent_events" preference set until the start. A newer gdprVersion from a config update marks
 * the agreement as new without a new start. Each test begins with an empty request log, the
 * default version in the server config, and singletons reset by PrivacyStart.restart(), so only
 * stored preferences carry over between tests.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mrgservice.config.MRGSRemoteConfig;
import ru.pelraro.mrgservice.gdpr.VersionHandler;
import ru.pelraro.mrgservice.internal.AgreementCenter;
import ru.pelraro.mrgservice.internal.utils.DeviceUtils;

@RunWith(RobolectricTestRunner.class)
public class PrivacyGDPRTest {
    /**
     * Served as gdprVersion after the default version was accepted. The test waits until this
     * exact value reaches the "ServerVersion" preference.
     */
    private static final int NEWER_VERSION = 1700000000;

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clearing the log makes gdpr.get(0) the request from the current test. The config version
        // is put back because one test changes it on the shared server.
        PrivacyStart.SERVER.gdpr.clear();
        PrivacyStart.SERVER.config.put("gdprVersion", VersionHandler.CURRENT_AGREEMENT_DEFAULT_VERSION);
        PrivacyStart.restart();
    }

    @Test
    public void acceptSavesTheVersionAndReachesTheServer() throws Exception {
        // A device id kept from before the advertising id changed.
        app.getSharedPreferences("open_udid_cache", 0).edit().putString("openUdid", "device-1").commit();
        // The test waits until DeviceUtils reports "ad-2", so the accept request built next can
        // carry it as idfa next to the cached openUDID.
        app.getSharedPreferences("gms_ads_identifier", 0).edit().putString("id", "ad-2").commit();
        PrivacyStart.start();
        PrivacyStart.await(() -> "ad-2".equals(DeviceUtils.getAdvertisingId()));
        // With these flags the query carries dialog=1. The second test passes them swapped and
        // expects sendEmail=1.
        MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR().setUserHasAcceptedAgreement(app, true, false, "game-app");

        assertEquals(VersionHandler.CURRENT_AGREEMENT_DEFAULT_VERSION, AgreementCenter.getInstance().getAgreedVersion());
        assertTrue(AgreementCenter.getInstance().isAgreementAcceptedAtLeastOnce());
        assertFalse(AgreementCenter.getInstance().hasNewAgreementVersion());
        // Sending runs asynchronously, so the log is polled before its query and body are
        // inspected.
        PrivacyStart.await(() -> PrivacyStart.SERVER.gdpr.size() == 1);
        assertTrue(PrivacyStart.SERVER.gdpr.get(0).query.contains("action=mrgsgdpr&"));
        assertTrue(PrivacyStart.SERVER.gdpr.get(0).query.contains("appId=game-app"));
        assertTrue(PrivacyStart.SERVER.gdpr.get(0).query.contains("dialog=1"));
        assertTrue(PrivacyStart.SERVER.gdpr.get(0).body.contains("openUDID=device-1"));
        assertTrue(PrivacyStart.SERVER.gdpr.get(0).body.contains("idfa=ad-2"));
    }

    @Test
    public void acceptBeforeTheStartIsSentAtTheStart() throws Exception {
        MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR().setUserHasAcceptedAgreement(app, false, true, "game-app");
        // No service is started yet, so the log must stay empty. The half-second sleep gives a
        // stray send time to appear, while the acceptance is stored as one entry of unsent_events
        // in mrgs.gdpr.
        Thread.sleep(500);
        assertTrue(PrivacyStart.SERVER.gdpr.isEmpty());
        assertEquals(1, app.getSharedPreferences("mrgs.gdpr", 0).getStringSet("unsent_events", null).size());

        PrivacyStart.start();
        // Both conditions together show that the stored event was sent at the start and then
        // removed from the unsent set.
        PrivacyStart.await(() -> PrivacyStart.SERVER.gdpr.size() == 1
                && app.getSharedPreferences("mrgs.gdpr", 0).getStringSet("unsent_events", null).isEmpty());
        assertTrue(PrivacyStart.SERVER.gdpr.get(0).query.contains("sendEmail=1"));
    }

    @Test
    public void newerConfigVersionIsNewWithoutARestart() throws Exception {
        PrivacyStart.start();
        MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR().setUserHasAcceptedAgreement(app, true, false, "game-app");
        assertFalse(AgreementCenter.getInstance().hasNewAgreementVersion());

        PrivacyStart.SERVER.config.put("gdprVersion", NEWER_VERSION);
        // The new version arrives through a config update on the running service. The
        // "ServerVersion" preference in "mrgsgdpr" shows when the update has been applied.
        MRGSRemoteConfig.getInstance().updateConfig();
        PrivacyStart.await(() -> app.getSharedPreferences("mrgsgdpr", 0).getInt("ServerVersion", 0) == NEWER_VERSION);
        assertTrue(AgreementCenter.getInstance().hasNewAgreementVersion());
    }
}
