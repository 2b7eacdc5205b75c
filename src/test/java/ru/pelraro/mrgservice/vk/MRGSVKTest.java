/*
 * Drives the VK module end to end under Robolectric. A login goes from MRGSVK.loginWithScopes to
 * the VkLoginActivity trampoline, which starts VK's login screen for a result, and the answer fed
 * back to the trampoline reaches the caller's callback. Later tests use the logged-in module for
 * users, friends, avatars, game requests, wall posts and groups, and check that the token and
 * scopes outlive a restart until logout. Every test begins with restart(), which drops the MRGSVK
 * singleton, and reads each answer through a Result that pumps the main looper until a callback
 * fires.
 */
package ru.pelraro.mrgservice.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.vk.api.sdk.VKAuthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mrgservice.AuthRun;
import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.social.MRGSSocial;
import ru.pelraro.mrgservice.vk.ui.VkLoginActivity;

@RunWith(RobolectricTestRunner.class)
public class MRGSVKTest {
    /**
     * Compared by list equality with the granted scopes, so those must come back in this same
     * order.
     */
    private static final List<String> SCOPES = Arrays.asList("friends", "wall", "groups");

    /**
     * Rebuilt by every restart(); the intents it records are how the tests find the trampoline a
     * login starts.
     */
    private Activity game;

    @Before
    public void setUp() throws Exception {
        restart();
    }

    /** A new app start: the game starts the service with VK enabled. */
    private void restart() throws Exception {
        // Clearing MRGSVK's private static instance field means the module a test sees next does
        // not carry over from an earlier test or start, so only what MRGSVK keeps outside that
        // object can bring a session across a restart.
        Field instance = MRGSVK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Bundle vk = new Bundle();
        vk.putString("enable", "true");
        AuthRun.start("VKontakte", vk);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Drains whatever the start and the new activity queued on the main looper before a test
        // begins.
        idle();
    }

    /**
     * Robolectric's paused main looper runs queued tasks only when told to, so posted callbacks
     * and activity results arrive only through here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a login and returns the VK login trampoline with the intent it sent to VK's login screen. */
    private VkLoginActivity startLogin(List<String> scopes, Result result) {
        MRGSVK.getInstance().loginWithScopes(scopes, result);
        // Robolectric records the intent instead of launching it, so the test builds the
        // trampoline from that intent; create() alone is enough for it to start VK's screen for a
        // result.
        Intent start = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(VkLoginActivity.class, start).create().get();
    }

    private MRGSCredentials login() {
        // A failed login returns an MRGSError, which makes this cast throw and the test fail.
        return (MRGSCredentials) login(null);
    }

    /** A login through VK's screen; a given user id replaces the one VK's answer carries. */
    private Object login(String userId) {
        Result result = new Result();
        VkLoginActivity trampoline = startLogin(SCOPES, result);
        ShadowActivity.IntentForResult vkLogin = shadowOf(trampoline).getNextStartedActivityForResult();
        // VK's screen, built from the trampoline's request, sets its result while being created;
        // that result is what the trampoline receives next.
        VKAuthActivity vkScreen = Robolectric.buildActivity(VKAuthActivity.class, vkLogin.intent).create().get();
        Intent answer = shadowOf(vkScreen).getResultIntent();
        // An override such as "9999" keeps VK's answer otherwise intact but makes the module's
        // user lookup fail, which the failure test expects as ERROR_API.
        if (userId != null) {
            answer.putExtra("user_id", userId);
        }
        // receiveResult matches the intent to the request code the trampoline used when it started
        // VK's screen.
        shadowOf(trampoline).receiveResult(vkLogin.intent, shadowOf(vkScreen).getResultCode(), answer);
        // The trampoline has to finish after any answer, or it would stay on top of the game.
        assertTrue(trampoline.isFinishing());
        return result.get();
    }

    @Test
    public void loginGivesCredentialsWithUserAndScopes() {
        MRGSVK vk = MRGSVK.getInstance();
        assertNotNull("created by the authentication module", vk);
        assertFalse(vk.isLoggedIn());

        MRGSCredentials credentials = login();
        assertEquals(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte, credentials.getSocialId());
        assertEquals("1001", credentials.getUserId());
        assertEquals("Ivan Petrov", credentials.getUser().fullName());
        assertFalse(credentials.getAuthInfo().accessToken().isEmpty());
        assertEquals(SCOPES, credentials.getAuthInfo().getGrantedScopes());
        assertTrue(vk.isLoggedIn());

        Result current = new Result();
        vk.getCurrentUser(current);
        MRGSUser user = (MRGSUser) current.get();
        assertEquals("1001", user.userId());
        assertEquals("ivan.petrov", user.nick());
        assertEquals("male", user.gender());
        assertEquals("12.4.1990", user.birthDate());
    }

