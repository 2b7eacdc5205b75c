package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import ru.pelraro.mrgservice.config.MRGSRemoteConfig;
import ru.pelraro.mrgservice.coppa.MRGSCOPPA;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAException;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAParameters;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAShowResult.Reason;
import ru.pelraro.mrgservice.coppa.internal.ui.CoppaDialog;
import ru.pelraro.mrgservice.internal.AgreementCenter;
import ru.pelraro.standin.StandInServer;

/** The COPPA flow as a new user meets it, through the game's calls and the dialog's pages. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyCOPPATest {
    /**
     * The plus sign and at sign are sent URL-encoded (%2B, %40), so matching this value shows the
     * address was decoded correctly.
     */
    private static final String PARENT = "parent+kid@example.com";
    /**
     * In the same yyyy-MM-dd format that under13 produces.
     */
    private static final String OVER_13 = "2000-01-01";

    private Activity activity;
    /**
     * Set by the flow's callback and reset to null by showFlow; both stay null while the flow is
     * still waiting on the user.
     */
    private Reason result;
    private MRGSError error;

    @Before
    public void setUp() throws Exception {
        PrivacyStart.SERVER.setGeo("US", "CA");
        PrivacyStart.restart();
        PrivacyStart.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        coppa().setUp(PrivacyStart.SERVER.appId, "privacy-secret");
    }

    /** A new process's MRGSCOPPA with the example game's parameters. */
    private MRGSCOPPA coppa() throws Exception {
        // Clearing the singleton gives the state of a new process; the file names are set before
        // the instance is returned.
        Field instance = MRGSCOPPA.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MRGSCOPPAParameters parameters = MRGSCOPPA.getInstance().getParameters();
        parameters.setBirthdayFile("coppa_birthday.txt");
        parameters.setEmailFile("coppa_email.txt");
        parameters.setCheckFile("coppa_check.txt");
        parameters.setRestrictFile("coppa_restrict.txt");
        return MRGSCOPPA.getInstance();
    }

    private void showFlow() {
        result = null;
        error = null;
        MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity, (r, e) -> {
            // Only the reason is kept, so tests can compare it directly with Reason values.
            result = r == null ? null : r.getReason();
            error = e;
        });
    }

    private CoppaDialog showDialog() throws Exception {
        showFlow();
        PrivacyStart.await(() -> dialog() != null && dialog().isShowing());
        return dialog();
    }

    private static CoppaDialog dialog() {
        CoppaDialog last = null;
        // Returns the last CoppaDialog among every dialog shown so far, skipping alerts; null if
        // none was ever shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            last = dialog instanceof CoppaDialog ? (CoppaDialog) dialog : last;
        }
        return last;
    }

    private static void submit(Dialog dialog, String url) {
        WebView webView = dialog.findViewById(R.id.coppa_webview);
        // Calls the client as if the page navigated to the URL, then idles the main looper so the
        // work it posts runs before the test reads the page.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String page(Dialog dialog) {
        // The dialog loads its pages as data with a base URL, so the HTML is taken from the last
        // such load.
        return shadowOf((WebView) dialog.findViewById(R.id.coppa_webview)).getLastLoadDataWithBaseURL().data;
    }

    private static String alert() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static String under13() {
        Calendar date = Calendar.getInstance();
        // Five years back from today is under 13 whatever day the test runs.
        date.add(Calendar.YEAR, -5);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date.getTime());
    }

    /** Birthday under 13, then the parent's address; waits for the check page. */
    private CoppaDialog sendParentEmail() throws Exception {
        CoppaDialog dialog = showDialog();
        submit(dialog, "mrgscoppa://birthday?birthday=" + under13());
        assertTrue(page(dialog).contains("need a parent or guardian to agree"));
        submit(dialog, "mrgscoppa://email?email=parent%2Bkid%40example.com");
        PrivacyStart.await(() -> page(dialog).contains("tap Check"));
        return dialog;
    }

    @Test
    public void overagedUserIsNotAskedAgain() throws Exception {
        CoppaDialog dialog = showDialog();
        assertTrue(page(dialog).contains("tell us when you were born"));
        submit(dialog, "mrgscoppa://birthday?birthday=" + OVER_13);
        // The result comes back without any waiting, and the dialog closes.
        assertEquals(Reason.USER_OVERAGED, result);
        assertFalse(dialog.isShowing());

        // A fresh singleton and setUp play the next start; the saved birthday must end the flow
        // without a new dialog.
        coppa().setUp(PrivacyStart.SERVER.appId, "privacy-secret");
        showFlow();
        PrivacyStart.await(() -> result != null);
        assertEquals(Reason.USER_OVERAGED, result);
        // dialog() still returns the first dialog, so no new CoppaDialog was shown.
        assertEquals(dialog, dialog());
    }

    @Test
    public void underageWithRestrictSeesTheRestrictPage() throws Exception {
        MRGSCOPPA.getInstance().getParameters().setRestrictEnabled(true);
        CoppaDialog dialog = showDialog();
        submit(dialog, "mrgscoppa://birthday?birthday=" + under13());
        // With restrict enabled, an underage birthday leads to the restrict page and no result, so
        // the flow stays open.
        assertTrue(page(dialog).contains("for players aged 13 and over"));
        assertNull(result);
    }

    @Test
    public void parentApprovalAcceptsTheAgreementForTheAppId() throws Exception {
        CoppaDialog dialog = sendParentEmail();
        // The server received the address decoded back from the submitted URL.
        assertEquals(PARENT, PrivacyStart.SERVER.coppa.emails.get(0));
        assertTrue(page(dialog).contains(PARENT));

        // The next start resumes on the check page of the pending address.
        dialog.dismiss();
        PrivacyStart.restart();
        PrivacyStart.start();
        coppa().setUp(PrivacyStart.SERVER.appId, "privacy-secret");
        CoppaDialog resumed = showDialog();
        assertTrue(page(resumed).contains(PARENT));

        submit(resumed, "mrgscoppa://check");
        // The first check, before approval, must finish loading and leave the result unset.
        PrivacyStart.await(() -> !resumed.findViewById(R.id.coppa_loader).isShown());
        assertNull(result);
        PrivacyStart.SERVER.coppa.approve(PARENT);
        submit(resumed, "mrgscoppa://check");
        PrivacyStart.await(() -> result != null);
        assertEquals(Reason.AGREEMENT_ACCEPTED, result);
        assertTrue(AgreementCenter.getInstance().isAgreementAcceptedAtLeastOnce());
        PrivacyStart.await(() -> !PrivacyStart.SERVER.gdpr.isEmpty());
        // The trailing "&" matches the exact app id rather than a longer one that starts with it.
        assertTrue(PrivacyStart.SERVER.gdpr.get(0).query.contains("appId=" + PrivacyStart.SERVER.appId + "&"));
        assertTrue(PrivacyStart.SERVER.gdpr.get(0).query.contains("sendEmail=1"));

        // A newer agreement from the config asks again in the same session.
        showFlow();
        PrivacyStart.await(() -> result != null);
        assertEquals(Reason.NO_AGREEMENT_UPDATES, result);
        // Raising gdprVersion in the config must make the next flow ask again once the new version
        // is stored in the "mrgsgdpr" preferences.
        PrivacyStart.SERVER.config.put("gdprVersion", 1800000000);
        MRGSRemoteConfig.getInstance().updateConfig();
        PrivacyStart.await(() -> activity.getSharedPreferences("mrgsgdpr", 0).getInt("ServerVersion", 0) == 1800000000);
        showDialog();
    }

    @Test
    public void invalidEmailShowsTheErrorAndSendsNothing() throws Exception {
        int sent = PrivacyStart.SERVER.coppa.emails.size();
        CoppaDialog dialog = showDialog();
        submit(dialog, "mrgscoppa://birthday?birthday=" + under13());
        submit(dialog, "mrgscoppa://email?email=parent%40example");
        assertEquals("Invalid email format.", alert());
        // Gives a request that should not be sent time to arrive before the count is compared.
        Thread.sleep(300);
        assertEquals(sent, PrivacyStart.SERVER.coppa.emails.size());
    }

    @Test
    public void sendingAgainWithinFiveMinutesIsRefused() throws Exception {
        int sent = PrivacyStart.SERVER.coppa.emails.size();
        CoppaDialog dialog = sendParentEmail();
        // A resend right after the first send is refused; only the first email reaches the server.
        submit(dialog, "mrgscoppa://resend");
        assertTrue(alert().startsWith("Request limit exceeded"));
        Thread.sleep(300);
        assertEquals(sent + 1, PrivacyStart.SERVER.coppa.emails.size());
    }

    @Test
    public void serverDownShowsTheError() throws Exception {
        // A separate server, so stopping it leaves the shared SERVER running for other tests; the
        // GB region keeps the user in scope.
        StandInServer server = new StandInServer("down-app", "down-secret").start();
        server.setGeo("GB", "London");
        PrivacyStart.restart();
        Bundle options = new Bundle();
        options.putString("server", server.baseUrl());
        MRGService.service(RuntimeEnvironment.getApplication(), "down-app", "down-secret", options, new Bundle());
        coppa().setUp("down-app", "down-secret");
        CoppaDialog dialog = showDialog();
        submit(dialog, "mrgscoppa://birthday?birthday=" + under13());
        // Stopped after the birthday page, so only the email send meets the dead server.
        server.stop();
        submit(dialog, "mrgscoppa://email?email=parent%40example.com");
        PrivacyStart.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Failed to send email. Try again later.", alert());
    }

    @Test
    public void backOnTheFirstPageIsUserClosed() throws Exception {
        CoppaDialog dialog = showDialog();
        // Back on the first page must end the flow with USER_CLOSED and close the dialog.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MRGSCOPPAException.ERROR_CODE_USER_CLOSED, error.getErrorCode());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void missingAppIdOrTextFileIsAnError() throws Exception {
        // Empty ids fail with APP_ID_NOT_SET once the main looper has run the posted callback.
        coppa().setUp("", "");
        showFlow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MRGSCOPPAException.ERROR_CODE_APP_ID_NOT_SET, error.getErrorCode());

        coppa().setUp(PrivacyStart.SERVER.appId, "privacy-secret");
        // A text file that cannot be found fails the flow with FILE_NOT_FOUND before any dialog is
        // shown.
        MRGSCOPPA.getInstance().getParameters().setEmailFile("missing.txt");
        showFlow();
        PrivacyStart.await(() -> error != null);
        assertEquals(MRGSCOPPAException.ERROR_CODE_FILE_NOT_FOUND, error.getErrorCode());
        assertNull(dialog());
    }

    @Test
    public void countryOutsideGbAndUsIsOutsideScope() throws Exception {
        // A country other than GB or US ends the flow as outside scope, with no dialog.
        PrivacyStart.SERVER.setGeo("RU", "Moscow");
        showFlow();
        PrivacyStart.await(() -> result != null);
        assertEquals(Reason.OUTSIDE_SCOPE_COPPA, result);
        assertNull(dialog());
    }
}
