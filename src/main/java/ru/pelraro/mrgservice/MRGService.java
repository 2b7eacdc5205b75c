/*
 * Starts the SDK and ties its parts together. service builds one instance, binds it to the
 * application context and the server host, sets up the id helpers, then initialises each module
 * with the game's options. A Lifecycle registered on the Application tracks the current activity
 * and counts started activities, so modules hear both per-activity start and stop and the app-wide
 * start and stop when the count leaves or returns to zero. The Dispatcher handed to
 * TransferManager forwards each upload result to the delegates registered under the request's GET
 * action. The static fields hold the state the rest of the SDK reads.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.config.MRGSRemoteConfig;
import ru.pelraro.mrgservice.gdpr.MRGSGDPRImpl;
import ru.pelraro.mrgservice.gdpr.statistics.EventManager;
import ru.pelraro.mrgservice.internal.identifier.AdvertisingIdClientWrapper;
import ru.pelraro.mrgservice.internal.identifier.OpenUDID;
import ru.pelraro.mrgservice.internal.identifier.VendorIdClientWrapper;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;

/**
 * The SDK's entry: a game calls {@link #service} once, from its first activity or its Application.
 */
public final class MRGService {
    /** Option: the service server's base URL; the real server by default. */
    public static final String OPTION_SERVER = "server";

    /**
     * Compared with the caller's application context in service to decide whether the existing
     * instance is reused.
     */
    private static volatile Context appContext;
    private static volatile MRGService instance;
    private static volatile MRGSHost host;
    /**
     * Both become true only at the end of service, after the modules and the transfer manager are
     * started; nothing in this class resets them.
     */
    private static volatile boolean initialized;
    private static volatile boolean runService;

    /**
     * True while at least one activity is between onStart and onStop; the Lifecycle sets it.
     */
    boolean _isAppActive;
    /**
     * From the crashReports option; false when the option is absent, as Bundle.getBoolean defaults
     * to false.
     */
    boolean _isCrashReports;

    /**
     * Fixed at construction as authentication then billing; every lifecycle callback walks the
     * modules in this order.
     */
    private final List<MRGSModule> modules = new ArrayList<>();
    /**
     * Action name to its delegates, guarded by synchronizing on the map itself; a delegate
     * registered twice is called twice.
     */
    private final Map<String, List<MRGSTransferManager.MRGSTransferManagerDelegate>> delegates = new HashMap<>();
    private Activity currentActivity;
    /**
     * Changed only from the lifecycle callbacks.
     */
    private int startedActivities;

    private MRGService() {
        modules.add(new MRGSAuthenticationModule());
        modules.add(new MRGSBillingModule());
    }

    /**
     * Starts the SDK, once per application. options: "billing" (google, samsung, huawei, amazon,
     * facebook-cloud, my-games), "useMyGamesBillingOnly", "server", "crashReports" (boolean);
     * sdkParams: a Bundle per SDK, under the SDK's name.
     */
    public static synchronized MRGService service(Context context, String appId, String appSecret, Bundle options, Bundle sdkParams) {
        // A repeat call with the same application returns the existing service without rerunning
        // any init; a call with another application context builds a new service and replaces
        // instance. context and options must not be null, as both are used directly.
        if (instance != null && appContext == context.getApplicationContext()) {
            return instance;
        }
        MRGService service = new MRGService();
        // instance is published before the modules run, so instance() already returns this service
        // while they initialise.
        instance = service;
        setAppContext(context.getApplicationContext());
        MRGSApplication.instance().init(appContext, appId, appSecret);
        // A missing server option reaches MRGSHost as null.
        host = new MRGSHost(options.getString(OPTION_SERVER));
        ((Application) appContext).registerActivityLifecycleCallbacks(service.new Lifecycle());

        // The id helpers read the same options; the billing option sets OpenUDID's platform.
        AdvertisingIdClientWrapper.init(options);
        VendorIdClientWrapper.init(options);
        OpenUDID.getInstance().setPlatform(options.getString("billing"));

        // Modules that also listen for config updates are added as listeners here, before the
        // first updateConfig below.
        for (MRGSModule module : service.modules) {
            module.init(service, options, sdkParams);
            if (module instanceof MRGSRemoteConfig.OnUpdateConfigListener) {
                MRGSRemoteConfig.getInstance().addOnUpdateConfigListener((MRGSRemoteConfig.OnUpdateConfigListener) module);
            }
        }

        // The factory's result is cast to the implementation to reach its version handler, which
        // listens for config updates, and its event manager.
        MRGSGDPRImpl gdpr = (MRGSGDPRImpl) MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR();
        MRGSRemoteConfig.getInstance().addOnUpdateConfigListener(gdpr.getVersionHandler(appContext));
        EventManager gdprEvents = gdpr.getEventManager(appContext);

        // Answers for the "config" action go to the remote config through the dispatcher.
        service.registerTransferManagerDelegate("config", (MRGSTransferManager.MRGSTransferManagerDelegate) MRGSRemoteConfig.getInstance());
        service._isCrashReports = options.getBoolean("crashReports");
        TransferManager.run(service.new Dispatcher());
        initialized = true;
        runService = true;
        // Unsent GDPR events are resent and the config is fetched last, once every config listener
        // and the config delegate are in place, so the first config reaches all of them.
        gdprEvents.resendUnsentEvents();
        MRGSRemoteConfig.getInstance().updateConfig();
        return service;
    }

