/*
 * Tests two rules of MRGService.service: a start with an empty options Bundle completes and
 * records a problem in MRGSIntegrationCheck, and activity lifecycle events reach the registered
 * modules in order. Both tests clear the active network so no request leaves the device. The
 * second test adds a recording MRGSAdapterModule to the service's private modules list by
 * reflection, then drives two activities with Robolectric and compares the callbacks it saw.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start's own rules: an options Bundle without settings, and the lifecycle reaching the modules. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {

    @Test
    public void emptyOptionsAreReportedAndTheStartGoesOn() {
        Application app = RuntimeEnvironment.getApplication();
        // Offline, so the default server is never called.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MRGService.service(app, "app-1", "secret-1", new Bundle(), new Bundle());
        assertTrue(MRGService.isInitialized());
        // The problem is found as a substring of the list's string form, so its exact wording in
        // the SDK matters here.
        assertTrue(MRGSIntegrationCheck.getInstance().getProblems().toString().contains("optionsParams is null or empty"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void activityStartAndStopReachTheModules() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Bundle options = new Bundle();
        // Non-empty options keep this start off the empty-options path checked above.
        options.putString("billing", "unknown");
        MRGService.service(app, "app-1", "secret-1", options, new Bundle());
        final List<String> calls = new ArrayList<>();
        Field modules = MRGService.class.getDeclaredField("modules");
        modules.setAccessible(true);
        ((List<MRGSModule>) modules.get(MRGService.instance())).add(new MRGSAdapterModule() {
            @Override
            public boolean init(MRGService service, Bundle options, Bundle sdkParams) {
                return true;
            }

            @Override
            public String getName() {
                return "recorder";
            }

            @Override
            public String getVersionString() {
                return "";
            }

            @Override
            public String getVersion() {
                return "";
            }

            @Override
            public String getBuild() {
                return "";
            }

            @Override
            public void onStart(Activity activity) {
                calls.add("start");
            }

            @Override
            public void onStop(Activity activity) {
                calls.add("stop");
            }

            @Override
            public void onAppStart(Activity activity) {
                calls.add("appStart");
            }

            @Override
            public void onAppStop(Activity activity) {
                calls.add("appStop");
            }
        });

        // setup() takes each activity through create, start and resume, so the second activity
        // starts while the first is still started.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // The current activity is the one resumed last.
        assertEquals(second.get(), MRGService.instance().getCurrentActivity());
        first.pause().stop();
        second.pause().stop();
        // Expected order: appStart fires once with the first activity's start, each activity adds
        // its own start and stop, and appStop comes only after the second activity stops. The
        // first stop alone does not end the app session.
        assertEquals(List.of("appStart", "start", "start", "stop", "stop", "appStop"), calls);
    }
}
