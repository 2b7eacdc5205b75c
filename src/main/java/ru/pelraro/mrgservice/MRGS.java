/*
 * Static helpers shared across the SDK: Unix time, MD5 hex, random numbers and ids, form-encoded
 * query strings, string preferences and the cipher used for saved files. The preferences helpers
 * need MRGService to hold an app context. encode and decode must stay in step: both take the AES
 * key from the same SHA-256 derivation and agree on the layout of IV, ciphertext and tag, so a
 * change to either breaks every file already written.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Common SDK helpers: time, hashes, ids, query strings, user defaults and the storage cipher.
 */
public final class MRGS {

    private static final String USER_DEFAULTS = "mrgs.user.defaults";
    private static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * GCM's standard 12-byte nonce; it is stored in front of each ciphertext.
     */
    private static final int IV_LENGTH = 12;
    /**
     * Tag length in bits; the 16-byte tag follows the ciphertext, and decode uses it to reject
     * altered data.
     */
    private static final int TAG_BITS = 128;

    /**
     * Created once when the class loads, so every getSessionId call in the same process returns
     * the same value.
     */
    private static final String SESSION_ID = UUID.randomUUID().toString();
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private MRGS() {
    }

    public static int timeUnix() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes positive: byte -1 becomes 255 and prints
                // as "ff". The 16-byte digest gives 32 lowercase hex characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A random number from min (inclusive) to max (exclusive).
     */
    public static int random(int min, int max) {
        // ThreadLocalRandom throws IllegalArgumentException unless min is less than max; random(1,
        // 2) always gives 1.
        return ThreadLocalRandom.current().nextInt(min, max);
    }

    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    /**
     * One id per process run.
     */
    public static String getSessionId() {
        return SESSION_ID;
    }

    /**
     * Builds "k=v&k=v" with URL-encoded keys and values. No caller passes options.
     */
    public static String formatForHTTP(MRGSMap params, Object options) {
        StringBuilder builder = new StringBuilder();
        // Pairs follow the map's iteration order, and '&' goes only before the second and later
        // pairs. For {a: "x y", b: null} the result is "a=x+y&b=".
        for (Map.Entry<Object, Object> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(urlEncode(entry.getKey())).append('=').append(urlEncode(entry.getValue()));
        }
        return builder.toString();
    }

    /** The value as a URL-encoded form field; null gives "". */
    static String urlEncode(Object value) {
        try {
            return URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getUserDefaults(String key, String defaultValue) {
        return userDefaults().getString(key, defaultValue);
    }

    public static void setUserDefaults(String key, String value) {
        // apply writes to disk in the background; the new value is readable at once from the same
        // preferences.
        userDefaults().edit().putString(key, value).apply();
    }

    private static SharedPreferences userDefaults() {
        return MRGService.getAppContext().getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
    }

    /**
     * Encrypts data for the SDK's saved files: AES-GCM with a key derived from the key bytes,
     * a random IV in front. Null data gives null.
     */
    public static byte[] encode(byte[] data, byte[] key) {
        if (data == null || key == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV on each call, so the same data and key encode differently each time and
            // no IV is reused under one key.
            SECURE_RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(data);
            // copyOf gives the IV followed by zeros, and the ciphertext then fills the zeros. 100
            // bytes of data become 12 + 100 + 16 = 128 bytes.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return result;
        } catch (GeneralSecurityException e) {
            MRGSLog.error("MRGS encode failed", e);
            return null;
        }
    }

    public static byte[] decode(byte[] data, byte[] key) {
        return decode(data, key, false);
    }

    /**
     * Reverses encode. Data that is damaged, not encoded or encoded with another key gives null.
     *
     * @param log whether a failure is logged
     */
    public static byte[] decode(byte[] data, byte[] key, boolean log) {
        // Anything shorter than 12 + 16 = 28 bytes can't hold an IV and a tag, so it gets null
        // without trying to decrypt.
        if (data == null || key == null || data.length < IV_LENGTH + TAG_BITS / 8) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // doFinal checks the tag; a wrong key or a changed byte throws AEADBadTagException, a
            // GeneralSecurityException, which ends as null.
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            if (log) {
                MRGSLog.error("MRGS decode failed", e);
            }
            return null;
        }
    }

    private static SecretKeySpec secretKey(byte[] key) throws NoSuchAlgorithmException {
        // SHA-256 turns a key of any length into 32 bytes, and the first 16 make an AES-128 key.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key);
        return new SecretKeySpec(hash, 0, 16, "AES");
    }
}
