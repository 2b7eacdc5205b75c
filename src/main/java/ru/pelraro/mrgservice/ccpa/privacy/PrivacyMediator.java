/*
 * Builds a list of consent adapters for the ad and analytics SDKs found in the app, then passes
 * each allow or prevent data-sharing call on to every adapter in that list. The constructor probes
 * IronSource first, then walks the Adapters enum and creates each adapter by reflection through
 * its Activity constructor, keeping it only when its SDK reports as present. When IronSource is
 * present, SDKs that IronSource already wraps with its own adapter class are skipped, but MyTarget
 * is tried in every case. The list is filled once in the constructor and only read after that.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSReflection;

public class PrivacyMediator {

    private static final String TAG = PrivacyMediator.class.getSimpleName();

    /**
     * Filled only during construction: IronSource first, then in the declaration order of the
     * Adapters enum.
     */
    private List<PrivacyLibrary> privacies = new ArrayList<>();

    public PrivacyMediator(Activity alertActivity) {
        PrivacyLibrary ironSourcePrivacy = new IronSourcePrivacy(alertActivity);
        if (ironSourcePrivacy.isLibraryExists()) {
            privacies.add(ironSourcePrivacy);
        }

        // The IronSource flag is passed on so that SDKs already wrapped by an IronSource adapter
        // are not given a second consent adapter.
        prepareOtherPrivacyLibs(alertActivity, ironSourcePrivacy.isLibraryExists());
    }

    private void prepareOtherPrivacyLibs(Activity alertActivity, boolean existsIronSource) {
        for (Adapters adapter : Adapters.values()) {

            // MyTarget skips the IronSource adapter check, so it is added whenever its own SDK is
            // present.
            if (adapter == Adapters.MY_TARGET) {
                PrivacyLibrary privacyLibrary = createPrivacyLib(adapter.privacyClass, alertActivity);
                if (privacyLibrary != null && privacyLibrary.isLibraryExists()) {
                    privacies.add(privacyLibrary);
                }
                continue;
            }

            if (existsIronSource && isIronSourceAdapterExists(adapter.name)) {
                MRGSLog.vp(TAG + " skip creation PrivacyLibrary " + adapter.privacyClass.getName());
                continue;
            }

            PrivacyLibrary privacyLibrary = createPrivacyLib(adapter.privacyClass, alertActivity);
            // A null here means reflection failed and the error was already logged, so the adapter
            // is dropped without a "not found" message.
            if (privacyLibrary != null) {
                if (privacyLibrary.isLibraryExists()) {
                    privacies.add(privacyLibrary);
                } else {
                    MRGSLog.vp(TAG + " " + adapter.name + " not found");
                }
            }
        }
    }

    private PrivacyLibrary createPrivacyLib(Class<? extends BasePrivacy> clazz, Activity activity) {
        PrivacyLibrary privacyLibrary = null;
        try {
            // Each enum class must declare a constructor that takes exactly one Activity; any
            // reflective failure is caught and turned into a null return.
            privacyLibrary = clazz.getDeclaredConstructor(Activity.class).newInstance(activity);
            MRGSLog.vp(TAG + " PrivacyLibrary CREATED: " + clazz.getName());
        } catch (Exception e) {
            MRGSLog.error(TAG, e);
        }
        return privacyLibrary;
    }

    // Проверяет, есть ли в медиации IronSource собственный адаптер для этой библиотеки.
    private boolean isIronSourceAdapterExists(String adapterName) {
        // For example, "AppLovin" gives com.ironsource.adapters.applovin.AppLovinAdapter, so the
        // casing of the enum name must match the IronSource class name.
        String name = "com.ironsource.adapters." + adapterName.toLowerCase(Locale.ENGLISH) + "." + adapterName + "Adapter";
        boolean isExist = MRGSReflection.isClassExists(name);
        MRGSLog.vp(TAG + " IronSourceAdapter " + (isExist ? " FOUND: " : " NOT FOUND: ") + name);
        return isExist;
    }

    /**
     * Calls each kept adapter in list order; if the list is empty, nothing happens.
     */
    public void allowShareData() {
        MRGSLog.function();
        for (PrivacyLibrary privacyLibrary : privacies) {
            privacyLibrary.allowShareData();
        }
    }

    /**
     * Same order as allowShareData; the shown adapters catch their own errors, so one SDK failing
     * does not stop the others.
     */
    public void preventShareData() {
        MRGSLog.function();
        for (PrivacyLibrary privacyLibrary : privacies) {
            privacyLibrary.preventShareData();
        }
    }

    /**
     * The name string builds the IronSource adapter class path, and the class is created by
     * reflection for each SDK.
     */
    private enum Adapters {

        AD_MOB ("AdMob", AdMobilePrivacy.class),
        APP_LOVIN ("AppLovin", AppLovinPrivacy.class),
        APPS_FLYER ("AppsFlyer", AppsFlyerPrivacy.class),
        CHARTBOOST ("Chartboost", ChartboostPrivacy.class),
        FACEBOOK ("Facebook", FacebookPrivacy.class),
        FIREBASE_ANALYTICS ("FirebaseAnalytics", FirebaseAnalyticsPrivacy.class),
        FLURRY ("Flurry", FlurryPrivacy.class),
        FYBER ("Fyber", FyberPrivacy.class),
        MINTEGRAL ("Mintegral", MintegralPrivacy.class),
        MY_TARGET ("MyTarget", MyTargetPrivacy.class),
        TAPJOY ("Tapjoy", TapJoyPrivacy.class),
        UNITY_ADS ("UnityAds", UnityAdsPrivacy.class),
        VUNGLE ("Vungle", VunglePrivacy.class);

        String name;
        Class<? extends BasePrivacy> privacyClass;

        Adapters(String name, Class<? extends BasePrivacy> privacyClass) {
            this.name = name;
            this.privacyClass = privacyClass;
        }
    }
}
