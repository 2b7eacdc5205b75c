/*
 * Persists one Token in a file under the authentication path, encoded with MRGS.encode using the
 * bytes of encryptString as the key. Loading prefers that file and falls back to a token cached as
 * JSON in the shared preferences named FACEBOOK_SHARED_PREFERENCES_NAME, used when no file exists
 * or the file cannot be decoded. clear removes both copies, so neither source can bring back a
 * token afterwards.
 */
package ru.pelraro.mrgservice.facebook.mobile.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSFileManager;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.utils.MRGSParcelableUtil;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class TokenStorage {
    private static final String TOKEN_FILE = "fb.dat";
    static final String FACEBOOK_SHARED_PREFERENCES_NAME = "com.facebook.AccessTokenManager.SharedPreferences";
    static final String CACHED_ACCESS_TOKEN_KEY = "com.facebook.AccessTokenManager.CachedAccessToken";
    private final String encryptString;

    public TokenStorage(String encryptString) {
        this.encryptString = encryptString;
    }

    public void save(Token token) {
        if (token != null) {
            // The token is turned into bytes through its Parcelable form, so the file layout
            // follows Token.writeToParcel; a null token writes nothing and leaves any old file in
            // place.
            byte[] encoded = MRGS.encode(MRGSParcelableUtil.marshall(token), encryptString.getBytes());
            MRGSFileManager.writeFile(encoded, getTokenFile());
        }
    }

    public Optional<Token> load() {
        byte[] encoded = MRGSFileManager.readFile(getTokenFile());
        if (encoded == null) {
            // With no file yet, the cached preference entry is the only remaining source.
            return loadFromFacebookPreferences();
        }

        byte[] decoded = MRGS.decode(encoded, encryptString.getBytes(), false);
        if (decoded == null) {
            MRGSLog.error("TokenStorage can not decode token");
            return loadFromFacebookPreferences();
        }

        try {
            // The file did decode, so an unmarshalling failure returns empty instead of trying the
            // preferences.
            return Optional.ofNullable(MRGSParcelableUtil.unmarshall(decoded, Token.CREATOR));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private Optional<Token> loadFromFacebookPreferences() {
        Context context = MRGService.getAppContext();
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(FACEBOOK_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            String rawToken = sharedPreferences.getString(CACHED_ACCESS_TOKEN_KEY, null);
            if (!MRGSStringUtils.isEmpty(rawToken)) {
                // The cached entry is JSON with token, expires_at, permissions and source fields;
                // a missing expires_at becomes 0, which isValid treats as expired.
                MRGSMap map = MRGSJson.mapWithString(rawToken);
                if (map != null) {
                    String token = (String) map.get("token");
                    Long expiresAt = (Long) map.get("expires_at");
                    MRGSList permissions = (MRGSList) map.get("permissions");
                    ArrayList<String> scopes = new ArrayList<>();
                    if (permissions != null) {
                        // The raw MRGSList is viewed as strings, so each element is expected to be
                        // a String.
                        for (String permission : (Iterable<String>) (Iterable) permissions) {
                            scopes.add(permission);
                        }
                    }
                    String source = (String)map.get("source");

                    Token facebookToken = new Token(
                            token,
                            expiresAt != null ? expiresAt : 0,
                            scopes,
                            source
                    );

                    return Optional.of(facebookToken);
                }
            }
        }

        return Optional.empty();
    }

    private void clearFacebookPreferences() {
        Context context = MRGService.getAppContext();
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(FACEBOOK_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove(CACHED_ACCESS_TOKEN_KEY);
                // apply writes the change in the background and reports no failure.
                editor.apply();
            }
        }
    }

    public void clear() {
        // The result of delete is not checked, so a missing file still lets the preferences be
        // cleared.
        getTokenFile().delete();
        clearFacebookPreferences();
    }

    private File getTokenFile() {
        File appStoragePath = new File(MRGSFileManager.getAuthPath());
        return new File(appStoragePath, TOKEN_FILE);
    }
}
