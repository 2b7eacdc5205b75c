package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The per-install hash the GDPR statistics are sent with. It is made once and then kept.
 */
public final class MRGSIDCache {

    private static final String PREF_NAME = "mrgs.idcache";
    private static final String KEY_GDPR_HASH = "gdprHash";

    private MRGSIDCache() {
    }

    public static Optional<String> getGDPRHash() {
        return Optional.ofNullable(prefs().getString(KEY_GDPR_HASH, null));
    }

    /**
     * A new hash is stored only when none is; otherwise the stored one is returned unchanged.
     */
    public static synchronized String generateGDRPHash() {
        // The check and the store both run under the class lock, so two first calls cannot each
        // keep a different hash.
        String stored = prefs().getString(KEY_GDPR_HASH, null);
        if (stored != null) {
            return stored;
        }
        String hash = MRGS.md5(UUID.randomUUID().toString());
        // apply() updates the in-memory preferences at once, so any later read here already sees
        // this hash.
        prefs().edit().putString(KEY_GDPR_HASH, hash).apply();
        return hash;
    }

    private static SharedPreferences prefs() {
        return MRGService.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
