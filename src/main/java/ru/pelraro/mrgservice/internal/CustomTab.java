/*
 * Opens a URI, parsed once at construction, in a Chrome Custom Tab, either without waiting for a
 * result or started for one.
 */
package ru.pelraro.mrgservice.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;

public class CustomTab {

    private final Uri uri;

    public CustomTab(String uri) {
        this.uri = Uri.parse(uri);
    }

    public void openCustomTab(Activity activity) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        // NO_HISTORY drops the tab from the back stack once the user leaves it.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        customTabsIntent.launchUrl(activity, uri);
    }

    public void openCustomTabForResult(Activity activity, int code) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.intent.setData(uri);
        // Uses the builder's animation bundle; the result comes back to activity.onActivityResult
        // with the given code.
        ActivityCompat.startActivityForResult(activity, customTabsIntent.intent, code, customTabsIntent.startAnimationBundle);
    }
}
