/*
 * Runs the Facebook send dialog in a web view or custom tab and reports to a ShareCallback whether
 * it ended in success or error. shareWithChromeTabs puts a ShareResultReceiver into a bundle and
 * starts CustomTabMainActivity, and the controller is built from that bundle. The request URL is
 * fixed in the constructor. When the dialog redirects to the callback URL, the "to" list is parsed
 * and the list or an error is sent through the receiver. dismiss() sends a cancel error only when
 * no redirect was handled.
 */
package ru.pelraro.mrgservice.facebook.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.internal.WebViewController;
import ru.pelraro.mrgservice.internal.WebViewInterface;
import ru.pelraro.mrgservice.social.MRGSSocial;
import ru.pelraro.mrgservice.utils.MRGSPair;

public class ShareController implements WebViewController {

    /**
     * Takes the app id, the encoded redirect URL and the encoded link to share, in that order.
     */
    private static final String SHARE_PATH = "send?app_id=%s&redirect_uri=%s&display=popup&link=%s";
    private static final String RESULT_RECEIVER_KEY = "RESULT_RECEIVER_KEY";
    private static final String RESPONSE_ERROR = "RESPONSE_ERROR";
    private static final String RESPONSE_KEY = "RESPONSE_KEY";
    /**
     * Sent with every result; ShareResultReceiver acts only on this code.
     */
    private static final int WEB_VIEW_RESULT = 1233123;

    private final WeakReference<WebViewInterface> webViewFragmentWeakReference;

    private final String requestUrl;
    private final String callbackUrl;
    private final ResultReceiver resultReceiver;
    private boolean handledRedirect;

    public static void shareWithChromeTabs(Activity activity, MRGSSocial.ShareCallback shareCallback) {
        Intent customTabsIntent = createShareIntent(activity, shareCallback);
        activity.startActivity(customTabsIntent);
    }

    ShareController(MRGSFacebook facebook, WebViewInterface shareFragment, Bundle requestData) {
        webViewFragmentWeakReference = new WeakReference<>(shareFragment);
        // Derived from the app id, unlike the login callback, which uses the package name;
        // shouldOverrideUrlLoading matches on it by prefix.
        callbackUrl = Utility.getRedirectUrl(facebook.getAppSettings().getAppId());
        String sharePath = String.format(Locale.US, SHARE_PATH, facebook.getAppSettings().getAppId(), Utility
                .encodeUrl(callbackUrl), Utility.encodeUrl("https://mrgs.my.games"));
        this.requestUrl = "https://m.facebook.com/dialog/" + sharePath;
        // Must be present under RESULT_RECEIVER_KEY, as createShareIntent and saveStateToBundle
        // put it.
        resultReceiver = requestData.getParcelable(RESULT_RECEIVER_KEY);
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // A matching redirect is parsed and reported, then the dialog is closed.
        if (url.startsWith(callbackUrl)) {
            MRGSPair<ArrayList<String>, MRGSError> result = tryParseResponse(url);
            sendResultToReceiver(result.first, result.second);
            handledRedirect = true;
            close();
            return true;
        }
        return false;
    }

    @Override
    public String getUrl() {
        StringBuilder sb = new StringBuilder(requestUrl);
        return sb.toString();
    }

    @Override
    public void dismiss() {
        // Cancellation is reported with error 51 and no user list, unless a result was already sent.
        if (!handledRedirect) {
            sendResultToReceiver(null, new MRGSError(MRGSAuthenticationModule.ERROR_USER_CANCELED, "User canceled"));
        }
    }

    @Override
    public void saveStateToBundle(Bundle bundleToSave) {
        bundleToSave.putParcelable(RESULT_RECEIVER_KEY, resultReceiver);
        // No request state exists here; only the receiver is needed to rebuild the controller.
        bundleToSave.putString("DIALOG_TYPE", "SHARE");
    }

    private void close() {
        WebViewInterface dialog = webViewFragmentWeakReference.get();
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * A redirect whose parsed parameters include "to" yields the list of ids and no error; without
     * it, the result is an ERROR_API "Can not get users list" error and a null list.
     */
    private MRGSPair<ArrayList<String>, MRGSError> tryParseResponse(String url) {
        Bundle result = Utility.parseResponseUri(url);
        ArrayList<String> resultList = result.getStringArrayList("to");
        if (resultList != null) {
            return new MRGSPair<>(resultList, null);
        }
        return new MRGSPair<>(null, new MRGSError(MRGSAuthenticationModule.ERROR_API,
                "Can not get users list"));
    }

    /**
     * A null argument just leaves its key out, and the receiver decides success only by whether
     * RESPONSE_ERROR is present.
     */
    private void sendResultToReceiver(ArrayList<String> userIds, MRGSError error) {
        Bundle bundle = new Bundle();

        if (error != null)
            bundle.putParcelable(RESPONSE_ERROR, error);

        if (userIds != null)
            bundle.putStringArrayList(RESPONSE_KEY, userIds);

        resultReceiver.send(WEB_VIEW_RESULT, bundle);
    }

    private static Intent createShareIntent(Activity activity, MRGSSocial.ShareCallback shareCallback) {
        Bundle bundle = new Bundle();
        ShareResultReceiver resultReceiver = new ShareResultReceiver(shareCallback);
        bundle.putParcelable(RESULT_RECEIVER_KEY, resultReceiver);
        bundle.putString("DIALOG_TYPE", "SHARE");
        return CustomTabMainActivity.newIntent(activity, bundle);
    }

    private static class ShareResultReceiver extends ResultReceiver {
        private final MRGSSocial.ShareCallback callback;

        ShareResultReceiver(MRGSSocial.ShareCallback callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == WEB_VIEW_RESULT) {
                // Success depends only on a missing error; the user id list under RESPONSE_KEY is
                // not passed to the callback.
                MRGSError error = resultData.getParcelable(RESPONSE_ERROR);
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess();
                }
            }
        }
    }
}