    @Test
    public void loginSurvivesRecreatedTrampoline() {
        Result result = new Result();
        MRGSVK.getInstance().loginWithScopes(SCOPES, result);
        ActivityController<VkLoginActivity> trampoline = Robolectric.buildActivity(VkLoginActivity.class,
                shadowOf(game).getNextStartedActivity()).create();
        ShadowActivity.IntentForResult vkLogin = shadowOf(trampoline.get()).getNextStartedActivityForResult();
        shadowOf(game).clearNextStartedActivities();
        // A recreation in the middle of the login, as on a configuration change, must neither lose
        // the pending callback nor start VK's screen a second time.
        trampoline.recreate();
        assertNull("one login screen", shadowOf(trampoline.get()).getNextStartedActivityForResult());
        VKAuthActivity vkScreen = Robolectric.buildActivity(VKAuthActivity.class, vkLogin.intent).create().get();
        // The recreated instance never started VK's screen itself, so receiveResult could not
        // match its request; the result is handed over directly with the original request code.
        shadowOf(trampoline.get()).callOnActivityResult(vkLogin.requestCode, shadowOf(vkScreen).getResultCode(), shadowOf(vkScreen).getResultIntent());
        assertEquals("1001", ((MRGSCredentials) result.get()).getUserId());
    }

    @Test
    public void failedLoginReachesCallbackAndLeavesNoSession() throws Exception {
        Result canceled = new Result();
        VkLoginActivity trampoline = startLogin(SCOPES, canceled);
        ShadowActivity.IntentForResult vkLogin = shadowOf(trampoline).getNextStartedActivityForResult();
        // A canceled result with no data must still reach the callback as an error.
        shadowOf(trampoline).receiveResult(vkLogin.intent, Activity.RESULT_CANCELED, null);
        assertEquals("VK login canceled", ((MRGSError) canceled.get()).getErrorText());

        // A result VK does not handle ends the login as canceled instead of leaving the caller waiting.
        Result unhandled = new Result();
        trampoline = startLogin(SCOPES, unhandled);
        // Request code 1 with no data makes a result the VK SDK does not claim, while this
        // trampoline's own request is still unanswered.
        shadowOf(trampoline).callOnActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(MRGSAuthenticationModule.ERROR_USER_CANCELED, ((MRGSError) unhandled.get()).getErrorCode());
        assertTrue(trampoline.isFinishing());
        assertFalse(MRGSVK.getInstance().isLoggedIn());

        // The failed user fetch must leave no session, neither in memory nor, after the restart
        // below, in anything the module stores.
        assertEquals(MRGSAuthenticationModule.ERROR_API, ((MRGSError) login("9999")).getErrorCode()); // the user can not be fetched
        assertFalse(MRGSVK.getInstance().isLoggedIn());
        restart();
        assertFalse(MRGSVK.getInstance().isLoggedIn());
    }

    @Test
    public void usersFriendsAndAvatar() {
        login();
        MRGSVK vk = MRGSVK.getInstance();

        Result user = new Result();
        vk.getUserWithId("1002", user);
        assertEquals("Anna", ((MRGSUser) user.get()).firstName());

        Result users = new Result();
        vk.getUsersWithId(Arrays.asList("1002", "1003"), users);
        assertEquals(Arrays.asList("1002", "1003"), ids(users.get()));

        Result friends = new Result();
        vk.getFriends(friends);
        List<?> friendList = (List<?>) friends.get();
        // Friends come back in this order, and the first one's photo is used for the avatar below.
        assertEquals(Arrays.asList("1002", "1003", "1004"), ids(friendList));

        Result invite = new Result();
        // The invite and game-request lists split the three friends between them and hold Integer
        // ids, so comparing them with string ids would fail.
        vk.getFriendsForInvite(invite);
        assertEquals(Arrays.asList(1004), invite.get());
        Result request = new Result();
        vk.getFriendsForGameRequest(request);
        assertEquals(Arrays.asList(1002, 1003), request.get());

        Result avatar = new Result();
        vk.getUserAvatar((MRGSUser) friendList.get(0), avatar); // photo_200 on VK's image host
        assertEquals(200, ((Bitmap) avatar.get()).getWidth());
    }

    /**
     * Any element that is not an MRGSUser makes the cast throw.
     */
    private static List<String> ids(Object users) {
        List<String> ids = new ArrayList<>();
        for (Object user : (List<?>) users) {
            ids.add(((MRGSUser) user).userId());
        }
        return ids;
    }

