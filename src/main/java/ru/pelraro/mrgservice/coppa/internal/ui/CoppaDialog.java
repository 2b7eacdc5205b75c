/*
 * Checks the needed text assets first and creates a dialog only when they all exist; otherwise it
 * reports fileNotFound through the receiver. The dialog inflates its views, then asks the
 * presenter to load content. From then on, the presenter drives the screen through the View
 * methods: toggling the loader, rendering page HTML, raising error alerts and closing. Every
 * dismissal, closeDialog included, ends with presenter.onDetach.
 */
package ru.pelraro.mrgservice.coppa.internal.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mrgservice.R;
import ru.pelraro.mrgservice.coppa.MRGSCOPPA;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAException;
import ru.pelraro.mrgservice.coppa.internal.CoppaIml;
import ru.pelraro.mrgservice.coppa.internal.ResultHandler;
import ru.pelraro.mrgservice.coppa.internal.ui.pages.WebPage;

/**
 * Full-screen dialog hosting the COPPA pages in a WebView over a loader. Back-press, the pages'
 * links and forms, and load errors go to the presenter; it reports the outcome to the receiver.
 */
public class CoppaDialog extends Dialog implements Contract.View {
    private final Contract.Presenter presenter;
    private WebView webView;
    private View loader;
    private TextView loaderText;

    private CoppaDialog(Activity activity, CoppaOptions options, ResultReceiver receiver) {
        super(activity, R.style.CoppaDialogTheme);
        // The presenter shares the e-mail storage of the COPPA singleton, which must be a CoppaIml
        // or this cast throws ClassCastException.
        presenter = new CoppaPresenter(this, options, ((CoppaIml) MRGSCOPPA.getInstance()).getEmailStorage(), receiver);
    }

    /**
     * A text file the game did not ship ends the flow with fileNotFound before anything shows; the
     * restrict page's file is needed only when restriction is on.
     */
    public static void show(Activity activity, CoppaOptions options, ResultReceiver receiver) {
        // Files are checked in birthday, email, check, restrict order, and only the first missing
        // one is reported. A null file name counts as missing.
        List<String> files = new ArrayList<>(Arrays.asList(options.getBirthdayFile(), options.getEmailFile(), options.getCheckFile()));
        if (options.isRestrictEnabled()) {
            files.add(options.getRestrictFile());
        }
        for (String file : files) {
            if (!WebPage.exists(activity, file)) {
                ResultHandler.sendError(receiver, MRGSCOPPAException.fileNotFound(file));
                return;
            }
        }
        new CoppaDialog(activity, options, receiver).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coppa_dialog);
        webView = findViewById(R.id.coppa_webview);
        loader = findViewById(R.id.coppa_loader);
        loaderText = findViewById(R.id.coppa_loader_text);
        webView.setWebViewClient(new CoppaWebClient());
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                presenter.onDetach();
            }
        });
        // Runs last so that the views the presenter drives through this View already exist.
        presenter.loadContent();
    }

    @Override
    public void onBackPressed() {
        // The default handler is not called, so back never closes the dialog on its own; the
        // presenter decides what back does.
        presenter.onBackPressed();
    }

    @Override
    public void showLoader(String text) {
        loaderText.setText(text);
        loader.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoader() {
        loader.setVisibility(View.GONE);
    }

    @Override
    public void showPage(String content) {
        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
    }

    @Override
    public void closeDialog() {
        dismiss();
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) {
            keyboard.hideSoftInputFromWindow(webView.getWindowToken(), 0);
        }
    }

    @Override
    public void showError(String title, String message) {
        // The alert opens over the dialog. Its OK button has no listener, so it only dismisses the
        // alert and leaves the page underneath unchanged.
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private class CoppaWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            presenter.onShouldOverrideUrlLoading(url);
            // Returning true stops the WebView from loading any URL itself, so every link and form
            // submit, whatever its scheme, becomes a presenter call.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The error code is dropped; only the description and the failing URL reach the
            // presenter, joined by ": ".
            presenter.onReceivedError(new IOException(description + ": " + failingUrl));
        }
    }
}
