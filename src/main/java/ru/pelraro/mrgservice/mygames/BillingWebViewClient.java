/*
 * Watches the billing page's navigation and hands the server's invalid-parameters page to a
 * listener instead of showing it. SSL errors are only logged, then passed to the default
 * WebViewClient handling.
 */
package ru.pelraro.mrgservice.mygames;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSLog;

final class BillingWebViewClient extends WebViewClient {

    private final static String URL_INVALID_PARAMS_PROD = "https://mrgs.my.games/pub/400.html";
    private final static String URL_INVALID_PARAMS_DEV = "https://mrgs-dev.my.games/pub/400.html";

    private final OnBillingWebListener listener;

    interface OnBillingWebListener {
        void onInvalidParams();
    }

    BillingWebViewClient(@NonNull OnBillingWebListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A prefix match also catches that page with a query string or fragment added. Returning
        // true stops the WebView from loading it.
        if (url != null && (url.startsWith(URL_INVALID_PARAMS_PROD) || url.startsWith(URL_INVALID_PARAMS_DEV))) {
            listener.onInvalidParams();
            return true;
        }
        return false;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        MRGSLog.error("MyGamesBillingWebViewClient#onReceivedSslError: "
                + (error != null ? "ssl error with code: " + error.getPrimaryError() : "ssl error"));
        // The default WebViewClient handling cancels the load.
        super.onReceivedSslError(view, handler, error);
    }
}
