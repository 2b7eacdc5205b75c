package ru.pelraro.mrgservice.coppa.internal.ui.pages;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * One page of the dialog: the game's text file from its assets, a paragraph per line, followed by
 * the controls of the page's step.
 */
public class WebPage {
    private final String fileName;
    private final String controls;

    /**
     * Package-private: only the router builds pages, with its own controls.
     */
    WebPage(String fileName, String controls) {
        this.fileName = fileName;
        this.controls = controls;
    }

    /**
     * True when the game ships a text file under this name.
     */
    public static boolean exists(Context context, String fileName) {
        if (fileName == null) {
            return false;
        }
        try {
            // The asset is opened and closed only to see whether it can be opened.
            context.getAssets().open(fileName).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Throws if the file cannot be opened now, even after exists was true.
     */
    public String getContent(Context context) throws IOException {
        StringBuilder html = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head><body>");
        try (InputStream in = context.getAssets().open(fileName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank and whitespace-only lines add no empty paragraph.
                if (!line.trim().isEmpty()) {
                    // Escaped, so markup in the game's file shows as text; only the controls are
                    // raw HTML.
                    html.append("<p>").append(TextUtils.htmlEncode(line)).append("</p>");
                }
            }
        }
        return html.append(controls).append("</body></html>").toString();
    }
}
