/*
 * Drives MRGSAmazon the way a game does. Each test starts the service through start(), which hands
 * AuthRun an "Amazon" section with enable set to "true". The test then logs in, logs out or reads
 * auth info through MRGSAmazon's singleton, and checks what is still there after another start().
 * The login and currentUser helpers turn asynchronous callbacks into a return value: they store
 * whichever of success or error arrives in a one-slot array and poll that slot with
 * AuthRun.waitFor. userReports counts the requests the server recorded under "/social/user/",
 * which lets a test check that user info is sent once per login.
 */
package ru.pelraro.mrgservice.amazon;

import android.os.Bundle;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.pelraro.mrgservice.AuthInfoStorage;
import ru.pelraro.mrgservice.AuthRun;
import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSDefine;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;
import ru.pelraro.standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Login with Amazon as a game uses it: MRGService starts with Amazon enabled and MRGSAmazon runs
 * over the Login with Amazon stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AuthAmazonTest {

    /**
     * The one slot login() shares with its callback holds MRGSCredentials on success or MRGSError
     * on failure. It is reset to null before each login so waitFor can tell a new answer from the
     * previous one.
     */
    private final Object[] result = new Object[1];

    @Before
    public void setUp() throws Exception {
        // Every test begins from a freshly started service, so MRGSAmazon.getInstance() is ready
        // before the test's first call.
        start();
    }

    @Test
    public void loginGivesUserAndSessionSurvivesRestart() throws Exception {
        // The count is taken before login so that reports left on the server by earlier tests
        // don't matter; only the difference is compared.
        int before = userReports();
        MRGSCredentials credentials = (MRGSCredentials) login();
        AuthRun.waitFor(() -> userReports() > before);
        // After the first report arrives, the extra 300 ms gives a second, duplicate report time
        // to show up and fail the equality below.
        Thread.sleep(300);
        assertEquals(before + 1, userReports()); // user info once per login
        assertEquals("amzn1.account.AF3B2LZ6Y4QXNOWCEJ5N7D2KJ4MA", credentials.getUserId());
        assertEquals("Amazon Customer", credentials.getUser().fullName());
        assertTrue(MRGSAmazon.getInstance().isLoggedIn());

        // A second start() acts as an app restart: the session must come back from storage with
        // the same access token and user id.
        start();
        assertTrue(MRGSAmazon.getInstance().isLoggedIn());
        assertEquals(credentials.getAuthInfo().accessToken(), MRGSAmazon.getInstance().getAuthInfo().accessToken());
        assertEquals(credentials.getUserId(), ((MRGSUser) currentUser()).userId());
    }

    /**
     * Counts received reports whose path ends with "/social/user/". For example, reports at
     * ".../social/login/" and ".../social/user/" give 1.
     */
    private static int userReports() throws Exception {
        int count = 0;
        for (StandInServer.Received report : AuthRun.server().social.reports) {
            count += report.path.endsWith("/social/user/") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void almostExpiredAuthInfoIsRefreshed() throws Exception {
        login();
        // Overwrites the saved Amazon auth info with a token that expires 60 seconds from now.
        // After the restart, the restored session is close to expiry and must be refreshed.
        AuthInfoStorage.createAmazonStorage(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).save(new MRGSAuthInfo(
                MRGSAuthenticationNetwork.MRGSAuthenticationNetworkAmazon, "old-token", "", MRGS.timeUnix() + 60));
        start();
        // The assertions read info[0] right after getAuthInfo returns, with no waitFor, so this
        // test expects the callback to have run by then.
        MRGSAuthInfo[] info = new MRGSAuthInfo[1];
        MRGSAmazon.getInstance().getAuthInfo(new BiConsumer<MRGSAuthInfo, MRGSError>() {
            @Override
            public void accept(MRGSAuthInfo authInfo, MRGSError error) {
                info[0] = authInfo;
            }
        });
        assertNotEquals("old-token", info[0].accessToken());
        // The refreshed token must last more than 3000 seconds past now, far beyond the 60 seconds
        // saved above.
        assertTrue(info[0].expirationDate() > MRGS.timeUnix() + 3000);
    }

    @Test
    public void logoutEndsTheSessionForGood() throws Exception {
        login();
        MRGSAmazon.getInstance().logout();
        assertFalse(MRGSAmazon.getInstance().isLoggedIn());

        // The restart checks that logout also cleared storage, not just the live instance.
        start();
        assertFalse(MRGSAmazon.getInstance().isLoggedIn());
        assertEquals(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, ((MRGSError) currentUser()).getErrorCode()); // answered, not thrown
    }

    @Test
    public void cancelledOrFailedLoginLeavesNoSession() throws Exception {
        // Makes the next Amazon authorization end as cancelled, which must reach the callback as
        // ERROR_USER_CANCELED with no session kept.
        AuthorizationManager.cancelNextAuthorization();
        assertEquals(MRGSAuthenticationModule.ERROR_USER_CANCELED, ((MRGSError) login()).getErrorCode());
        assertFalse(MRGSAmazon.getInstance().isLoggedIn());

        User.failNextFetch(); // signed in, but the profile can not be read
        // Only the type is checked here: any MRGSError passes and the error code is not pinned.
        assertTrue(login() instanceof MRGSError);
        assertFalse(MRGSAmazon.getInstance().isLoggedIn());
        // The restart checks that the half-finished login left nothing in storage.
        start();
        assertFalse(MRGSAmazon.getInstance().isLoggedIn());
    }

    /**
     * AuthRun.start receives the section name "Amazon" and its options; here the only option is
     * enable = "true".
     */
    private static void start() throws Exception {
        Bundle amazon = new Bundle();
        amazon.putString("enable", "true");
        AuthRun.start("Amazon", amazon);
    }

    /**
     * Returns MRGSCredentials or MRGSError, whichever the callback stored, after waitFor sees the
     * slot filled.
     */
    private Object login() throws Exception {
        result[0] = null;
        MRGSAmazon.getInstance().login(new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                result[0] = credentials;
            }

            @Override
            public void onError(MRGSError error) {
                result[0] = error;
            }
        });
        AuthRun.waitFor(() -> result[0] != null);
        return result[0];
    }

    /**
     * Uses the same pattern as login() but with a local slot, so result is left untouched. Returns
     * MRGSUser on success or MRGSError otherwise.
     */
    private Object currentUser() throws Exception {
        Object[] user = new Object[1];
        MRGSAmazon.getInstance().getCurrentUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(MRGSUser u) {
                user[0] = u;
            }

            @Override
            public void onError(MRGSError error) {
                user[0] = error;
            }
        });
        AuthRun.waitFor(() -> user[0] != null);
        return user[0];
    }
}
