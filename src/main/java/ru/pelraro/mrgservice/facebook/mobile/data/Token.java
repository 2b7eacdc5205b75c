/*
 * Keeps an access token, its absolute expiry in Unix time, the granted permission scopes and a
 * source tag, and can be sent between components as a Parcelable. fromBundle builds one from
 * parsed redirect parameters, refresh updates it from a later server response, and most accessors
 * synchronize on the instance.
 */
package ru.pelraro.mrgservice.facebook.mobile.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class Token implements Parcelable {
    public static final String ACCESS_TOKEN_KEY = "access_token";
    public static final String EXPIRES_IN_KEY = "expires_in";
    public static final String GRANTED_SCOPE_KEY = "granted_scope";
    public static final String SOURCE_KEY = "source";
    public static final String FRIENDS_SCOPE = "user_friends";
    public static final String USER_ID_KEY = "user_id";

    private String token;
    private long expireDate;
    private List<String> grantedScope;
    private final String source;

    protected Token(Parcel in) {
        token = in.readString();
        expireDate = in.readLong();
        grantedScope = in.createStringArrayList();
        source = in.readString();
    }

    static Token fromBundle(Bundle bundle) {
        String token = bundle.getString(ACCESS_TOKEN_KEY);
        // expires_in is relative, so it is added to the current time: with MRGS.timeUnix() at 1000
        // and expires_in 3600 the stored expiry is 4600.
        long expires = Utility.getBundleLong(bundle, EXPIRES_IN_KEY);
        long expiry = MRGS.timeUnix() + expires;
        String scope = bundle.getString(GRANTED_SCOPE_KEY);
        String source = bundle.getString(SOURCE_KEY);
        List<String> scopes = new ArrayList<>();
        if (scope != null) {
            // A scope such as "email,user_friends" becomes two entries; a missing scope gives an
            // empty list.
            scopes.addAll(Arrays.asList(scope.split(",")));
        }
        return new Token(token, expiry, scopes, source);
    }

    public Token(String token, long expires, List<String> scopes, String source) {
        this.token = token;
        this.expireDate = expires;
        // The scopes are copied, so later changes to the caller's list do not reach this token.
        this.grantedScope = new ArrayList<>(scopes);
        this.source = source;
    }

    /**
     * Each field changes only when the response holds a usable value: an empty access_token keeps
     * the old token, and expires_at, an absolute time unlike expires_in, must be present and
     * positive.
     */
    public synchronized void refresh(MRGSMap response) {
        String accessToken = (String) response.get(ACCESS_TOKEN_KEY);
        if (!MRGSStringUtils.isEmpty(accessToken)) {
            token = accessToken;
        }

        Integer expires = (Integer) response.get("expires_at");
        if (expires != null && expires > 0) {
            expireDate = expires;
        }
    }

    public boolean hasScope(String scope) {
        return grantedScope.contains(scope);
    }

    public synchronized void updateGrantedPermissions(List<String> permissions) {
        grantedScope.clear();
        grantedScope.addAll(permissions);
    }

    public synchronized List<String> getGrantedScope() {
        // Returns the internal list itself, so a caller that changes it changes this token's
        // scopes.
        return grantedScope;
    }

    public synchronized String getAccessToken() {
        return token;
    }

    public synchronized long getExpireDate() {
        return expireDate;
    }

    public synchronized boolean isValid() {
        // An expiry equal to the current second already counts as invalid.
        return token != null && expireDate > MRGS.timeUnix();
    }

    public synchronized boolean isGameLogin() {
        return token != null && token.startsWith("GG");
    }

    public static final Creator<Token> CREATOR = new Creator<Token>() {
        @Override
        public Token createFromParcel(Parcel in) {
            return new Token(in);
        }

        @Override
        public Token[] newArray(int size) {
            return new Token[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor.
        dest.writeString(token);
        dest.writeLong(expireDate);
        dest.writeStringList(grantedScope);
        dest.writeString(source);
    }
}
