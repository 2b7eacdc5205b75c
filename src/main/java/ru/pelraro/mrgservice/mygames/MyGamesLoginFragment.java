/*
 * Hosts the MyGames login page in a WebView inside a dialog and relays page events to a
 * MyGamesLoginController. The controller is built in onAttach from the fragment arguments, so it
 * exists before onCreateView loads its URL and before the back-press and WebView callbacks use it.
 * URL loads go to the controller, which may end the login and dismiss this fragment. Back press
 * and SSL errors send a result first and then dismiss the fragment.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.authentication.R;
import ru.pelraro.mrgservice.internal.WebViewInterface;

public class MyGamesLoginFragment extends DialogFragment implements WebViewInterface {
    private MyGamesLoginController loginController;
    private WebView webView;
    private View loaderView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rebuilt on every attach from getArguments(); savedInstanceState is not read here.
        loginController = createController(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container);
        webView = view.findViewById(R.id.webview);
        loaderView = view.findViewById(R.id.loader);
        setupWebView();
        // Loads the authorize URL only after setupWebView, so LoginWebClient already sees the
        // first navigation.
        webView.loadUrl(loginController.getUrl());
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.LoginFragmentTheme) {
            @Override
            public void onBackPressed() {
                loginController.dismiss();
                dismiss();
            }
        };
    }

    private MyGamesLoginController createController(Bundle arguments) {
        return new MyGamesLoginController(this, arguments);
    }

    /**
     * Accepts cookies and enables DOM storage for the account page; third-party cookies are
     * enabled only on API 21+, where setAcceptThirdPartyCookies exists.
     */
    private void setupWebView() {
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        webView.setWebViewClient(new LoginWebClient());
        webView.setWebChromeClient(new LoginWebChromeClient());

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);
        // setSafeBrowsingEnabled exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    private class LoginWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return loginController.shouldOverrideUrlLoading(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The loader covers the page from each page start until that page finishes.
            loaderView.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loaderView.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // After the base handling, the controller reports ERROR_API with text such as "ssl
            // error with code: N", and the dialog closes; the null check skips this when no
            // controller has been built.
            super.onReceivedSslError(view, handler, error);
            if (loginController != null) {
                String errorMessage = error != null ? "ssl error with code: " + error.getPrimaryError() :
                        "ssl error";
                loginController.dismissWithError(errorMessage);
                MyGamesLoginFragment.this.dismiss();
            }
        }
    }

    private static class LoginWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Logs each page console message together with its level.
            MRGSLog.vp("MRGSMyGames Console " + String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()));
            return super.onConsoleMessage(consoleMessage);
        }
    }
}
