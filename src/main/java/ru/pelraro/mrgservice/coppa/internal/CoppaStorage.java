/*
 * Holds the COPPA state as three keys in one preferences file: two flags that are only ever set to
 * true, and a pending parent e-mail list. The list is stored as a single JSON array string of
 * objects with email, token and timestamp keys. readEmails parses it into a new list, and
 * writeEmails replaces it whole, so a caller reads the list, changes it and writes it back. Only
 * clear resets the flags.
 */
package ru.pelraro.mrgservice.coppa.internal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;

/**
 * Everything lives in the "mrgscoppa" shared preferences, so it is kept across starts: the pending
 * parent e-mails as a JSON array, and the two accepted flags.
 */
public class CoppaStorage {
    private static final String PREF_NAME = "mrgscoppa";

    private static final String EMAILS_KEY = "pending_emails";
    private static final String ACCEPTED_ADULT_KEY = "accepted_adult_user";
    private static final String ACCEPTED_EMAIL_KEY = "accepted_email";

    private static final String J_EMAIL = "email";
    private static final String J_TOKEN = "token";
    private static final String J_TIMESTAMP = "timestamp";

    private final Context context;

    public CoppaStorage(Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs() {
        return MRGService.getSharedPreferences(context, PREF_NAME);
    }

    public boolean wasAcceptedAdultUser() {
        return getPrefs().getBoolean(ACCEPTED_ADULT_KEY, false);
    }

    public void trackAcceptedAdultUser() {
        getPrefs().edit().putBoolean(ACCEPTED_ADULT_KEY, true).apply();
    }

    public boolean hasAtLeastOneAcceptedEmail() {
        return getPrefs().getBoolean(ACCEPTED_EMAIL_KEY, false);
    }

    public void trackAcceptedEmail() {
        getPrefs().edit().putBoolean(ACCEPTED_EMAIL_KEY, true).apply();
    }

    /**
     * Parses the whole stored array to answer, so a stored value that is not a JSON array counts
     * as no pending e-mails.
     */
    public boolean hasSavedPendingEmails() {
        return !readEmails().isEmpty();
    }

    /**
     * A fresh list each call; changes reach storage only through writeEmails.
     */
    public List<Email> readEmails() {
        List<Email> emails = new ArrayList<>();
        try {
            // A missing key reads as an empty array. If an item lacks a key or has the wrong type,
            // parsing stops at that item and the items read before it are still returned; for
            // example, a bad third item yields a list of two.
            JSONArray array = new JSONArray(getPrefs().getString(EMAILS_KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                emails.add(new Email(item.getString(J_EMAIL), item.getString(J_TOKEN), item.getLong(J_TIMESTAMP)));
            }
        } catch (JSONException e) {
            MRGSLog.error("CoppaStorage cannot read emails", e);
        }
        return emails;
    }

    public void writeEmails(List<Email> emails) {
        JSONArray array = new JSONArray();
        try {
            for (Email email : emails) {
                array.put(new JSONObject()
                        .put(J_EMAIL, email.getEmail())
                        .put(J_TOKEN, email.getToken())
                        .put(J_TIMESTAMP, email.getTimestamp()));
            }
        } catch (JSONException e) {
            MRGSLog.error("CoppaStorage cannot write emails", e);
            // Nothing is written on failure, so the previously stored list stays as it was.
            return;
        }
        // Replaces the stored array in full; an empty list stores "[]", which reads back the same
        // as a missing key.
        getPrefs().edit().putString(EMAILS_KEY, array.toString()).apply();
    }

    public void clearEmails() {
        // Removes only the pending list; both accepted flags keep their values.
        getPrefs().edit().remove(EMAILS_KEY).apply();
    }

    public void clear() {
        // Removes every key in these preferences, including both accepted flags.
        getPrefs().edit().clear().apply();
    }
}
