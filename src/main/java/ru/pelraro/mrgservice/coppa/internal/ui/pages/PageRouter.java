/*
 * Keeps a stack of pages for the COPPA dialog. Each show method pushes a WebPage made from the
 * configured text file plus that step's HTML controls, then reports it through onPageChanged;
 * goBack pops and reports the page underneath. For birthday, processUrl parses the date and
 * reduces it to an over-13 flag. The email value is passed on unchanged, and the check and resend
 * links each map to their own listener call.
 */
package ru.pelraro.mrgservice.coppa.internal.ui.pages;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;

import ru.pelraro.mrgservice.coppa.internal.ui.CoppaOptions;

/**
 * The dialog's page stack. Pages submit their forms and links to "mrgscoppa://&lt;step&gt;", which
 * processUrl turns into the listener's calls.
 */
public class PageRouter {

    public interface OnRoteListener {
        void onPageChanged(WebPage webPage);

        void onBirthdayChanged(boolean isOver13);

        void onHandleEmail(String email);

        void sendEmailAgain();

        void onCheckResult();
    }

    private static final String TAG = "MRGSCoppaPageRouter";
    private static final String SCHEME = "mrgscoppa";
    private static final String BIRTHDAY = "birthday";
    private static final String EMAIL = "email";
    private static final String RESEND = "resend";
    private static final String CHECK = "check";
    private static final int COPPA_AGE = 13;

    private static final String BIRTHDAY_FORM = "<form action=\"mrgscoppa://birthday\">"
            + "<input type=\"date\" name=\"birthday\" required> <input type=\"submit\" value=\"OK\"></form>";
    private static final String EMAIL_FORM = "<form action=\"mrgscoppa://email\" novalidate>"
            + "<input type=\"email\" name=\"email\"> <input type=\"submit\" value=\"Send\"></form>";
    private static final String CHECK_LINKS = "<p><a href=\"mrgscoppa://check\">Check</a></p>"
            + "<p><a href=\"mrgscoppa://resend\">Send again</a></p>";

    private final CoppaOptions options;
    private final OnRoteListener listener;
    /**
     * The head of the deque is the page on screen; push and pop both work at the head.
     */
    private final Deque<WebPage> pages = new ArrayDeque<>();

    public PageRouter(CoppaOptions options, OnRoteListener listener) {
        this.options = options;
        this.listener = listener;
    }

    public void showBirthday() {
        show(new WebPage(options.getBirthdayFile(), BIRTHDAY_FORM));
    }

    public void showEmail() {
        show(new WebPage(options.getEmailFile(), EMAIL_FORM));
    }

    /**
     * The check page names the address the request went to.
     */
    public void shouCheckResult(String email) {
        // The address is HTML-encoded before it enters the markup, so characters such as < or &
        // show as text.
        show(new WebPage(options.getCheckFile(), "<p><b>" + TextUtils.htmlEncode(email) + "</b></p>" + CHECK_LINKS));
    }

    public void showRestrict() {
        // Has no controls: the restrict page is text only and offers no mrgscoppa link.
        show(new WebPage(options.getRestrictFile(), ""));
    }

    public boolean canGoBack() {
        return pages.size() > 1;
    }

    public void goBack() {
        // Callers check canGoBack first. With a single page, the pop empties the stack and
        // onPageChanged receives null.
        pages.pop();
        listener.onPageChanged(pages.peek());
    }

    private void show(WebPage page) {
        pages.push(page);
        listener.onPageChanged(page);
    }

    public void processUrl(String url) {
        Uri uri = Uri.parse(url);
        if (!SCHEME.equals(uri.getScheme()) || uri.getHost() == null) {
            Log.d(TAG, "not a page action: " + url);
            return;
        }
        switch (uri.getHost()) {
            case BIRTHDAY:
                Date birthday = parseDate(uri.getQueryParameter(BIRTHDAY));
                // An empty or invalid date makes no listener call, so the page stays as it was.
                if (birthday != null) {
                    listener.onBirthdayChanged(isOver13(birthday));
                }
                break;
            case EMAIL:
                // The form is novalidate, so this value may be empty or not an address; a missing
                // parameter gives null.
                listener.onHandleEmail(uri.getQueryParameter(EMAIL));
                break;
            case RESEND:
                listener.sendEmailAgain();
                break;
            case CHECK:
                listener.onCheckResult();
                break;
            default:
                Log.d(TAG, "unknown page action: " + url);
        }
    }

    /**
     * The date input's value, "yyyy-MM-dd"; null when empty or not a date.
     */
    private static Date parseDate(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Non-lenient, so an impossible day such as the thirtieth of February is rejected instead
        // of rolling into March.
        format.setLenient(false);
        try {
            return format.parse(value);
        } catch (ParseException e) {
            Log.d(TAG, "not a birthday: " + value);
            return null;
        }
    }

    /**
     * Turning 13 today counts as 13.
     */
    private static boolean isOver13(Date birthday) {
        Calendar thirteenYearsAgo = Calendar.getInstance();
        thirteenYearsAgo.add(Calendar.YEAR, -COPPA_AGE);
        // The parsed birthday is at midnight, while the cutoff keeps the current time of day. A
        // child born exactly thirteen years ago today is therefore not after the cutoff and counts
        // as over 13; one born a day later is after it and does not.
        return !birthday.after(thirteenYearsAgo.getTime());
    }
}
