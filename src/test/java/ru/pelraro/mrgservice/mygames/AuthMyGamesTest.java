/*
 * Tests MRGSMyGames through its web login. setUp registers a browser with custom tabs, sets the
 * server's gender to "m", starts the service with clientId "mg-client" and builds a game activity.
 * openTab() calls login, then takes the tab intent the game started and the URL the tab opened.
 * login() and redirect() finish the flow: they build the success redirect from the server's signIn
 * session and the tab URL's state, deliver it as a new intent, and wait for the shared result
 * slot. start() restarts with a MyGames section, so the restart tests check what storage restored.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;


import ru.pelraro.mrgservice.AuthRun;
import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.amazon.MRGSAmazon;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.config.MRGSRemoteConfig;
import ru.pelraro.mrgservice.internal.mygames.MyGamesUtils;
import ru.pelraro.mrgservice.mygames.ui.CustomTabMainActivity;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;
import ru.pelraro.standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MyGames sign-in as a game uses it: MRGService starts with MyGames enabled, the login runs in a
 * custom tab, and the browser's part is played by delivering the redirect to the activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AuthMyGamesTest {

    /**
     * Taken from AuthRun.server(). Its social part supplies sessions and gender and records
     * reports, and its config feeds the remote config.
     */
    private StandInServer server;

    private Activity game;
    /**
     * openTab() sets both the tab and tabUrl; redirect() reads the login's state from tabUrl.
     */
    private ActivityController<CustomTabMainActivity> tab;
    private String tabUrl;
    private final Object[] result = new Object[1];
    /**
     * A single callback for all logins fills result. openTab() resets the slot, and the Amazon
     * login in badGoogleGamesBundleLeavesAmazonAndMyGames reuses it.
     */
    private final MRGSLoginCallback callback = new MRGSLoginCallback() {
        @Override
        public void onSuccess(MRGSCredentials credentials) {
            result[0] = credentials;
        }

        @Override
        public void onError(MRGSError error) {
            result[0] = error;
        }
    };

    @Before
    public void setUp() throws Exception {
        server = AuthRun.server();
        // A browser with custom tabs, as on a phone.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.chrome";
        browser.activityInfo.name = "Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null)), browser);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.chrome";
        service.serviceInfo.name = "Tabs";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent("android.support.customtabs.action.CustomTabsService").setPackage("com.android.chrome"), service);
        // "m" becomes "male" in the user, as loginGivesUserAndSessionSurvivesRestart checks; an
        // empty value stays "".
        server.social.gender = "m";
        start("mg-client");
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void loginGivesUserAndSessionSurvivesRestart() throws Exception {
        server.config.put("mygamesLocale", 1); // the remote config turns the page's language on
        MRGSRemoteConfig.getInstance().updateConfig();
        Field localisation = MRGSMyGames.class.getDeclaredField("isLocalizationEnabled");
        localisation.setAccessible(true);
        // The private isLocalizationEnabled flag is polled until the config update has applied, so
        // the tab URL then carries "&lang=".
        AuthRun.waitFor(() -> (Boolean) localisation.get(MRGSMyGames.getInstance()));

        MRGSCredentials credentials = (MRGSCredentials) login(3600);
        assertTrue(tabUrl, tabUrl.contains("client_id=mg-client") && tabUrl.contains("&lang="));
        assertEquals("17402983", credentials.getUserId());
        assertEquals("truckdriver", credentials.getUser().nick());
        assertEquals("male", credentials.getUser().gender());
        assertTrue(MRGSMyGames.getInstance().isLoggedIn());
        assertEquals("Alexey Volkov", currentUser().fullName());
        assertEquals("17402983", MyGamesUtils.retrieveUserId()); // metrics and events carry it
        AuthRun.waitFor(() -> server.social.reports.size() >= 2); // login and user info reach the service

        // The restart must restore the access token and the user id from storage.
        start("mg-client");
        assertTrue(MRGSMyGames.getInstance().isLoggedIn());
        assertEquals(credentials.getAuthInfo().accessToken(), MRGSMyGames.getInstance().getAuthInfo().accessToken());
        assertEquals("17402983", currentUser().userId());
    }

    @Test
    public void almostExpiredAuthInfoIsRefreshed() throws Exception {
        // A 60-second session is close to expiry, so getAuthInfo must fetch a new token that lasts
        // more than 3000 seconds.
        MRGSCredentials credentials = (MRGSCredentials) login(60);
        MRGSAuthInfo[] info = new MRGSAuthInfo[1];
        MRGSMyGames.getInstance().getAuthInfo(new BiConsumer<MRGSAuthInfo, MRGSError>() {
            @Override
            public void accept(MRGSAuthInfo authInfo, MRGSError error) {
                info[0] = authInfo;
            }
        });
        AuthRun.waitFor(() -> info[0] != null);
        assertNotEquals(credentials.getAuthInfo().accessToken(), info[0].accessToken());
        assertTrue(info[0].expirationDate() > MRGS.timeUnix() + 3000);

        start("mg-client");
        // The restart must restore the refreshed token, not the one from the login.
        assertEquals(info[0].accessToken(), MRGSMyGames.getInstance().getAuthInfo().accessToken());
    }

    @Test
    public void logoutEndsTheSessionForGood() throws Exception {
        login(3600);
        MRGSMyGames.getInstance().setOnExternalLogoutCallback(null); // no listener any more
        MRGSMyGames.getInstance().logout();
        assertFalse(MRGSMyGames.getInstance().isLoggedIn());

        start("mg-client");
        assertFalse(MRGSMyGames.getInstance().isLoggedIn());
        assertEquals(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, ((MRGSError) currentUserResult()).getErrorCode());
        // Logout also clears the user id that retrieveUserId hands to metrics.
        assertNull(MyGamesUtils.retrieveUserId());
    }

    @Test
    public void returningFromTheTabWithoutRedirectCancels() throws Exception {
        openTab();
        // Pausing and resuming the tab with no redirect is a return from the browser, which
        // cancels the login.
        tab.pause().resume();
        AuthRun.waitFor(() -> result[0] != null);
        assertEquals(MRGSAuthenticationModule.ERROR_USER_CANCELED, ((MRGSError) result[0]).getErrorCode());
        assertFalse(MRGSMyGames.getInstance().isLoggedIn());

        openTab();
        tab.recreate(); // recreated, then back without a redirect
        AuthRun.waitFor(() -> result[0] != null);
        assertEquals(MRGSAuthenticationModule.ERROR_USER_CANCELED, ((MRGSError) result[0]).getErrorCode());
        assertTrue(tab.get().isFinishing());
    }

    @Test
    public void loginWhoseUserFetchFailsLeavesNoSession() throws Exception {
        openTab();
        // The user fetch for this session fails, so the login ends with ERROR_API and leaves no
        // user, now or after a restart.
        assertEquals(MRGSAuthenticationModule.ERROR_API, ((MRGSError) redirect("access_token=revoked&refresh_token=revoked&expires_in=3600")).getErrorCode());
        assertFalse(MRGSMyGames.getInstance().isLoggedIn());
        assertEquals(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, ((MRGSError) currentUserResult()).getErrorCode());

        start("mg-client");
        assertFalse(MRGSMyGames.getInstance().isLoggedIn());
    }

    @Test
    public void loginSurvivesRecreatedTab() throws Exception {
        openTab();
        Bundle saved = new Bundle(); // recreated behind the tab: the redirect comes before its first resume
        tab.pause().stop().saveInstanceState(saved).destroy();
        // The new instance is built from the old intent and saved state and is never resumed
        // before the redirect arrives.
        tab = Robolectric.buildActivity(CustomTabMainActivity.class, tab.get().getIntent()).create(saved).start().postCreate(saved);
        assertEquals("17402983", ((MRGSCredentials) redirect(server.social.signIn(3600))).getUserId());
    }

    @Test
    public void genderNotGivenStaysUnset() throws Exception {
        server.social.gender = "";
        assertEquals("", ((MRGSCredentials) login(3600)).getUser().gender());
    }

    @Test
    public void badGoogleGamesBundleLeavesAmazonAndMyGames() throws Exception {
        Bundle googleGames = new Bundle();
        // GoogleGames is rejected and reported as a problem, while Amazon and MyGames from the
        // same bundle still log in.
        googleGames.putString("enable", "true"); // no appId
        Bundle amazon = new Bundle();
        amazon.putString("enable", "true");
        Bundle myGames = new Bundle();
        myGames.putString("enable", "true");
        myGames.putString("clientId", "mg-client");
        Bundle sdkParams = new Bundle();
        sdkParams.putBundle("GoogleGames", googleGames);
        sdkParams.putBundle("Amazon", amazon);
        sdkParams.putBundle("MyGames", myGames);
        AuthRun.start(sdkParams);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(MRGSIntegrationCheck.getInstance().getProblems().contains("MRGSAuthentication: MRGSGoogleGames enabled but appId is empty"));

        assertEquals("17402983", ((MRGSCredentials) login(3600)).getUserId());
        // The slot still holds the MyGames login, so it is cleared before the Amazon login is
        // awaited.
        result[0] = null;
        MRGSAmazon.getInstance().login(callback);
        AuthRun.waitFor(() -> result[0] != null);
        assertEquals("Amazon Customer", ((MRGSCredentials) result[0]).getUser().fullName());
    }

    @Test
    public void enabledWithoutClientIdIsAProblem() throws Exception {
        // A null clientId yields no MRGSMyGames instance and an integration-check problem.
        start(null);
        assertNull(MRGSMyGames.getInstance());
        assertTrue(MRGSIntegrationCheck.getInstance().getProblems().contains("MRGSAuthentication: MRGSMyGames enabled but clientId is empty"));
    }

    private void start(String clientId) throws Exception {
        Bundle myGames = new Bundle();
        myGames.putString("enable", "true");
        myGames.putString("clientId", clientId);
        AuthRun.start("MyGames", myGames);
    }

    private void openTab() {
        result[0] = null;
        MRGSMyGames.getInstance().login(callback);
        // The game's next started activity is the tab launch; once set up, the tab starts the
        // browser with the login URL.
        Intent started = shadowOf(game).getNextStartedActivity();
        tab = Robolectric.buildActivity(CustomTabMainActivity.class, started).setup();
        tabUrl = shadowOf(tab.get()).getNextStartedActivity().getDataString();
    }

    /** The login up to the server's success redirect, which carries a session of the given lifetime. */
    private Object login(int expiresIn) throws Exception {
        openTab();
        return redirect(server.social.signIn(expiresIn));
    }

    /** The server's success redirect to the open tab with the given session and the login's state. */
    private Object redirect(String session) throws Exception {
        // The state is copied from the tab URL so the redirect belongs to the login that is open.
        String state = Uri.parse(tabUrl).getQueryParameter("state");
        // The redirect is built from the app's "mygms-" scheme, the MRGS host, the success page,
        // the session from signIn and the login's state.
        String redirect = "mygms-" + game.getPackageName() + "://" + MRGService.getMRGSHost().getHost()
                + "pub/mygamesloginsuccess.php?" + session + "&state=" + state;
        tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        // The tab must finish as soon as it handles the redirect.
        assertTrue(tab.get().isFinishing());
        AuthRun.waitFor(() -> result[0] != null);
        return result[0];
    }

    private MRGSUser currentUser() {
        return (MRGSUser) currentUserResult();
    }

    private Object currentUserResult() {
        Object[] user = new Object[1];
        MRGSMyGames.getInstance().getCurrentUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(MRGSUser u) {
                user[0] = u;
            }

            @Override
            public void onError(MRGSError error) {
                user[0] = error;
            }
        });
        // Returns whatever the callback stored by the time getCurrentUser returned, with no
        // waiting; callers cast it directly.
        return user[0];
    }
}