    public static MRGService instance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static MRGSHost getMRGSHost() {
        return host;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean getIsRunService() {
        return runService;
    }

    /**
     * Uses the stored application context, so it only works after service has set it.
     */
    public static SharedPreferences getSharedPreferences(String name) {
        return getSharedPreferences(appContext, name);
    }

    public static SharedPreferences getSharedPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** Fetches the device's country and region from the service's geo server. */
    public void fetchGeoIpInfo(BiConsumer<MRGSGeoIpInfo, MRGSError> callback) {
        GeoIpInfoFetcher.getDefault().fetchGeoIpInfo(callback);
    }

    /**
     * Delegates sharing an action are called in registration order.
     */
    public void registerTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        synchronized (delegates) {
            List<MRGSTransferManager.MRGSTransferManagerDelegate> list = delegates.get(action);
            if (list == null) {
                delegates.put(action, list = new ArrayList<>());
            }
            list.add(delegate);
        }
    }

    /**
     * Reads action from the request's GET part; a null map or a missing action becomes the key
     * "null" through String.valueOf. A copy is returned so delegates run outside the lock.
     */
    private List<MRGSTransferManager.MRGSTransferManagerDelegate> delegatesOf(MRGSMap requestParams) {
        Object action = requestParams == null ? null : requestParams.getFromPath("GET", "action");
        synchronized (delegates) {
            List<MRGSTransferManager.MRGSTransferManagerDelegate> list = delegates.get(String.valueOf(action));
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }

    /** Hands each server answer to the delegates registered for its action. */
    private final class Dispatcher implements MRGSTransferManager.MRGSTransferManagerDelegate {
        @Override
        public void uploadFinished(String serverAnswer, MRGSMap requestParams) {
            for (MRGSTransferManager.MRGSTransferManagerDelegate d : delegatesOf(requestParams)) {
                d.uploadFinished(serverAnswer, requestParams);
            }
        }

        @Override
        public void uploadFailed(MRGSMap request, String error, MRGSMap requestParams) {
            for (MRGSTransferManager.MRGSTransferManagerDelegate d : delegatesOf(requestParams)) {
                d.uploadFailed(request, error, requestParams);
            }
        }
    }

    /** Follows the activities: the current one, and the app's foreground and background. */
    private final class Lifecycle implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            currentActivity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            currentActivity = activity;
            // Post-increment: the first started activity (count 0 to 1) marks the app active,
            // resumes transfers and sends onAppStart to every module before the per-activity
            // onStart.
            if (startedActivities++ == 0) {
                _isAppActive = true;
                TransferManager.onResume();
                for (MRGSModule module : modules) {
                    module.onAppStart(activity);
                }
            }
            for (MRGSModule module : modules) {
                module.onStart(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            for (MRGSModule module : modules) {
                module.onStop(activity);
            }
            // Pre-decrement: when the last started activity stops (1 to 0), modules get onAppStop
            // after their onStop, then transfers pause. Moving from activity A to B starts B
            // before A stops, so the count goes 1, 2, 1 and no app stop fires.
            if (--startedActivities == 0) {
                _isAppActive = false;
                for (MRGSModule module : modules) {
                    module.onAppStop(activity);
                }
                TransferManager.onPause();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Clears only when the destroyed activity is still the current one, so a newer
            // activity stays current.
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }
    }
}
