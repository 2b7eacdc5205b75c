/*
 * Drives the web game request dialog: it builds the apprequests URL from the app id, a
 * package-based callback URL and optional message, title, recipients and non-user filter, then
 * watches loaded URLs for that callback. A redirect is parsed into a recipient list or an error
 * and sent through a ResultReceiver; dismissing without a handled redirect sends a user-canceled
 * error instead. requestWithChromeTabs packs all parameters into CustomTabMainActivity extras, and
 * saveStateToBundle writes the same keys, so the activity can rebuild the controller after
 * recreation. GameRequestResultReceiver hands the outcome to the caller's callback on the main
 * thread.
 */
package ru.pelraro.mrgservice.facebook.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.internal.WebViewController;
import ru.pelraro.mrgservice.internal.WebViewInterface;
import ru.pelraro.mrgservice.social.MRGSSocial;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class GameRequestController implements WebViewController {

    /**
     * Both placeholders are filled in the constructor, the callback URL after passing through
     * Utility.encodeUrl.
     */
    private static final String APP_REQUESTS_PATH = "apprequests?app_id=%s&redirect_uri=%s";
    /**
     * Result code shared by sendResultToReceiver and GameRequestResultReceiver; results with any
     * other code are ignored.
     */
    private static final int WEB_VIEW_RESULT = 1233123;
    private static final String RESULT_RECEIVER_KEY = "RESULT_RECEIVER_KEY";
    private static final String NOT_IN_GAME_KEY = "NOT_IN_GAME";
    private static final String MESSAGE_KEY = "MESSAGE";
    private static final String TITLE_KEY = "TITLE";
    private static final String FRIENDS_LIST_KEY = "FRIENDS";
    private static final String RESPONSE_KEY = "RESPONSE_KEY";
    private static final String RESPONSE_ERROR = "RESPONSE_ERROR";

    private final String requestUrl;
    private final String callbackUrl;
    /**
     * Held weakly so the controller does not keep the activity alive; close does nothing once it
     * is gone.
     */
    private final WeakReference<WebViewInterface> webViewFragmentWeakReference;
    /**
     * Set once a callback URL was processed; it suppresses the cancel result in dismiss and makes
     * every later shouldOverrideUrlLoading return true.
     */
    private boolean handledRedirect;
    private final ResultReceiver resultReceiver;
    private final boolean notInGame;
    /**
     * Appended as the filters value only when notInGame is set.
     */
    private final String filters = "app_non_users";
    private final ArrayList<String> to = new ArrayList<>();
    private String message;
    private String title;

    GameRequestController(MRGSFacebook facebook, WebViewInterface fragment, String displayArgument, Bundle parameters) {
        webViewFragmentWeakReference = new WeakReference<>(fragment);
        Context context = MRGService.getAppContext();
        callbackUrl = Utility.getActionViewUrl(context.getPackageName());
        MRGSLog.vp("MRGSFacebook GameRequestController callbackUrl: " + callbackUrl);

        // Locale.US keeps the formatting independent of the device locale.
        String dialogPath = String.format(Locale.US, APP_REQUESTS_PATH, facebook.getAppSettings().getAppId(), Utility.encodeUrl(callbackUrl));
        this.requestUrl = (new StringBuilder().append(FacebookConstants.WEB_DIALOG_BASE_URL).append(dialogPath)).toString();
        MRGSLog.vp("MRGSFacebook GameRequestController requestUrl: " + requestUrl);

        // The receiver must be present in the parameters, since both result paths send through it.
        resultReceiver = parameters.getParcelable(RESULT_RECEIVER_KEY);
        notInGame = parameters.getBoolean(NOT_IN_GAME_KEY);
        // A missing message or title becomes an empty string, which getUrl leaves out.
        setMessage(parameters.getString(MESSAGE_KEY, ""));
        setTitle(parameters.getString(TITLE_KEY, ""));
        // A missing friends list leaves the recipient list empty, so no to parameter is added.
        setFriendsList(parameters.getStringArrayList(FRIENDS_LIST_KEY));
    }

    public static void requestWithChromeTabs(Activity activity, String title, String message, boolean notInGame, List<String> friendsList, MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.vp("MRGSFacebook requestWithChromeTabs");
        activity.startActivity(createGameRequestIntent(activity, title, message, notInGame, friendsList, callback));
    }

    public void setFriendsList(List<String> friendsList) {
        // A null list keeps the current recipients rather than clearing them.
        if (friendsList != null) {
            to.clear();
            to.addAll(friendsList);
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // Only URLs beginning with the callback URL count as the redirect; the result is sent
        // before close, so the receiver has it when the activity finishes.
        if (url.startsWith(callbackUrl)) {
            MRGSPair<ArrayList<String>, MRGSError> responseResult = tryParseResponse(url);
            sendResultToReceiver(responseResult.first, responseResult.second);
            handledRedirect = true;
            close();
        }

        // Returns true for the redirect and, since the flag is never reset, for any URL after it.
        return handledRedirect;
    }

    @Override
    public String getUrl() {
        // Each optional part is appended only when set: with message "Hi", recipients "1" and "2"
        // and notInGame, the URL is requestUrl, then &message= with the encoded "Hi", &to= with
        // the encoded "1,2", then &filters=app_non_users.
        StringBuilder builder = new StringBuilder(requestUrl);
        if (!MRGSStringUtils.isEmpty(message)) {
            builder.append("&message=")
                    .append(Utility.encodeUrl(message));
        }
        if (!MRGSStringUtils.isEmpty(title)) {
            builder.append("&title=")
                    .append(Utility.encodeUrl(title));
        }
        if (!to.isEmpty()) {
            String recipientIds = MRGSStringUtils.join(to, ",");
            builder.append("&to=")
                    .append(Utility.encodeUrl(recipientIds));
        }
        if (notInGame) {
            builder.append("&filters=")
                    .append(filters);
        }
        return builder.toString();
    }

    private void close() {
        WebViewInterface fragment = webViewFragmentWeakReference.get();
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Called on back press and on return from the tab; once a redirect was handled it sends
        // nothing, so that request is not also reported as canceled.
        if (!handledRedirect) {
            //Cancel dialog
            sendResultToReceiver(null, new MRGSError(MRGSAuthenticationModule.ERROR_USER_CANCELED, "User canceled"));
        }
    }

    @Override
    public void saveStateToBundle(Bundle bundle) {
        // Mirrors the keys of createGameRequestIntent, including the dialog type that
        // CustomTabMainActivity uses to choose this controller.
        bundle.putParcelable(RESULT_RECEIVER_KEY, resultReceiver);
        bundle.putString(FacebookConstants.DIALOG_TYPE_KEY, FacebookConstants.GAME_REQUEST_DIALOG);
        bundle.putBoolean(NOT_IN_GAME_KEY, notInGame);
        bundle.putString(MESSAGE_KEY, message);
        bundle.putString(TITLE_KEY, title);
        bundle.putStringArrayList(FRIENDS_LIST_KEY, to);
    }

    private MRGSPair<ArrayList<String>, MRGSError> tryParseResponse(String url) {
        Bundle response = Utility.parseResponseUri(url);
        // A "to" list in the redirect means success, even when an error is also present.
        ArrayList<String> recipients = response.getStringArrayList("to");
        if (recipients != null) {
            return new MRGSPair<>(recipients, null);
        }

        String error = response.getString("error_message", "");
        if (!MRGSStringUtils.isEmpty(error)) {
            // The message arrives encoded and is passed through Utility.decodeUrl before it
            // reaches the caller.
            error = Utility.decodeUrl(error);
            return new MRGSPair<>(null, new MRGSError(MRGSAuthenticationModule.ERROR_API, error));
        } else {
            // A redirect with neither recipients nor an error message is still reported as an API
            // error.
            return new MRGSPair<>(null, new MRGSError(MRGSAuthenticationModule.ERROR_API, "Can not get users list"));
        }
    }

    private void sendResultToReceiver(ArrayList<String> recipients, MRGSError error) {
        Bundle result = new Bundle();
        if (error != null) {
            result.putParcelable(RESPONSE_ERROR, error);
        }

        if (recipients != null) {
            result.putStringArrayList(RESPONSE_KEY, recipients);
        }

        // The bundle carries whichever of the two is non-null; the receiver checks the error
        // first.
        resultReceiver.send(WEB_VIEW_RESULT, result);
    }

    private static Intent createGameRequestIntent(Activity activity, String title, String message, boolean notInGame,
                                                  List<String> friendsList, MRGSSocial.GameRequestResultCallback callback) {
        Bundle extras = new Bundle();

        extras.putParcelable(RESULT_RECEIVER_KEY, new GameRequestResultReceiver(callback));
        extras.putString(FacebookConstants.DIALOG_TYPE_KEY, FacebookConstants.GAME_REQUEST_DIALOG);
        extras.putString(TITLE_KEY, title);
        extras.putString(MESSAGE_KEY, message);
        extras.putBoolean(NOT_IN_GAME_KEY, notInGame);
        // An empty list is left out, so the controller sees null and keeps its recipient list
        // empty.
        if (friendsList != null && !friendsList.isEmpty()) {
            extras.putStringArrayList(FRIENDS_LIST_KEY, new ArrayList<>(friendsList));
        }

        return CustomTabMainActivity.newIntent(activity, extras);
    }

    private static class GameRequestResultReceiver extends ResultReceiver {

        private final MRGSSocial.GameRequestResultCallback callback;

        GameRequestResultReceiver(MRGSSocial.GameRequestResultCallback callback) {
            // The main-looper Handler makes onReceiveResult, and so the callback, run on the main
            // thread.
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == WEB_VIEW_RESULT) {
                MRGSError error = resultData.getParcelable(RESPONSE_ERROR);
                // The error wins when set; otherwise the recipient list, which tryParseResponse
                // fills whenever it reports no error, goes to onSuccess.
                if (error != null) {
                    callback.onError(error);
                } else {
                    ArrayList<String> friends = resultData.getStringArrayList(RESPONSE_KEY);
                    callback.onSuccess(friends);
                }
            }
        }
    }
}
