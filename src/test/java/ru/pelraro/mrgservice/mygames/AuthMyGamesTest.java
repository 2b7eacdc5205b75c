package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.TransferManager;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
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

    private static final String APP_ID = "app-1";
    private static final String APP_SECRET = "secret-1";
    private static StandInServer server;
    private static Object savedClient;

    private Activity game;
    private ActivityController<CustomTabMainActivity> tab;
    private String tabUrl;
    private final Object[] result = new Object[1];

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new StandInServer(APP_ID, APP_SECRET).start();
        }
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
        start("mg-client");
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        restoreClient();
    }

    @Test
    public void loginGivesUserAndSessionSurvivesRestart() throws Exception {
        MRGSCredentials credentials = (MRGSCredentials) login(3600);
        assertTrue(tabUrl, tabUrl.contains("client_id=mg-client"));
        assertEquals("17402983", credentials.getUserId());
        assertEquals("truckdriver", credentials.getUser().nick());
        assertEquals("male", credentials.getUser().gender());
        assertTrue(MRGSMyGames.getInstance().isLoggedIn());
        assertEquals("Alexey Volkov", currentUser().fullName());
        assertEquals("17402983", MyGamesUtils.retrieveUserId()); // metrics and events carry it
        waitFor(() -> server.social.reports.size() >= 2); // login and user info reach the service

        start("mg-client");
        assertTrue(MRGSMyGames.getInstance().isLoggedIn());
        assertEquals(credentials.getAuthInfo().accessToken(), MRGSMyGames.getInstance().getAuthInfo().accessToken());
        assertEquals("17402983", currentUser().userId());
    }

    @Test
    public void almostExpiredAuthInfoIsRefreshed() throws Exception {
        MRGSCredentials credentials = (MRGSCredentials) login(60);
        MRGSAuthInfo[] info = new MRGSAuthInfo[1];
        MRGSMyGames.getInstance().getAuthInfo(new BiConsumer<MRGSAuthInfo, MRGSError>() {
            @Override
            public void accept(MRGSAuthInfo authInfo, MRGSError error) {
                info[0] = authInfo;
            }
        });
        waitFor(() -> info[0] != null);
        assertNotEquals(credentials.getAuthInfo().accessToken(), info[0].accessToken());
        assertTrue(info[0].expirationDate() > MRGS.timeUnix() + 3000);

        start("mg-client");
        assertEquals(info[0].accessToken(), MRGSMyGames.getInstance().getAuthInfo().accessToken());
    }

    @Test
    public void logoutEndsTheSessionForGood() throws Exception {
        login(3600);
        MRGSMyGames.getInstance().logout();
        assertFalse(MRGSMyGames.getInstance().isLoggedIn());

        start("mg-client");
        assertFalse(MRGSMyGames.getInstance().isLoggedIn());
        assertEquals(52, ((MRGSError) currentUserResult()).getErrorCode());
        assertNull(MyGamesUtils.retrieveUserId());
    }

    @Test
    public void returningFromTheTabWithoutRedirectCancels() throws Exception {
        openTab();
        tab.pause().resume();
        waitFor(() -> result[0] != null);
        assertEquals(51, ((MRGSError) result[0]).getErrorCode());
        assertFalse(MRGSMyGames.getInstance().isLoggedIn());
    }

    @Test
    public void enabledWithoutClientIdIsAProblem() throws Exception {
        start(null);
        assertNull(MRGSMyGames.getInstance());
        assertTrue(MRGSIntegrationCheck.getInstance().getProblems().contains("MRGSAuthentication: MRGSMyGames enabled but clientId is empty"));
    }

    private void start(String clientId) throws Exception {
        reset(MRGService.class, "instance");
        reset(MRGSMyGames.class, "instance");
        Bundle options = new Bundle();
        options.putString(MRGService.OPTION_SERVER, server.baseUrl());
        Bundle myGames = new Bundle();
        myGames.putString("enable", "true");
        myGames.putString("clientId", clientId);
        Bundle sdkParams = new Bundle();
        sdkParams.putBundle("MyGames", myGames);
        ReentrantLock lock = (ReentrantLock) field("lock").get(null);
        if (lock != null) {
            lock.lock(); // no send pass runs while the sender's client is swapped
        }
        try {
            if (savedClient == null) {
                savedClient = field("client").get(null);
            }
            field("client").set(null, null); // the start builds one for this server
            MRGService.service(RuntimeEnvironment.getApplication(), APP_ID, APP_SECRET, options, sdkParams);
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /** Gives the sender back the client other tests left, once no pass runs. */
    private static void restoreClient() throws Exception {
        ReentrantLock lock = (ReentrantLock) field("lock").get(null);
        if (savedClient != null && lock != null) {
            lock.lock();
            field("client").set(null, savedClient);
            lock.unlock();
        }
    }

    private static Field field(String name) throws Exception {
        Field field = TransferManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private void openTab() {
        MRGSMyGames.getInstance().login(new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                result[0] = credentials;
            }

            @Override
            public void onError(MRGSError error) {
                result[0] = error;
            }
        });
        Intent started = shadowOf(game).getNextStartedActivity();
        tab = Robolectric.buildActivity(CustomTabMainActivity.class, started).setup();
        tabUrl = shadowOf(tab.get()).getNextStartedActivity().getDataString();
    }

    /** The login up to the server's success redirect, which carries a session of the given lifetime. */
    private Object login(int expiresIn) throws Exception {
        openTab();
        String state = Uri.parse(tabUrl).getQueryParameter("state");
        String redirect = "mygms-" + game.getPackageName() + "://" + MRGService.getMRGSHost().getHost()
                + "pub/mygamesloginsuccess.php?" + server.social.signIn(expiresIn) + "&state=" + state;
        tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        assertTrue(tab.get().isFinishing());
        waitFor(() -> result[0] != null);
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
        return user[0];
    }

    private static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }
}
