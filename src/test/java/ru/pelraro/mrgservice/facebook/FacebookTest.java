/*
 * Exercises MRGSFacebook end to end against a StandInServer. start() clears the static singletons
 * of MRGService, MRGSFacebook and TransferManager by reflection, then calls MRGService.service
 * with a Facebook section, so each call behaves like a fresh app launch that must restore any
 * saved session. Web logins and game requests open a CustomTabMainActivity. browse() plays the
 * browser: it requests the dialog URL, takes the 302 Location, optionally rewrites part of it and
 * delivers it to the activity as a new intent. Callbacks are built by to(), a dynamic proxy that
 * records each on* argument in a Got, whose await() pumps the main looper until a value arrives.
 */
package ru.pelraro.mrgservice.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.gamingservices.cloudgaming.CloudPlayers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.TransferManager;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.facebook.mobile.ui.CustomTabMainActivity;
import ru.pelraro.mrgservice.facebook.mobile.ui.ShareController;
import ru.pelraro.mrgservice.social.MRGSSocial;
import ru.pelraro.standin.GraphStandIn;
import ru.pelraro.standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * A new server for app "fbtest" is started in setUp and stopped in tearDown. start() passes
     * its baseUrl as the service's "server" option.
     */
    private StandInServer server;
    private Application app;

    /** Everything a callback was given, in order. */
    private static final class Got {
        /**
         * CopyOnWriteArrayList lets callbacks add values from any thread while the test thread
         * reads the list.
         */
        final List<Object> values = new CopyOnWriteArrayList<>();

        /**
         * Runs up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds,
         * then fails with "no answer" if nothing arrived. It returns only the first value, so
         * tests that care about duplicates check values.size() afterwards.
         */
        Object await() throws InterruptedException {
            for (int i = 0; i < 500 && values.isEmpty(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            assertFalse("no answer", values.isEmpty());
            return values.get(0);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The app name and secret match the ones start() passes to MRGService.service.
        server = new StandInServer("fbtest", "secret").start();
        app = RuntimeEnvironment.getApplication();
        // A browser with custom tabs, as the login and request dialogs need.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.chrome";
        ResolveInfo tabs = new ResolveInfo();
        tabs.serviceInfo = new ServiceInfo();
        tabs.serviceInfo.packageName = "com.android.chrome";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null)), browser);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.support.customtabs.action.CustomTabsService")
                .setPackage("com.android.chrome"), tabs);
        // Player "1001" is the signed-in cloud player until cloudLoginUserFriendsAndRequests
        // switches to "1002".
        CloudPlayers.signIn("1001");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * f.set(null, null) writes null into a static field; the first null is the target object,
     * which static fields ignore. setAccessible allows private fields.
     */
    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** A start of the game: the service with a Facebook section, and the game's activity. */
    private MRGSFacebook start(String billing, String appId) throws Exception {
        // The singletons are cleared before service(), so getInstance returns newly built objects
        // that must load their state from storage rather than memory.
        clear(MRGService.class, "instance");
        clear(MRGSFacebook.class, "instance");
        clear(TransferManager.class, "client"); // the sender asks this test's server for its token
        Bundle options = new Bundle();
        options.putString("server", server.baseUrl());
        options.putString("billing", billing);
        Bundle facebook = new Bundle();
        facebook.putString("enable", "true");
        facebook.putString("appId", appId);
        Bundle sdkParams = new Bundle();
        sdkParams.putBundle("Facebook", facebook);
        // Only "billing" varies between tests: null for the web login, "facebook-cloud" for the
        // cloud path.
        MRGService.service(app, "fbtest", "secret", options, sdkParams);
        Robolectric.buildActivity(Activity.class).setup();
        // The result is null when the Facebook section is rejected, as
        // enabledWithoutAppIdIsReported expects for an empty appId.
        return MRGSFacebook.getInstance();
    }

    private static void browse(String changeFrom, String changeTo) throws Exception {
        // This overload delivers the redirect to a tab that was not recreated.
        browse(changeFrom, changeTo, false);
    }

    /** The browser: opens the dialog the custom tab was given and hands its redirect to the activity. */
    private static void browse(String changeFrom, String changeTo, boolean recreateTab) throws Exception {
        // The first started activity is the SDK's launch of the tab. The tab then starts the
        // dialog itself, which is read as the next started activity further down.
        Intent tab = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<CustomTabMainActivity> activity = Robolectric.buildActivity(CustomTabMainActivity.class, tab).setup();
        if (recreateTab) { // recreated behind the tab: the redirect comes before its first resume
            Bundle saved = new Bundle();
            // The saved state taken before destroy is what the new instance gets in create and
            // postCreate; it is never resumed before newIntent.
            activity.pause().stop().saveInstanceState(saved).destroy();
            activity = Robolectric.buildActivity(CustomTabMainActivity.class, tab).create(saved).start().postCreate(saved);
        }
        Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fetching the dialog URL directly with redirects off exposes the server's 302 and its
        // Location, the address a browser would follow.
        HttpURLConnection http = (HttpURLConnection) new URL(dialog.getDataString()).openConnection();
        http.setInstanceFollowRedirects(false);
        assertEquals(302, http.getResponseCode());
        // The rewrite edits the redirect. For example, "&state=" to "&state=1" puts a 1 in front
        // of the state value so it no longer matches, while "" to "" leaves the URL unchanged.
        String redirect = http.getHeaderField("Location").replace(changeFrom, changeTo);
        activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        // Once it has handled the redirect, the tab must finish itself.
        assertTrue(activity.get().isFinishing());
    }

    /** A callback of the given type that hands what it gets (or "done") to got. */
    private static <T> T to(Got got, Class<T> type) {
        // The handler records args[0] for every method whose name starts with "on", or "done" for
        // methods without arguments. Other methods record nothing. Only the first argument is
        // kept.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getName().startsWith("on") && got.values.add(args == null ? "done" : args[0])));
    }

    /**
     * Joins the userId of each MRGSUser, or the element itself for anything else, separated by
     * spaces and trimmed. For example, users 1003 and 1002 give "1003 1002".
     */
    private static String ids(Object users) {
        StringBuilder ids = new StringBuilder();
        for (Object user : (List<?>) users) {
            ids.append(user instanceof MRGSUser ? ((MRGSUser) user).userId() : user).append(' ');
        }
        return ids.toString().trim();
    }

    /**
     * This is the logged-in state several tests start from: user 1001, "Anna Petrova", and only
     * "public_profile" granted.
     */
    private MRGSFacebook loggedIn() throws Exception {
        MRGSFacebook facebook = start(null, "fbapp");
        Got got = new Got();
        facebook.login(to(got, MRGSLoginCallback.class));
        browse("", "");
        MRGSCredentials credentials = (MRGSCredentials) got.await();
        assertEquals("1001", credentials.getUserId());
        assertEquals("Anna Petrova", credentials.getUser().fullName());
        assertEquals(credentials.getAuthInfo().accessToken(), facebook.getAuthInfo().accessToken());
        assertEquals(Collections.singletonList("public_profile"), facebook.getAuthInfo().getGrantedScopes());
        return facebook;
    }

    @Test
    public void loginCurrentUserLogoutAndRestart() throws Exception {
        MRGSFacebook facebook = loggedIn();
        assertTrue(facebook.isLoggedIn());
        // Polls up to 500 times at 20 ms for two reports, then waits 300 ms more so a third,
        // unwanted report would be counted.
        for (int i = 0; i < 500 && server.social.reports.size() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        Thread.sleep(300);
        assertEquals("login and user info, once", 2, server.social.reports.size());
        Got current = new Got();
        facebook.getCurrentUser(to(current, MRGSAuthentication.UserCallback.class));
        assertEquals("1001", ((MRGSUser) current.await()).userId());
        String token = facebook.getAuthInfo().accessToken();

        // The restart must restore the same token without a new login.
        facebook = start(null, "fbapp");
        assertTrue(facebook.isLoggedIn());
        assertEquals(token, facebook.getAuthInfo().accessToken());

        facebook.logout();
        assertFalse(facebook.isLoggedIn());
        // After logout, a further restart must still find no session.
        assertFalse(start(null, "fbapp").isLoggedIn());
    }

    @Test
    public void loginSurvivesRecreatedTab() throws Exception {
        MRGSFacebook facebook = start(null, "fbapp");
        Got back = new Got(); // recreated, then back from the tab without a redirect
        facebook.login(to(back, MRGSLoginCallback.class));
        // recreate() without any redirect means the user came back from the tab: the login ends as
        // cancelled and the tab finishes.
        ActivityController<CustomTabMainActivity> tab = Robolectric.buildActivity(CustomTabMainActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().recreate();
        assertEquals(MRGSAuthenticationModule.ERROR_USER_CANCELED, ((MRGSError) back.await()).getErrorCode());
        assertTrue(tab.get().isFinishing());
        // Leftover started intents are cleared so browse() picks up the second login's tab first.
        shadowOf(app).clearNextStartedActivities();

        Got got = new Got();
        facebook.login(to(got, MRGSLoginCallback.class));
        browse("", "", true);
        assertEquals("1001", ((MRGSCredentials) got.await()).getUserId());
    }

    @Test
    public void shareReportsOnceAndCloses() throws Exception {
        start(null, "fbapp");
        Got shared = new Got();
        // The share goes straight through ShareController with a separate activity; its tab is
        // then given a redirect by hand.
        ShareController.shareWithChromeTabs(Robolectric.buildActivity(Activity.class).setup().get(), to(shared, MRGSSocial.ShareCallback.class));
        ActivityController<CustomTabMainActivity> tab = Robolectric.buildActivity(CustomTabMainActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fbfbapp://authorize?to%5B0%5D=1002")));
        assertEquals("done", shared.await());
        assertTrue(tab.get().isFinishing());
        // The wait and the extra idle give any second callback time to arrive; exactly one value
        // must be recorded.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals(1, shared.values.size());
    }

    @Test
    public void failedLoginsLeaveNoSession() throws Exception {
        MRGSFacebook facebook = start(null, "fbapp");
        Got denied = new Got();
        facebook.login(to(denied, MRGSLoginCallback.class));
        // Replacing "#access_token=" puts error=access_denied in front of the token, and the login
        // reports ERROR_API.
        browse("#access_token=", "#error=access_denied&error_description=Permissions+error&access_token=");
        assertEquals(MRGSAuthenticationModule.ERROR_API, ((MRGSError) denied.await()).getErrorCode());

        Got wrongState = new Got();
        facebook.login(to(wrongState, MRGSLoginCallback.class));
        // A state that no longer matches the login's must fail with code -1 and keep no session.
        browse("&state=", "&state=1");
        assertEquals(-1, ((MRGSError) wrongState.await()).getErrorCode());
        assertFalse(facebook.isLoggedIn());

        // The token arrives but the user fetch fails with 500, and no session is left, not even
        // after a restart.
        GraphStandIn.failNextUserRequest();
        Got noUser = new Got();
        facebook.login(to(noUser, MRGSLoginCallback.class));
        browse("", "");
        assertEquals(500, ((MRGSError) noUser.await()).getErrorCode());
        assertFalse(facebook.isLoggedIn());
        assertFalse(start(null, "fbapp").isLoggedIn());
    }

    @Test
    public void friendsUsersAndAvatar() throws Exception {
        MRGSFacebook facebook = loggedIn();
        Got byId = new Got();
        facebook.getUserWithId("1003", to(byId, MRGSAuthentication.UserCallback.class));
        assertEquals("Clara", ((MRGSUser) byId.await()).firstName());
        Got cached = new Got();
        // The second request for 1003 must call back exactly once; the sleep and idle that follow
        // give a duplicate time to appear.
        facebook.getUserWithId("1003", to(cached, MRGSAuthentication.UserCallback.class));
        cached.await();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(1, cached.values.size());

        Got byIds = new Got(); // 1002 is not cached yet: the friends are fetched
        facebook.getUsersWithId(Arrays.asList("1003", "1002"), to(byIds, MRGSSocial.FriendsCallback.class));
        browse("", ""); // the re-login asking for user_friends
        assertEquals("1003 1002", ids(byIds.await()));
        // Fetching unknown users asks for user_friends through the re-login, and that scope is
        // then granted.
        assertTrue(facebook.getAuthInfo().getGrantedScopes().contains("user_friends"));
        Got friends = new Got();
        facebook.getFriends(to(friends, MRGSSocial.FriendsCallback.class));
        // Only 1002 is a friend, so 1003 in the previous answer came from the user cache.
        assertEquals("1002", ids(friends.await()));

        Got avatar = new Got();
        // The avatar is asked for at 20 and 30; the bitmap's height must equal the last argument,
        // 30.
        facebook.getUserAvatar((MRGSUser) byId.await(), to(avatar, MRGSAvatarCallback.class), 20, 30);
        assertEquals(30, ((Bitmap) avatar.await()).getHeight());

        facebook.logout(); // the next session starts with no users cached
        Got login = new Got();
        facebook.login(to(login, MRGSLoginCallback.class));
        browse("", "");
        login.await();
        Got again = new Got();
        facebook.getUsersWithId(Arrays.asList("1003", "1002"), to(again, MRGSSocial.FriendsCallback.class));
        // In the new session 1003 is neither cached nor a friend, so only 1002 is returned.
        assertEquals("1002", ids(again.await()));
    }

    @Test
    public void gameRequestsSendGetDelete() throws Exception {
        MRGSFacebook facebook = loggedIn();
        Got sent = new Got();
        facebook.sendGameRequest("Trash Truck", "Drive with me", true, to(sent, MRGSSocial.GameRequestResultCallback.class));
        browse("", "");
        assertEquals("1003", ids(sent.await()));
        Got toEleven = new Got();
        // Eleven recipients, all the same id: the result must list 11 entries, so repeated ids are
        // not merged.
        facebook.sendGameRequest("Trash Truck", "Drive with me", false, Collections.nCopies(11, "1002"),
                to(toEleven, MRGSSocial.GameRequestResultCallback.class));
        browse("", "");
        assertEquals(11, ((List<?>) toEleven.await()).size());

        Got received = new Got();
        facebook.getGameRequests(to(received, MRGSSocial.GameRequestCallback.class));
        // One incoming request is on the server. Deleting it by its "id" leaves an empty list on
        // the next read.
        MRGSList list = (MRGSList) received.await();
        assertEquals(1, list.size());
        MRGSMap request = (MRGSMap) list.get(0);
        Got deleted = new Got();
        facebook.deleteGameRequest((String) request.get("id"), to(deleted, MRGSSocial.GameRequestDeleteCallback.class));
        assertEquals("done", deleted.await());
        Got after = new Got();
        facebook.getGameRequests(to(after, MRGSSocial.GameRequestCallback.class));
        assertEquals(0, ((MRGSList) after.await()).size());
    }

    @Test
    public void refreshWhenAlmostExpiredIsKeptAfterRestart() throws Exception {
        // A short login lifetime of 120 makes the new session close to expiry, so getAuthInfo has
        // to refresh it.
        GraphStandIn.setLoginLifetime(120);
        MRGSFacebook facebook = loggedIn();
        String old = facebook.getAuthInfo().accessToken();
        Got refreshed = new Got();
        facebook.getAuthInfo((info, error) -> refreshed.values.add(info != null ? info : error));
        MRGSAuthInfo info = (MRGSAuthInfo) refreshed.await();
        assertFalse(old.equals(info.accessToken()));
        // Times are compared in seconds: the refreshed expiry must be more than 86400 beyond now,
        // at least a day ahead.
        assertTrue(info.expirationDate() > System.currentTimeMillis() / 1000 + 86400);

        // The restart must restore the refreshed token, not the one from the login.
        assertEquals(info.accessToken(), start(null, "fbapp").getAuthInfo().accessToken());
    }

    @Test
    public void cloudLoginUserFriendsAndRequests() throws Exception {
        // With "facebook-cloud" billing, login completes without any tab or browse() step.
        MRGSFacebook facebook = start("facebook-cloud", "fbapp");
        assertFalse(facebook.isLoggedIn());
        Got got = new Got();
        facebook.login(to(got, MRGSLoginCallback.class));
        MRGSCredentials credentials = (MRGSCredentials) got.await();
        assertEquals("Anna Petrova", credentials.getUser().fullName());
        long now = System.currentTimeMillis() / 1000; // expiry in seconds, as on the other networks
        // The expiry must lie between now and now + 61 × 86400 = now + 5,270,400 seconds.
        assertTrue(credentials.getAuthInfo().expirationDate() > now && credentials.getAuthInfo().expirationDate() < now + 61 * 86400);
        assertTrue(facebook.isLoggedIn());

        Got current = new Got();
        facebook.getCurrentUser(to(current, MRGSAuthentication.UserCallback.class));
        assertEquals("1001", ((MRGSUser) current.await()).userId());
        Got friends = new Got();
        facebook.getFriends(to(friends, MRGSSocial.FriendsCallback.class));
        assertEquals("1002", ids(friends.await()));
        Got sent = new Got();
        facebook.sendGameRequest("Trash Truck", "Drive with me", true, to(sent, MRGSSocial.GameRequestResultCallback.class));
        assertEquals("1003", ids(sent.await()));
        Got received = new Got();
        facebook.getGameRequests(to(received, MRGSSocial.GameRequestCallback.class));
        MRGSList list = (MRGSList) received.await();
        assertEquals(1, list.size());
        Got deleted = new Got();
        facebook.deleteGameRequest((String) ((MRGSMap) list.get(0)).get("id"), to(deleted, MRGSSocial.GameRequestDeleteCallback.class));
        assertEquals("done", deleted.await());

        CloudPlayers.signIn("1002"); // the cloud session's player changes
        Got next = new Got();
        facebook.login(to(next, MRGSLoginCallback.class));
        // A new login after the player switch returns the new player's profile, not the earlier
        // session's.
        assertEquals("Boris Orlov", ((MRGSCredentials) next.await()).getUser().fullName());
    }

    @Test
    public void enabledWithoutAppIdIsReported() throws Exception {
        // With an empty appId no instance is created, and the integration check records the
        // problem text.
        assertNull(start(null, ""));
        assertTrue(MRGSIntegrationCheck.getInstance().getProblems().toString().contains("MRGSFacebook enabled but appId is not set"));
    }
}
