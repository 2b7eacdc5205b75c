/*
 * Runs the Facebook login dialog in a web view or custom tab and delivers its outcome to a
 * FacebookLogin callback. loginInChromeTabs puts a LoginResultReceiver into a bundle and starts
 * CustomTabMainActivity, and the controller is later built from that bundle. The constructor
 * builds the OAuth URL. shouldOverrideUrlLoading watches for the app's callback URL, turns the
 * redirect into a LoginResponse and sends it through the receiver. dismiss() reports a cancel only
 * if no redirect was handled, and saveStateToBundle writes the same keys the constructor reads, so
 * a restored controller keeps its receiver and state.
 */
package ru.pelraro.mrgservice.facebook.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.facebook.mobile.data.FacebookLogin;
import ru.pelraro.mrgservice.facebook.mobile.data.LoginResponse;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.internal.WebViewController;
import ru.pelraro.mrgservice.internal.WebViewInterface;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class LoginController implements WebViewController {

    /**
     * Result code shared by sendLoginResultToReceiver and LoginResultReceiver; the receiver
     * ignores any other code.
     */
    private static final int LOGIN_RESULT = 1233123;

    /**
     * Takes the app id and then the URL-encoded callback URL; the constructor appends scope, cbt
     * and state after it.
     */
    private static final String LOGIN_PATH = "oauth?client_id=%s&auth_type=rerequest&sdk=ios&display=touch&response_type=token&redirect_uri=%s";
    private static final String LOGIN_RESULT_RECEIVER_KEY = "LOGIN_RESULT_RECEIVER_KEY";
    private static final String LOGIN_RESPONSE_KEY = "LOGIN_RESPONSE";
    private static final String LOGIN_STATE_KEY = "LOGIN_STATE";
    public static final String CHROME_TABS_SOURCE = "CHROME_CUSTOM_TAB";

    private final String authUrl;
    private final String callbackUrl;
    private final String source;
    private final WeakReference<WebViewInterface> loginFragmentWeakRef;
    private String state;
    private final ResultReceiver resultReceiver;
    /**
     * Set once a callback redirect has been reported, so that dismiss() does not send a second,
     * cancelling result.
     */
    private boolean handledRedirect;

    /**
     * The result does not come back from this call; it arrives later on the main thread through
     * the callback held by the receiver.
     */
    public static void loginInChromeTabs(Activity activity, FacebookLogin callback) {
        MRGSLog.vp("MRGSFacebook LoginController loginInChromeTabs");
        Intent customTabsIntent = createChromeTabsLoginIntent(activity, callback);
        activity.startActivity(customTabsIntent);
    }

    LoginController(MRGSFacebook facebook, WebViewInterface loginFragment, String source, Bundle requestBundle) {
        loginFragmentWeakRef = new WeakReference<>(loginFragment);
        // Built from the package name; redirects are recognised by a prefix match against this
        // value.
        this.callbackUrl = Utility.getActionViewUrl(MRGService.getAppContext().getPackageName());
        String loginPath = String.format(Locale.US, LOGIN_PATH, facebook.getAppSettings().getAppId(),
                Utility.encodeUrl(this.callbackUrl));

        try {
            // Scope is added only for a non-empty permission list; for example, email and
            // public_profile become "&scope=email%2Cpublic_profile", since URLEncoder also encodes
            // the comma.
            if (facebook.getAppSettings().getPermissions().size() > 0)
                loginPath += "&scope=" + URLEncoder.encode(MRGSStringUtils.join(facebook.getAppSettings().getPermissions(),
                        ","), "UTF-8");
            // Carries the current time in milliseconds, so each URL that is built is different.
            loginPath += "&cbt=" + System.currentTimeMillis();
            // State is passed to LoginResponse along with the callback URL, so the response can be
            // matched against this request; a controller rebuilt from saved state keeps it.
            this.state = requestBundle.getString(LOGIN_STATE_KEY, String.valueOf(MRGS.random(0, Integer.MAX_VALUE)));
            loginPath += "&state=" + state;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Fixed for the controller's lifetime; getUrl returns it unchanged.
        this.authUrl = "https://m.facebook.com/dialog/" + loginPath;
        // The bundle must carry the receiver under this key, as createChromeTabsLoginIntent and
        // saveStateToBundle write it; sendLoginResultToReceiver uses it without a null check.
        this.resultReceiver = requestBundle.getParcelable(LOGIN_RESULT_RECEIVER_KEY);
        this.source = source;
    }

    @Override
    public String getUrl() {
        return authUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // A prefix match lets the redirect's extra query or fragment through, and the full URL
        // goes to LoginResponse. Returning true keeps the view from loading the redirect.
        if (url.startsWith(callbackUrl)) {
            LoginResponse response = new LoginResponse(url, source, state);
            sendLoginResultToReceiver(response);
            handledRedirect = true;
            // close() dismisses the fragment, which may call dismiss() again; no second result is
            // sent then.
            close();
            return true;
        }
        return false;
    }

    @Override
    public void dismiss() {
        // A null response reaches the receiver as the "User canceled login" error, code 51. It is
        // sent only when no redirect was handled, so the caller gets exactly one result.
        if (!handledRedirect) {
            sendLoginResultToReceiver(null);
        }
    }

    /**
     * The fragment is held weakly, so the controller does not keep it alive; if it has already
     * been collected, there is nothing to dismiss.
     */
    private void close() {
        WebViewInterface dialog = loginFragmentWeakRef.get();
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * The receiver and the state are saved; the URL is rebuilt by a new controller.
     */
    @Override
    public void saveStateToBundle(Bundle bundleToSave) {
        bundleToSave.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
        bundleToSave.putString(LOGIN_STATE_KEY, state);
        // Same tag that createChromeTabsLoginIntent writes, so a saved bundle matches a freshly
        // built one.
        bundleToSave.putString("DIALOG_TYPE", "LOGIN");
    }

    private static Intent createChromeTabsLoginIntent(Activity activity, FacebookLogin callback) {
        Bundle bundle = new Bundle();
        // After the activity starts, this receiver is the only link back to the caller's callback.
        LoginResultReceiver resultReceiver = new LoginResultReceiver(callback);
        bundle.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
        bundle.putString("DIALOG_TYPE", "LOGIN");
        return CustomTabMainActivity.newIntent(activity, bundle);
    }

    /**
     * A null response leaves the bundle empty, and LoginResultReceiver reads a missing response as
     * a user cancel.
     */
    private void sendLoginResultToReceiver(LoginResponse response) {
        Bundle bundle = new Bundle();

        if (response != null) {
            bundle.putParcelable(LOGIN_RESPONSE_KEY, response);
        }

        resultReceiver.send(LOGIN_RESULT, bundle);
    }

    private static class LoginResultReceiver extends ResultReceiver {
        private final FacebookLogin callback;

        LoginResultReceiver(FacebookLogin callback) {
            // A main-looper handler makes each callback run on the main thread, whichever thread
            // calls send.
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == LOGIN_RESULT) {
                LoginResponse loginResponse = resultData.getParcelable(LOGIN_RESPONSE_KEY);
                if (loginResponse != null) {
                    // An error response that carries no error object falls back to code -1, "login
                    // empty error".
                    if (loginResponse.isError())
                        callback.onError(loginResponse.getError().orElse(new MRGSError(-1,
                                "login empty error")));
                    else
                        callback.onSuccess(loginResponse.getToken());
                } else {
                    callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_USER_CANCELED, "User canceled login"));
                }
            }
        }
    }
}
