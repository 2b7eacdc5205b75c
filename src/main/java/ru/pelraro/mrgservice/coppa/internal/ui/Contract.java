package ru.pelraro.mrgservice.coppa.internal.ui;

import android.content.Context;

import java.io.IOException;

/**
 * The COPPA dialog's screen and the presenter that drives it.
 */
public interface Contract {

    interface View {
        void showLoader(String text);

        void hideLoader();

        /**
         * Shows a page's HTML.
         */
        void showPage(String content);

        void closeDialog();

        Context getContext();

        void hideKeyboard();

        void showError(String title, String message);
    }

    interface Presenter {
        void loadContent();

        void onBackPressed();

        /**
         * A link or form the page opened.
         */
        void onShouldOverrideUrlLoading(String url);

        /**
         * The dialog wraps WebView load errors as IOException carrying the failing URL.
         */
        void onReceivedError(IOException e);

        /**
         * The dialog calls this on every dismissal, closeDialog included.
         */
        void onDetach();
    }
}
