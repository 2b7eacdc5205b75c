/*
 * Drives the COPPA consent dialog: it chooses the first page, reacts to the user's birthday and
 * email input and to web view events, and sends the final outcome to a ResultReceiver through
 * ResultHandler. Navigation goes through PageRouter, which calls back into onPageChanged so the
 * page can be rendered on the view. Emails sent for parental consent are kept with their tokens in
 * CoppaStorage. A consent check sends every stored token and then either accepts the agreement or
 * prunes the invalid ones. Because onDetach can clear the view at any time, the paths that touch
 * the view, including the asynchronous callbacks, check it for null first.
 */
package ru.pelraro.mrgservice.coppa.internal.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSGDPR;
import ru.pelraro.mrgservice.coppa.MRGSCOPPA;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAException;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAShowResult;
import ru.pelraro.mrgservice.coppa.data.MRGSCheckEmailResult;
import ru.pelraro.mrgservice.coppa.data.MRGSEmailToken;
import ru.pelraro.mrgservice.coppa.data.MRGSSendEmailResult;
import ru.pelraro.mrgservice.coppa.internal.CoppaStorage;
import ru.pelraro.mrgservice.coppa.internal.Email;
import ru.pelraro.mrgservice.coppa.internal.ResultHandler;
import ru.pelraro.mrgservice.coppa.internal.ui.pages.PageRouter;
import ru.pelraro.mrgservice.coppa.internal.ui.pages.WebPage;
import ru.pelraro.mrgservice.utils.MRGSCollections;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Function;

class CoppaPresenter implements Contract.Presenter, PageRouter.OnRoteListener {

    private static final String EMAIL_REGEX = "^\\S+@\\S+\\.\\S+";
    private static final String TAG = "MRGSCoppaPresenter";
    /**
     * 5 minutes gives 300 here, which sendEmailAgain compares with differences between
     * MRGS.timeUnix() values.
     */
    private static final long RESEND_EMAIL_COOLDOWN = TimeUnit.MINUTES.toSeconds(5);

    /**
     * Bound to the main looper, so closeDialog can be called from any callback thread and still
     * closes the view on the main thread.
     */
    private final Handler handler;

    private final CoppaStorage storage;
    private final CoppaOptions coppaOptions;
    private final ResultReceiver resultReceiver;
    private final PageRouter pageRouter;

    /**
     * Time of the last successful send made by this presenter. It starts at 0, so the first resend
     * in a session is never held back by the cooldown.
     */
    private long lastSentEmailTimestamp;
    private Contract.View view;
    /**
     * The address that a resend targets. It is loaded from storage in loadContent, replaced on
     * each successful send, and cleared when every stored email has expired.
     */
    private Email currentActiveEmail;

    CoppaPresenter(Contract.View view, CoppaOptions coppaOptions, CoppaStorage storage, ResultReceiver resultReceiver) {
        this.handler = new Handler(Looper.getMainLooper());
        this.lastSentEmailTimestamp = 0;
        this.currentActiveEmail = null;

        this.view = view;
        this.coppaOptions = coppaOptions;
        this.storage = storage;
        this.resultReceiver = resultReceiver;
        this.pageRouter = new PageRouter(coppaOptions, CoppaPresenter.this);
    }

    @Override
    public void loadContent() {
        if (view == null) {
            return;
        }

        view.showLoader("Loading...");
        // A stored email means one was already sent, so the dialog resumes at the check-result
        // page for the newest one instead of asking for a birthday again.
        final Email lastUsedEmail = findLastUsedEmail();
        currentActiveEmail = lastUsedEmail;
        if (lastUsedEmail != null) {
            pageRouter.shouCheckResult(lastUsedEmail.getEmail());
        } else {
            pageRouter.showBirthday();
        }
    }

