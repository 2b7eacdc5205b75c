// Stand-in for the Google Play services app set id library (com.google.android.gms.appset): the app set id is a
// random UUID made once on the device and kept in the context's shared preferences, read on a background thread.
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class AppSet {
    private static final String PREFS = "gms_appset";

    private AppSet() {
    }

    public static AppSetIdClient getClient(final Context context) {
        return () -> Tasks.call(command -> {
            Thread thread = new Thread(command, "AppSetIdClient");
            thread.setDaemon(true);
            thread.start();
        }, () -> new AppSetIdInfo(storedId(context)));
    }

    private static synchronized String storedId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }
}
