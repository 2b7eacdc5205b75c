package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ironsource.mediationsdk.IronSource;
import com.mintegral.msdk.MIntegralSDK;
import com.my.target.common.MyTargetPrivacy;
import com.tapjoy.TJPrivacyPolicy;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.warren.Vungle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import ru.pelraro.mrgservice.ccpa.MRGSCCPA;
import ru.pelraro.mrgservice.ccpa.MRGSCCPAImpl;

@RunWith(RobolectricTestRunner.class)
public class PrivacyCCPATest {
    /**
     * Matches toldBySdks position by position: index 0 is AppLovin doNotSell (true), index 6 the
     * Inneractive privacy string ("1YY-") and index 13 the IABUSPrivacy_String default preference.
     */
    private static final List<Object> OPTED_OUT = Arrays.asList(true, true, "OPT_OUT_SALE", "[LDU]", "false", true,
            "1YY-", "true", true, false, "1YY-", false, "OPTED_OUT", "1YY-");
    /**
     * The same 14 positions in the sharing state: each flag inverted and each privacy string
     * "1YN-".
     */
    private static final List<Object> OPTED_IN = Arrays.asList(false, false, "OPT_IN_SALE", "[]", "true", false,
            "1YN-", "false", false, true, "1YN-", true, "OPTED_IN", "1YN-");

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        PrivacyStart.restart();
        PrivacyStart.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void onlyCaliforniaIsUnderCCPA() throws Exception {
        PrivacyStart.SERVER.setGeo("US", "NY");
        MRGSCCPA.getInstance(activity).fetchCountyIfNeeded();
        // Waits for the stored key, because polling isUnderCCPA alone could not tell "not yet
        // fetched" from "false".
        PrivacyStart.await(() -> activity.getSharedPreferences("mrgsccpa", 0).contains("is_under_ccpa"));
        assertFalse(MRGSCCPA.getInstance().isUnderCCPA());

        PrivacyStart.restart();
        PrivacyStart.start();
        // Lower-case codes must still count as California.
        PrivacyStart.SERVER.setGeo("us", "ca");
        MRGSCCPA.getInstance(activity).fetchCountyIfNeeded();
        PrivacyStart.await(() -> MRGSCCPA.getInstance().isUnderCCPA());
    }

    @Test
    public void preferenceReachesEverySdkAtTheNextStart() throws Exception {
        // The choice is stored first; after the restart, getInstance(activity) alone must pass it
        // to every SDK.
        MRGSCCPA.getInstance(activity).setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_NOT_SHARING);
        PrivacyStart.restart();
        PrivacyStart.start();
        MRGSCCPA.getInstance(activity);
        assertEquals(OPTED_OUT, toldBySdks());

        MRGSCCPA.getInstance().setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_SHARE);
        PrivacyStart.restart();
        PrivacyStart.start();
        MRGSCCPA.getInstance(activity);
        assertEquals(OPTED_IN, toldBySdks());
    }

    @Test
    public void choiceAndResetReachEverySdkInTheSameSession() {
        MRGSCCPA ccpa = MRGSCCPA.getInstance(activity);
        ccpa.setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_NOT_SHARING);
        assertEquals(OPTED_OUT, toldBySdks());
        ccpa.setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_SHARE);
        assertEquals(OPTED_IN, toldBySdks());

        ccpa.setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_NOT_SHARING);
        ((MRGSCCPAImpl) ccpa).reset();
        assertEquals(OPTED_IN, toldBySdks());
    }

    @Test
    public void outOfRangePreferenceIsStoredAsShare() {
        MRGSCCPA ccpa = MRGSCCPA.getInstance(activity);
        ccpa.setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_NOT_SHARING);
        // 5 is outside the defined preferences and is stored as SHARE, overwriting the earlier
        // NOT_SHARING.
        ccpa.setCCPAUserPreference(5);
        assertEquals(MRGSCCPA.USER_PREFERENCE_SHARE, ccpa.getCCPAUserPreference());
    }

    private List<Object> toldBySdks() {
        return Arrays.asList(AppLovinPrivacySettings.doNotSell, AppsFlyerLib.sharingFilteredForAllPartners,
                Chartboost.dataUseConsent.consent.name(), Arrays.toString(FacebookSdk.getDataProcessingOptions()),
                FirebaseAnalytics.userProperties.get("allow_personalized_ads"), FlurryAgent.dataSaleOptOut,
                InneractiveAdManager.usPrivacyString, IronSource.metaData.get("do_not_sell"),
                MIntegralSDK.doNotTrackStatus, MyTargetPrivacy.ccpaUserConsent, TJPrivacyPolicy.usPrivacy,
                MetaData.committed.get("privacy.consent"), Vungle.ccpaStatus.name(),
                PreferenceManager.getDefaultSharedPreferences(activity).getString("IABUSPrivacy_String", null));
    }
}