    /**
     * Strictly-greater comparison, so on equal timestamps the entry listed first wins. An empty
     * list gives null.
     */
    private Email findLastUsedEmail() {
        Email result = null;
        final List<Email> emails = storage.readEmails();
        for (Email email : emails) {
            if (result == null || email.getTimestamp() > result.getTimestamp()) {
                result = email;
            }
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back stays inside the router while it has history. On the first page, back counts as the
        // user closing the dialog and is reported as userClosed before the dialog closes.
        if (pageRouter.canGoBack()) {
            pageRouter.goBack();
        } else {
            ResultHandler.sendError(resultReceiver, MRGSCOPPAException.userClosed());
            closeDialog();
        }
    }

    private void closeDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The view is re-checked inside the posted task because onDetach may run between
                // the post and its execution.
                if (view != null) {
                    view.closeDialog();
                }
            }
        });
    }

    @Override
    public void onShouldOverrideUrlLoading(String url) {
        pageRouter.processUrl(url);
    }

    @Override
    public void onReceivedError(IOException e) {
        Log.e(TAG, "WebView has exception, so we close dialog", e);
        ResultHandler.sendError(resultReceiver, MRGSCOPPAException.unknownError());
        closeDialog();
    }


    @Override
    public void onPageChanged(WebPage webPage) {
        if (view == null) {
            return;
        }
        final Context context = view.getContext();
        if (context == null) {
            return;
        }
        // If the page content cannot be built, the flow ends with unknownError rather than leaving
        // the loader on screen.
        try {
            view.hideLoader();
            view.showPage(webPage.getContent(context));
        } catch (Throwable t) {
            Log.e(TAG, "Could not get a content page", t);
            ResultHandler.sendError(resultReceiver, MRGSCOPPAException.unknownError());
            closeDialog();
        }
    }

    @Override
    public void onBirthdayChanged(boolean isOver13) {
        if (view == null) {
            return;
        }
        // Under 13 with restriction enabled shows the restrict page. Over 13 closes the dialog as
        // USER_OVERAGED. Under 13 without restriction goes on to the email page.
        if (coppaOptions.isRestrictEnabled() && !isOver13) {
            pageRouter.showRestrict();
        } else {
            if (isOver13) {
                openGdpr();
            } else {
                pageRouter.showEmail();
            }
        }
    }

    private void openGdpr() {
        if (view == null) {
            return;
        }
        // Stored emails are cleared, so a later loadContent starts at the birthday page rather
        // than the check-result page.
        storage.clearEmails();
        storage.trackAcceptedAdultUser();
        ResultHandler.sendResult(resultReceiver, MRGSCOPPAShowResult.Reason.USER_OVERAGED);
        view.closeDialog();
    }

    @Override
    public void onHandleEmail(String email) {
        if (view == null || MRGSStringUtils.isEmpty(email)) {
            return;
        }
        view.hideKeyboard();
        // Trimming happens before matching, so surrounding spaces do not fail the pattern, and the
        // trimmed value is what gets sent.
        email = email.trim();
        final Pattern emailPattern = Pattern.compile(EMAIL_REGEX);
        final Matcher emailMatcher = emailPattern.matcher(email);
        if (!emailMatcher.matches()) {
            showInvalidEmailAlert();
            return;
        }
        view.showLoader("Sending...");
        sendEmail(email, new MRGSCOPPA.OnResponseCallback<MRGSSendEmailResult>() {
            @Override
            public void onSuccess(MRGSSendEmailResult result) {
                // Starts the resend cooldown, then shows the check-result page for the address
                // returned in the result.
                lastSentEmailTimestamp = MRGS.timeUnix();
                if (view != null) {
                    view.hideLoader();
                    pageRouter.shouCheckResult(result.getEmail());
                }
            }

            @Override
            public void onFailure(MRGSError error) {
                if (view != null) {
                    view.hideLoader();
                    showEmailSendErrorAlert();
                }
            }
        });
    }

    @Override
    public void sendEmailAgain() {
        if (view == null || currentActiveEmail == null) {
            return;
        }

        // Example: last send at 1000 gives a bound of 1300. At 1100, 200 remains and an alert is
        // shown; from 1300 on, the resend goes ahead.
        final long coolDownTimeBound = lastSentEmailTimestamp + RESEND_EMAIL_COOLDOWN;
        final long remainingTimeForCooldown = coolDownTimeBound - MRGS.timeUnix();
        if (remainingTimeForCooldown > 0) {
            showResendCoolDownEmailExceededAlert(remainingTimeForCooldown);
            return;
        }

        view.showLoader("Sending...");
        sendEmail(currentActiveEmail.getEmail(), new MRGSCOPPA.OnResponseCallback<MRGSSendEmailResult>() {
            @Override
            public void onSuccess(MRGSSendEmailResult result) {
                // A resend stays on the current page and only restarts the cooldown.
                lastSentEmailTimestamp = MRGS.timeUnix();
                if (view != null) {
                    view.hideLoader();
                }
            }

            @Override
            public void onFailure(MRGSError error) {
                if (view != null) {
                    view.hideLoader();
                    showEmailSendErrorAlert();
                }
            }
        });
    }

    /**
     * On success it appends a new Email with the returned token to the stored list before
     * forwarding the result, without removing earlier entries for the same address from the list
     * it writes. This happens even after onDetach, because these steps do not use the view.
     */
    private void sendEmail(String email, final MRGSCOPPA.OnResponseCallback<MRGSSendEmailResult> callback) {
        MRGSCOPPA.getInstance().sendEmail(email, new MRGSCOPPA.OnResponseCallback<MRGSSendEmailResult>() {
            @Override
            public void onSuccess(MRGSSendEmailResult result) {
                currentActiveEmail = Email.create(result.getEmail(), result.getToken());
                final List<Email> emails = storage.readEmails();
                emails.add(currentActiveEmail);
                storage.writeEmails(emails);
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(MRGSError error) {
                callback.onFailure(error);
            }
        });
    }

    @Override
    public void onCheckResult() {
        if (view == null) {
            return;
        }
        view.showLoader("Checking...");
        // Tokens of all stored emails are checked, not only the active one, so consent given
        // through any earlier email counts.
        final List<String> emailTokens = MRGSCollections.map(storage.readEmails(), new Function<Email, String>() {
            @Override
            public String apply(Email email) {
                return email.getToken();
            }
        });
        MRGSCOPPA.getInstance().checkEmails(emailTokens, new MRGSCOPPA.OnResponseCallback<MRGSCheckEmailResult>() {
            @Override
            public void onSuccess(MRGSCheckEmailResult checkEmailResult) {
                if (view == null) {
                    return;
                }
                final Context context = view.getContext();
                if (context == null) {
                    return;
                }
                final List<MRGSEmailToken> tokens = checkEmailResult.getTokens();
                // One proceeded token is enough: the agreement is accepted and the dialog closes,
                // and the loader is not hidden on this path.
                if (hasProceedEmail(tokens)) {
                    acceptAgreement(context);
                    view.closeDialog();
                } else {
                    // Emails with invalid tokens are dropped. If none remain, the user must enter
                    // an email again, so the active email is cleared and the email page is shown
                    // with a timeout alert.
                    final List<Email> stillValidEmails = updateStoredEmails(tokens);
                    if (stillValidEmails.isEmpty()) {
                        currentActiveEmail = null;
                        pageRouter.showEmail();
                        showAllEmailsExpiredAlert();
                    }
                    view.hideLoader();
                }
            }

            @Override
            public void onFailure(MRGSError error) {
                if (view != null) {
                    view.hideLoader();
                    showEmailCheckErrorAlert();
                }
            }
        });
    }

    private boolean hasProceedEmail(List<MRGSEmailToken> tokens) {
        for (MRGSEmailToken token : tokens) {
            if (token.isProceeded()) {
                return true;
            }
        }
        return false;
    }

    private void acceptAgreement(Context context) {
        storage.clearEmails();
        storage.trackAcceptedEmail();
        // Records acceptance in the GDPR module for the configured app id before
        // AGREEMENT_ACCEPTED is reported.
        MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR().setUserHasAcceptedAgreement(context, false, true, coppaOptions.getAppId());
        ResultHandler.sendResult(resultReceiver, MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED);
    }

    /**
     * For each invalid token, the first stored email with an equal token is removed. Tokens with
     * no matching stored email are ignored, and valid tokens keep their email. The list that was
     * written back is returned.
     */
    private List<Email> updateStoredEmails(List<MRGSEmailToken> tokens) {
        final List<Email> emailsToRemove = new ArrayList<>();
        final List<Email> allEmails = storage.readEmails();
        for (MRGSEmailToken token : tokens) {
            if (!token.isValid()) {
                for (Email email : allEmails) {
                    if (email.getToken().equals(token.getToken())) {
                        emailsToRemove.add(email);
                        break;
                    }
                }
            }
        }
        allEmails.removeAll(emailsToRemove);
        storage.writeEmails(allEmails);
        return allEmails;
    }

    @Override
    public void onDetach() {
        // After this, pending network callbacks skip their UI work, but the storage updates in
        // sendEmail still happen.
        this.view = null;
    }

    private void showInvalidEmailAlert() {
        if (view == null) {
            return;
        }
        view.showError("Error", "Invalid email format.");
    }

    private void showEmailSendErrorAlert() {
        if (view == null) {
            return;
        }
        view.showError("Error", "Failed to send email. Try again later.");
    }

    private void showEmailCheckErrorAlert() {
        if (view == null) {
            return;
        }
        view.showError("Error", "Failed to check parent/guardian consent. Try again later.");
    }

    private void showAllEmailsExpiredAlert() {
        if (view == null) {
            return;
        }
        view.showError("Timeout", "The approval timeout has expired, you need to re-enter email.");
    }

    private void showResendCoolDownEmailExceededAlert(long remainingTimeForCooldown) {
        // Minutes are floored from the remaining seconds. For example 200 s gives "3 minutes", 119
        // s gives the one-minute text, and 59 s gives "less than a minute".
        final long minutesRemaining = (remainingTimeForCooldown / 60L) % 60L;
        final String timeText = " " + ((minutesRemaining > 1)
                ? minutesRemaining + " minutes"
                : ((minutesRemaining == 1) ? " 1 minute" : " less than a minute"));
        final String additionalInfo = "Request limit exceeded. The next request can be made in" + timeText;
        if (view == null) {
            return;
        }
        view.showError("Error", additionalInfo);
    }
}
