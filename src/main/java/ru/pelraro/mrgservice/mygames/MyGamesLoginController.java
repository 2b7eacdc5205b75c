/*
 * Runs a MyGames OAuth login in either an in-app WebView dialog or a Chrome Custom Tab and
 * delivers the outcome to an MRGSLoginCallback. The static entry points pack the app id, client
 * id, locale, source and a LoginResultReceiver wrapping the callback into a Bundle, then hand it
 * to MyGamesLoginFragment or CustomTabMainActivity, where a controller is built from that Bundle.
 * The host loads getUrl(), passes each URL load to shouldOverrideUrlLoading, and calls dismiss()
 * when the user cancels. When the success redirect appears, its query is checked and becomes
 * either MRGSAuthInfo or an MRGSError. Each outcome travels as a Bundle through the
 * ResultReceiver, which calls the callback on the main thread.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.internal.WebViewController;
import ru.pelraro.mrgservice.internal.WebViewInterface;
import ru.pelraro.mrgservice.mygames.ui.CustomTabMainActivity;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class MyGamesLoginController implements WebViewController {
    /**
     * Result code used by both send methods; onReceiveResult acts only on results carrying this
     * code.
     */
    private static final int LOGIN_RESULT = 1233123;
    private static final String LOGIN_RESPONSE_KEY = "LOGIN_RESPONSE";
    private static final String LOGIN_RESULT_RECEIVER_KEY = "LOGIN_RESULT_RECEIVER_KEY";
    private static final String LOGIN_ERROR_KEY = "LOGIN_ERROR_KEY";

    /**
     * Bundle keys shared by the fragment and intent arguments, saveStateToBundle and the
     * constructor; a renamed key must change in all of them.
     */
    private static final String CLIENT_SOURCE_KEY = "CLIENT_SOURCE";
    private static final String APP_ID_KEY = "APP_ID_KEY";
    private static final String APP_NAME_KEY = "APP_NAME_KEY";
    private static final String CLIENT_ID_KEY = "CLIENT_ID_KEY";
    private static final String EXTRA_LOCALE = "locale";
    private static final String STATE_KEY = "STATE_KEY";

    /**
     * Values of CLIENT_SOURCE_KEY; they pick the success-redirect scheme, the support_scheme flag
     * and the WebView-only URL options.
     */
    private static final String WEB_VIEW_SOURCE = "WEB_VIEW";
    private static final String CHROME_TABS_SOURCE = "CHROME_CUSTOM_TAB";

    private final String clientId;
    private final String appId;
    private final String appName;
    private final String redirectUrl;
    private final String loginSuccessRedirect;
    /**
     * Held weakly so the controller does not keep the view alive; once the view is collected,
     * close() does nothing.
     */
    private final WeakReference<WebViewInterface> webView;
    private final ResultReceiver resultReceiver;
    /**
     * Random per-login value sent in the login URL and required back unchanged in the success
     * redirect; a controller rebuilt from saved state keeps it, so a redirect meant for another
     * login is rejected.
     */
    private final String state;
    private final String locale;
    private final String source;

    private static final String BASE_URL = "https://account.my.games/oauth2/";

    private static final String BASE_REDIRECT = "https://%spub/mygamesauth.php?mrgs_id=%s";
    private static final String BASE_LOGIN_SUCCESS_REDIRECT = "%s://%spub/mygamesloginsuccess.php";

    private static final String MY_GMS_HOST = "mygms-";
    private static final String HTTPS_HOST = "https";

    private static final String EXCLUDED_SOCIALS = "&signup_exclude=fb,g";

    /**
     * Reads its settings from the Bundle built by the static factories or by saveStateToBundle; a
     * missing source means WebView, and a missing STATE_KEY makes a fresh value from MRGS.random.
     */
    public MyGamesLoginController(WebViewInterface webView, Bundle params) {
        this.webView = new WeakReference<>(webView);
        resultReceiver = params.getParcelable(LOGIN_RESULT_RECEIVER_KEY);
        clientId = params.getString(CLIENT_ID_KEY);
        appId = params.getString(APP_ID_KEY);
        appName = params.getString(APP_NAME_KEY, null);
        redirectUrl = String.format(BASE_REDIRECT, MRGService.getMRGSHost().getHost(), appId);
        locale = params.getString(EXTRA_LOCALE, null);
        state = params.getString(STATE_KEY, String.valueOf(MRGS.random(0, Integer.MAX_VALUE)));
        source = params.getString(CLIENT_SOURCE_KEY, WEB_VIEW_SOURCE);
        if (WEB_VIEW_SOURCE.equals(source)) {
            loginSuccessRedirect = String.format(BASE_LOGIN_SUCCESS_REDIRECT, HTTPS_HOST, MRGService.getMRGSHost().getHost());
        } else {
            String appBundle = MRGService.getAppContext().getPackageName();
            loginSuccessRedirect = String.format(BASE_LOGIN_SUCCESS_REDIRECT, MY_GMS_HOST + appBundle, MRGService.getMRGSHost().getHost());
        }
    }

    /**
     * Starts CustomTabMainActivity with the login Bundle; the result reaches callback through the
     * receiver placed in the intent extras.
     */
    public static void loginInChromeTabs(Activity activity, String appId, String clientId,
                                         String locale, MRGSLoginCallback callback) {
        Intent intent = createChromeTabsLoginIntent(activity, appId, MRGSApplication.instance().getApplicationBundleName(), clientId, locale, callback);
        activity.startActivity(intent);
    }

    private static Intent createChromeTabsLoginIntent(Activity activity, String appId, String appName,
                                                     String clientId, String locale, MRGSLoginCallback callback) {
        // The receiver is Parcelable, so it travels inside the Bundle, and results sent by the
        // controller in the tab activity come back to this callback.
        LoginResultReceiver receiver = new LoginResultReceiver(callback);
        Bundle bundle = new Bundle();
        bundle.putParcelable(LOGIN_RESULT_RECEIVER_KEY, receiver);
        bundle.putString(APP_ID_KEY, appId);
        bundle.putString(APP_NAME_KEY, appName);
        bundle.putString(CLIENT_ID_KEY, clientId);
        bundle.putString(EXTRA_LOCALE, locale);
        bundle.putString(CLIENT_SOURCE_KEY, CHROME_TABS_SOURCE);
        Intent intent = new Intent(activity, CustomTabMainActivity.class);
        intent.putExtra(CustomTabMainActivity.EXTRA_PARAMS, bundle);
        return intent;
    }

    /**
     * Shows the login dialog under the tag MRGSMyGames; the fragment builds its controller from
     * the arguments set here.
     */
    public static void loginInWebView(Activity activity, String appId, String clientId,
                                      String locale, MRGSLoginCallback callback) {
        MyGamesLoginFragment myGamesLoginFragment = createLoginFragment(appId, MRGSApplication.instance().getApplicationBundleName(),
                clientId, locale, callback);
        myGamesLoginFragment.show(activity.getFragmentManager(), "MRGSMyGames");
    }

    /**
     * Unlike the Custom Tab intent, these arguments mark the source as WEB_VIEW_SOURCE, which adds
     * disable_popup and the sign-up exclusions to the URL.
     */
    private static MyGamesLoginFragment createLoginFragment(String appId, String appName, String clientId,
                                                            String locale, MRGSLoginCallback callback) {
        MyGamesLoginFragment myGamesLoginFragment = new MyGamesLoginFragment();
        LoginResultReceiver receiver = new LoginResultReceiver(callback);
        Bundle bundle = new Bundle();
        bundle.putParcelable(LOGIN_RESULT_RECEIVER_KEY, receiver);
        bundle.putString(APP_ID_KEY, appId);
        bundle.putString(APP_NAME_KEY, appName);
        bundle.putString(CLIENT_ID_KEY, clientId);
        bundle.putString(CLIENT_SOURCE_KEY, WEB_VIEW_SOURCE);
        bundle.putString(EXTRA_LOCALE, locale);
        myGamesLoginFragment.setArguments(bundle);
        return myGamesLoginFragment;
    }

    /**
     * Returns true only for the success redirect, so the WebView does not load it; every other URL
     * loads normally. On that redirect it sends one result, either the parsed tokens or an
     * ERROR_API error carrying the parse message, then closes the view.
     */
    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        if (url.startsWith(loginSuccessRedirect)) {
            try {
                MRGSAuthInfo info = tryParseResult(url);
                sendLoginResultToReceiver(info);
            } catch (ParseException pe) {
                sendLoginResultToReceiver(new MRGSError(MRGSAuthenticationModule.ERROR_API, pe.getMessage()));
            }
            // close() dismisses the view directly instead of calling dismiss(), so no user-cancel
            // result follows the one just sent.
            close();
            return true;
        }
        return false;
    }

    /**
     * Checks the redirect query in order: error, state, access_token, refresh_token, expires_in.
     * The first failure throws ParseException, and its message becomes the ERROR_API text.
     */
    private MRGSAuthInfo tryParseResult(String url) throws ParseException {
        Bundle bundle = Utility.parseResponseUri(url);

        // An error sent by the server takes priority over any tokens in the same redirect.
        String error = bundle.getString("error");
        if (MRGSStringUtils.isNotEmpty(error)) {
            throw new ParseException(error, 0);
        }

        String retrievedState = bundle.getString("state");
        if (MRGSStringUtils.isEmpty(retrievedState)) {
            throw new ParseException("Can not find state in response", 0);
        }
        // A state that differs from this login's value rejects the redirect even when tokens are
        // present.
        if (!retrievedState.equals(state)) {
            String message = String.format(Locale.US, "State %s does not match original %s", retrievedState, state);
            throw new ParseException(message, 0);
        }

        String accessToken = bundle.getString("access_token");
        if (MRGSStringUtils.isEmpty(accessToken)) {
            throw new ParseException("Can not find access token in response", 0);
        }

        String refreshToken = bundle.getString("refresh_token");
        if (MRGSStringUtils.isEmpty(refreshToken)) {
            throw new ParseException("Can not find refresh token in response", 0);
        }

        // A missing expires_in defaults to "0", so it fails the check below in the same way as a
        // zero or negative value.
        String expireInResponse = bundle.getString("expires_in", "0");
        int expire = Integer.parseInt(expireInResponse);
        if (expire <= 0) {
            throw new ParseException("Can not find expires_in in response", 0);
        }

        // Stores an absolute expiry: expires_in 3600 with MRGS.timeUnix() at T gives T + 3600.
        return new MRGSAuthInfo(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames, accessToken, refreshToken, MRGS.timeUnix() + expire);
    }

    @Override
    public String getUrl() {
        return createUrlPath();
    }

    private String createUrlPath() {
        // support_scheme is added to the redirect before encoding, so it travels inside
        // redirect_uri rather than as its own parameter: 1 for Custom Tabs, 0 otherwise.
        String returnScheme = "&support_scheme=" + (CHROME_TABS_SOURCE.equals(source) ? "1" : "0");
        String url = String.format(Locale.US, "%s?client_id=%s&response_type=code&redirect_uri=%s&state=%s",
                BASE_URL, clientId,
                Utility.encodeUrl(redirectUrl + returnScheme),
                state);
        // client_name is added only for a non-empty appName, while lang is added for any non-null
        // locale, so an empty locale still adds "&lang=".
        if (MRGSStringUtils.isNotEmpty(appName)) {
            url += "&client_name=" + appName;
        }

        if (locale != null) {
            url += "&lang=" + locale;
        }

        // Only the WebView login turns off popups and excludes the fb and g sign-up options.
        if (WEB_VIEW_SOURCE.equals(source)) {
            url += "&disable_popup=1";
            url += EXCLUDED_SOCIALS;
        }

        return url;
    }

    /**
     * Called by the host when the user cancels; it reports ERROR_USER_CANCELED but leaves closing
     * the view to the caller.
     */
    @Override
    public void dismiss() {
        sendLoginResultToReceiver(new MRGSError(MRGSAuthenticationModule.ERROR_USER_CANCELED, "User canceled login"));
    }

    /**
     * Stores the same keys the constructor reads, so a controller rebuilt from this bundle gets
     * the same settings and state.
     */
    @Override
    public void saveStateToBundle(Bundle savedInstanceState) {
        savedInstanceState.putString(APP_ID_KEY, appId);
        savedInstanceState.putString(APP_NAME_KEY, appName);
        savedInstanceState.putString(CLIENT_ID_KEY, clientId);
        savedInstanceState.putString(CLIENT_SOURCE_KEY, source);
        savedInstanceState.putString(EXTRA_LOCALE, locale);
        savedInstanceState.putString(STATE_KEY, state);
        savedInstanceState.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
    }

    /**
     * Used by the fragment on an SSL error; like dismiss(), it only sends the result, and the
     * caller closes the dialog.
     */
    void dismissWithError(String errorMessage) {
        sendLoginResultToReceiver(new MRGSError(MRGSAuthenticationModule.ERROR_API, errorMessage));
    }

    private void close() {
        WebViewInterface webViewInterface = webView.get();
        if (webViewInterface != null) {
            webViewInterface.dismiss();
        }
    }

    /**
     * A null error sends an empty Bundle, which the receiver reports as a user cancel.
     */
    private void sendLoginResultToReceiver(MRGSError error) {
        Bundle resultData = new Bundle();
        if (error != null) {
            resultData.putParcelable(LOGIN_ERROR_KEY, error);
        }
        resultReceiver.send(LOGIN_RESULT, resultData);
    }

    /**
     * A null result likewise ends as a user cancel in the receiver.
     */
    private void sendLoginResultToReceiver(MRGSAuthInfo result) {
        Bundle resultData = new Bundle();
        if (result != null) {
            resultData.putParcelable(LOGIN_RESPONSE_KEY, result);
        }
        resultReceiver.send(LOGIN_RESULT, resultData);
    }

    /**
     * Holds the callback in the caller's process; the Handler on the main Looper makes
     * onReceiveResult, and so each callback, run on the main thread.
     */
    private static class LoginResultReceiver extends ResultReceiver {
        private final MRGSLoginCallback callback;

        LoginResultReceiver(MRGSLoginCallback callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Decides by what the Bundle holds: auth info means success, otherwise a stored error,
            // otherwise a user cancel.
            if (resultCode == LOGIN_RESULT) {
                MRGSAuthInfo authInfo = resultData.getParcelable(LOGIN_RESPONSE_KEY);

                MRGSCredentials credentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames);
                //noinspection ConstantConditions
                credentials.setAuthInfo(authInfo);

                if (authInfo != null) {
                    callback.onSuccess(credentials);
                } else {
                    MRGSError error = resultData.getParcelable(LOGIN_ERROR_KEY);
                    if (error != null) {
                        callback.onError(error);
                    } else {
                        callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_USER_CANCELED, "User canceled login"));
                    }
                }
            }
        }
    }
}