    @Test
    public void gameRequestsWallAndGroups() {
        login();
        MRGSVK vk = MRGSVK.getInstance();

        Result sent = new Result();
        // The answer lists the ids the request went to, in the order given, so asking for one
        // friend gives back that id.
        vk.sendGameRequest("Trash Truck", "Play with me", false, Arrays.asList("1002"), sent);
        assertEquals(Arrays.asList("1002"), sent.get());
        Result toEach = new Result();
        vk.sendGameRequest("Trash Truck", "Play with me", false, Arrays.asList("1003", "1005", "1002"), toEach);
        assertEquals(Arrays.asList("1003", "1002"), toEach.get()); // 1005 is no friend
        Result toNone = new Result();
        // An empty recipient list still succeeds, with an empty list rather than an error.
        vk.sendGameRequest("Trash Truck", "Play with me", false, new ArrayList<String>(), toNone);
        assertEquals(new ArrayList<String>(), toNone.get());

        Result deleted = new Result();
        // deleteGameRequest answers through the no-argument onSuccess, which Result records as
        // TRUE.
        vk.deleteGameRequest("1", deleted);
        assertEquals(Boolean.TRUE, deleted.get());

        // MRGSVKPostOnWall is an inner class, so it is created through an MRGSVK instance.
        MRGSVK.MRGSVKPostOnWall post = vk.new MRGSVKPostOnWall();
        post.setMessage("A new record!");
        Result posted = new Result();
        vk.postOnWall(post, posted);
        // onSuccess(int) boxes the new post's id into an Integer; any positive id passes.
        assertTrue((Integer) posted.get() > 0);

        // These five calls depend on each other: membership of group 42 turns true after joining
        // and false again after leaving, so their order cannot change.
        assertEquals(false, group(vk, "isGroupMember"));
        assertEquals(true, group(vk, "joinGroup"));
        assertEquals(true, group(vk, "isGroupMember"));
        assertEquals(true, group(vk, "leaveGroup"));
        assertEquals(false, group(vk, "isGroupMember"));
    }

    private static Object group(MRGSVK vk, String call) {
        Result result = new Result();
        switch (call) {
            case "joinGroup": vk.joinGroup("42", result); break;
            case "leaveGroup": vk.leaveGroup("42", result); break;
            // Any call name other than the two above runs isGroupMember.
            default: vk.isGroupMember("42", result);
        }
        return result.get();
    }

    @Test
    public void tokenAndScopesOutliveRestartUntilLogout() throws Exception {
        String token = login().getAuthInfo().accessToken();

        // The restart drops the MRGSVK object, so the token and scopes found after it come from
        // what the module stored.
        restart();
        MRGSVK vk = MRGSVK.getInstance();
        assertTrue(vk.isLoggedIn());
        MRGSAuthInfo authInfo = vk.getAuthInfo();
        assertEquals(token, authInfo.accessToken());
        assertEquals(SCOPES, authInfo.getGrantedScopes());

        // logout must clear the stored session too, as the second restart checks.
        vk.logout();
        assertFalse(vk.isLoggedIn());
        assertNull(vk.getAuthInfo());
        restart();
        assertFalse(MRGSVK.getInstance().isLoggedIn());
        assertNull(MRGSVK.getInstance().getAuthInfo());
    }

    /** Takes any callback's answer: the success value (TRUE for a bare success) or the MRGSError. */
    @SuppressWarnings("rawtypes")
    private static class Result implements MRGSLoginCallback, MRGSAuthentication.UserCallback,
            MRGSSocial.FriendsCallback, MRGSSocial.GameRequestResultCallback, MRGSSocial.GameRequestDeleteCallback,
            MRGSVK.MRGSUserIdsCallback, MRGSVK.MRGSGroupCallback, MRGSVK.MRGSPostOnWallCallback, MRGSAvatarCallback {
        /**
         * volatile because an answer may be set on another thread while get() polls it.
         */
        private volatile Object value;

        /**
         * The overload called depends on which callback interface the module was given; each one
         * keeps its argument, boxing the boolean and int forms.
         */
        @Override public void onSuccess(MRGSCredentials credentials) { value = credentials; }
        @Override public void onSuccess(MRGSUser user) { value = user; }
        @Override public void onSuccess(List list) { value = list; }
        @Override public void onSuccess() { value = Boolean.TRUE; }
        @Override public void onSuccess(boolean isMember) { value = isMember; }
        @Override public void onSuccess(int postId) { value = postId; }
        @Override public void onSuccess(Bitmap avatar) { value = avatar; }
        @Override public void onError(MRGSError error) { value = error; }

        /**
         * Waits for up to 500 rounds, each draining the main looper and, while still empty,
         * sleeping 10 ms: about 5 seconds plus the time the drained tasks take. A success with a
         * null argument leaves value null and ends as "no answer". A later answer overwrites an
         * earlier one, so each Result serves one call.
         */
        Object get() {
            for (int i = 0; i < 500 && value == null; i++) {
                idle();
                if (value == null) {
                    ru.pelraro.mrgservice.MRGSThreadUtil.sleepSilently(10);
                }
            }
            assertNotNull("no answer", value);
            return value;
        }
    }
}
