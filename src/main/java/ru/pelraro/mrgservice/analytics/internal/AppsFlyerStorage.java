/*
 * Persists one customer user ID string in a private SharedPreferences file, reading back null when
 * nothing has been stored. The preferences are fetched from the context on every call rather than
 * cached.
 */
package ru.pelraro.mrgservice.analytics.internal;

import android.content.Context;
import android.content.SharedPreferences;

public class AppsFlyerStorage {

    private static final String PREF_NAME = "mrgs.analytics.appsflyer";
    private static final String CUSTOMER_USER_ID_KEY = "customerUserId";

    private final Context context;

    public AppsFlyerStorage(Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getCustomerUserId() {
        return getPrefs().getString(CUSTOMER_USER_ID_KEY, null);
    }

    public void setCustomerUserId(String customerUserId) {
        // apply() writes to disk in the background, but a following getCustomerUserId already sees
        // the new value.
        getPrefs().edit().putString(CUSTOMER_USER_ID_KEY, customerUserId).apply();
    }
}
